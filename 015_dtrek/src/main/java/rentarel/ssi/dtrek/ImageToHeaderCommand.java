/*
 * Implements a Tcl command that creates a d*TREK header file from an image file. It reads the Tcl
 * global variables imagedir and dtprocdir, and resolves a relative image name against the first
 * and a relative header name against the second. It then reads the header from the image, updates
 * its filename information and writes it to the header file. File and format errors are turned
 * into TclExceptions carrying their messages.
 */
package rentarel.ssi.dtrek;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class ImageToHeaderCommand extends Command {
	protected void execute(Interp interp, TclObject[] argv) throws TclException {
		TclCommandArgs args = new TclCommandArgs(interp, argv);
		// Flag 0 reads the variables without special lookup flags; both must be set in the
		// interpreter before the command runs.
		String imageDirName = interp.getVar("imagedir", 0).toString();
		String procDirName = interp.getVar("dtprocdir", 0).toString();
		File imageFile = new File(args.getString(interp, "ImageFilename"));
		File headerFile = new File(args.getString(interp, "HeaderFilename"));
		try {
			execute(imageFile, headerFile, imageDirName, procDirName);
		} catch (FileNotFoundException e) {
			throw new TclException(interp,e.getMessage());
		} catch (IOException e) {
			throw new TclException(interp,e.getMessage());
		} catch (DtFormatException e) {
			throw new TclException(interp,e.getMessage());
		}
	}
	
	public static void execute(
			File imageFile,
			File headerFile,
			String imageDirName,
			String procDirName) throws FileNotFoundException, IOException, DtFormatException  
	{
		if(!imageFile.isAbsolute()){
			// For example, image "a0001.img" with imagedir "/img" becomes "/img/a0001.img".
			imageFile = new File(imageDirName,imageFile.toString());
		}
		if(!headerFile.isAbsolute()){
			headerFile = new File(procDirName,headerFile.toString());
		}
		// The header is read from the image itself, so the image file must exist and be readable.
		DtHeader hdr = DtHeader.readHeader(imageFile);
		hdr.updateFilenameInfo(imageFile);
		hdr.write(headerFile);
	}
}
