/*
 * Listens to d*TREK processes, copying each process's output into a log file in its working
 * directory and logging how it ended. On start it calls version on the log file's name, opens the
 * file, and copies lines from a tee of the process output on a background thread. On finish it
 * logs success for exit value 0 and failure otherwise.
 */
package rentarel.ssi.dtrek;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.FileVersion;

public class LogWriter implements DtrekListener {

    private final Logger logger = Logger.getLogger(LogWriter.class);

    public static final FileVersion FILE_VERSION = DtProcess.LOG_FILE_VERSION;

    public void processStarted(DtrekEvent e) {
        File logFile = new File(e.getWorkingDirectory(), e.getExe().getLogFilename());
        // Called before the FileWriter below opens the file, since opening it truncates any
        // existing log of the same name.
        FILE_VERSION.version(logFile);
        try {
			final BufferedReader br = new BufferedReader(new InputStreamReader(e.getInputStreamFactory().createTeeStream()));
            final BufferedWriter bw;
            try {
                bw = new BufferedWriter(new FileWriter(logFile));
            } catch (IOException e2) {
                // Closes the reader if the log file can't be opened, so the tee stream is not left
                // open before the exception is rethrown.
                br.close();
                throw e2;
            }
            // Copying runs on its own thread so processStarted returns at once while the process
            // keeps producing output.
            new Thread("jdtprocess LogWriter") {
            	public void run() {
            		try {
            		try {
                        String l;
						while ((l = br.readLine()) != null) {
							// Each line is written with a "\n" ending, whatever line ending the
							// process used.
							bw.write(l + "\n");
						}
					} finally {
						// The nested finally closes the writer even if closing the reader throws.
						try {
							br.close();
						} finally {
							bw.close();
						}
					}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
            	}
            }.start();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

    }

    public void processFinished(DtrekEvent e) {
        int exitValue = e.getExitValue();
        // Exit value 0 counts as success; any other value is logged as a failure, with the value
        // itself only at debug level.
        if (exitValue == 0) {
            logger.info(e.getExe().getName() + " completed successfully");
        } else {
            logger.info(e.getExe().getName() + " failed");
            logger.debug(e.getExe().getName() + " failed.  Exit value = " + exitValue);
        }
    }
}
