/*
 * File helpers: a conditional channel copy that can keep timestamps, a random unused-name picker,
 * and path arithmetic that relates a file to an ancestor by walking getParentFile. The path
 * methods compare File objects as given, without canonicalizing, so a relative and an absolute
 * form of one path do not match.
 */
package rentarel.ssi.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Random;

public class FileUtils {
	/**
	 * Shared by all createTempFile callers, which lock on it while drawing numbers.
	 */
	private static Random rand = new Random(System.currentTimeMillis());
	private static Object lockReflection=new Object();
    
    /**
     * Copies only if the target is missing or older, and stamps it with the source's modification
     * time.
     */
    public static void copyFile( String srcPathname, String tgtPathname ) throws IOException {
        copyFile( new File(srcPathname), new File(tgtPathname), false, true );
    }
    
    public static void copyFile( File src, File tgt, boolean force, boolean preserveTime) throws IOException {
    	// An existing target file is deleted first, and missing parent directories are created so
    	// the output stream can open.
    	if( force || !tgt.exists() || tgt.lastModified() < src.lastModified()) {
    		if( tgt.exists() && tgt.isFile())
    			tgt.delete();
    		
    		File parentDir = tgt.getAbsoluteFile().getParentFile();
    		if( parentDir != null && !parentDir.exists())
    			parentDir.mkdirs();

    		FileChannel srcFileChannel = new FileInputStream(src).getChannel();
    		try {
    			FileChannel tgtFileChannel = new FileOutputStream(tgt).getChannel();
    			try {
    				long size = srcFileChannel.size();
    				long pos = 0;
    				// transferTo may move fewer bytes than asked, so it loops; a zero return ends
    				// the loop instead of spinning.
    				while (pos < size) {
    					long n = srcFileChannel.transferTo(pos, size - pos, tgtFileChannel);
    					if (n <= 0)
    						break;
    					pos += n;
    				}
    			} finally {
    				tgtFileChannel.close();
    			}
    		} finally {
    			srcFileChannel.close();
    		}
    		
            // With the target stamped to the source time, a later non-forced call finds it not
            // older and skips the copy.
            if (preserveTime) {
				tgt.setLastModified(src.lastModified());
            }
    	}
    }
    
   /**
    * Returns dir/prefix + random int + suffix, retrying while that name exists; it only checks
    * names and creates nothing on disk.
    */
   public static File createTempFile( String prefix, String suffix, File dir) {
       File result = null;
       DecimalFormat df = new DecimalFormat("#####");
       
       synchronized( rand ) {
           do {
               result = new File( dir, prefix + df.format( rand.nextInt() ) + suffix );
           } while( result.exists());
       }
       return result;
   }
    
    /**
     * Walks up from child comparing each ancestor with equals; a file counts as its own child, and
     * /a/b/c under /a is true.
     */
    public static boolean isChild( File child, File parentDirectory) {
    	if(parentDirectory.toString().length() == 0)
    		throw new IllegalArgumentException("parentDirectory is empty");
    	while (child != null) {
    		if (child.equals(parentDirectory))
    			return true;
    		else
    			child = child.getParentFile();
    	}	
    	return false;
    }

    /**
     * Builds the path from parentDirectory down to child by prepending each name while walking up:
     * /a/b/c under /a gives b/c, a child equal to the parent gives an empty path, and no match
     * gives null.
     */
    public static File getChild( File child, File parentDirectory) {
    	if(parentDirectory.toString().length() == 0)
    		throw new IllegalArgumentException("parentDirectory is empty");
    	
    	File result = new File( "");
    	
    	while (child != null) {
    		if (child.equals(parentDirectory))
    			return result;
    		else {
    			result = new File( child.getName(), result.toString());
    			child = child.getParentFile();
    		}
    	}	
    	return child == null ? null : result;
    }
    
    /**
     * A relative dir is resolved against childDir (an empty dir yields childDir itself), then
     * against the working directory if still relative: logs with /data gives /data/logs.
     */
    public static File getAbsolute( File dir, File childDir) {
    	File result = dir;

    	if( !result.isAbsolute()) {
    		if( 0 == dir.toString().length())
    			result = childDir;
    		else
    			result = new File( childDir, dir.toString());
    	}
    	
    	if( !result.isAbsolute())
    		result = result.getAbsoluteFile();
    	
    	return result;
    }
}
