/*
 * Starts external programs and reads environment variables, choosing shell commands by the OS
 * category that getOSType derives from the os.name system property. Both startProcess overloads
 * build the same command prefix. On Windows the program is run through cmd /C start, which takes
 * the first quoted string as the window title. Elsewhere the program path is passed again as its
 * own first argument. Exceptions from launching are printed rather than thrown.
 */
package rentarel.ssi.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class Environment {
	public static final int OS_UNKNOWN = 0;
    public static final int OS_WINDOWS = 1;
    public static final int OS_LINUX = 2;
    
	/**
	 * Appends the given arguments after the prefix and runs with the program's parent directory as
	 * working directory; a bare name has no parent, so exec gets null and uses the current
	 * directory. Returns null if building or launching throws.
	 */
	public static Process startProcess( String prog,String []arg) {
		Process pro=null;
		try {
			Vector<String> alData = new Vector<String>();
			if( getOSType()==OS_WINDOWS ) {
				alData.add("cmd");
				alData.add("/C"); 
				alData.add("start");
				alData.add("\"" + prog + "\"");
				alData.add("\"" + prog + "\"");
			} else {
				alData.add(prog);
				alData.add(prog);
			}
			for (int i = 0; i < arg.length ; i++) {
				alData.add(arg[i]);
			}
			
			String[] cmd = new String[alData.size()];
		alData.toArray(cmd);
			
			
			pro = Runtime.getRuntime().exec(cmd, null, (new File(prog)).getParentFile());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pro;
	}
	

	/**
	 * Passes the descriptor as "-p <n>" and uses inheritIO so the child shares this process's
	 * standard streams; the Process is not returned to the caller.
	 */
	public static void startProcess( String prog, int fileDescriptor ) {
		try {
			Vector<String> alData = new Vector<String>();
			if( getOSType()==OS_WINDOWS ) {
				alData.add("cmd");
				alData.add("/C"); 
				alData.add("start");
				alData.add("\"" + prog + "\"");
				alData.add("\"" + prog + "\"");
			} else {
				alData.add(prog);
				alData.add(prog);
			}
			alData.add("-p");
			alData.add(String.valueOf(fileDescriptor));
			String[] cmd = new String[alData.size()];
			alData.toArray(cmd);
			new ProcessBuilder(cmd).directory((new File(prog)).getParentFile()).inheritIO().start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the key is not found or reading fails, and throws for an OS that is
	 * neither Windows nor Linux.
	 */
	public static String getEnvVariable( String envKey ) throws UnsupportedOperationException {
		String envVal = null;
		String line = "";
		int osType = 0;
		Process p = null;
		BufferedReader input = null;
		
		try {
			osType = Environment.getOSType();
			
			if( osType == OS_WINDOWS)
				 p = Runtime.getRuntime().exec("cmd /C set");
			else if( osType == OS_LINUX)
				p = Runtime.getRuntime().exec("env");
			else
				throw new UnsupportedOperationException("getEnvVariable currently supports only Windows and Linux.  Contact SSI technical support for upgrades.");
				
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while (envVal == null && (line = input.readLine()) != null) {
				// The substring test is only a prefilter; the text before the first '=' must equal
				// the key, so key PATH skips the line CLASSPATH=x, and a line KEY= yields an empty
				// string.
				if (line.indexOf( envKey ) != -1) {
					StringTokenizer tok = new StringTokenizer( line, "=");
					String key = tok.nextToken();
					if( key.equals( envKey ) ) {
						envVal = tok.hasMoreTokens() ? tok.nextToken() : "";
						envVal = envVal.trim();
					}
				}
			}

		} catch (IOException e){
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The listing process is destroyed here because the loop may stop before its output
			// ends.
			if (p != null)
				p.destroy();
		}
		
		return envVal;
	}
	
	/**
	 * Win is tested before Linux; any other name, such as Mac OS X, leaves the default OS_UNKNOWN
	 * (0).
	 */
	public static int getOSType() {
		String osName = System.getProperties().getProperty("os.name");

		int istrIndex=0;
		int iType=0;
		if ( (istrIndex=osName.indexOf("Win")) != -1 ) {
			iType = OS_WINDOWS;
		} else if ( (istrIndex=osName.indexOf("Linux")) != -1 ) {
			iType = OS_LINUX;
		}
		return iType;
	}
	
}
