package rentarel.ssi.dtrek.jdtplot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * Dispatcher class to identify a proper parsing for the given log file.
 */

public class Parser {
    
    /**
     * Table headers are introduced by a line ending with this run of dashes.
     */
    static final String FLAG = "------------";
    
    /**
     * Parse the given file returning a list of {@link TableDataset} instances appropiate
     * to the file's contents.  This method currently only returns instances of the
     * {@link ScaleAverageDataset} subclass.
     * @param logfile the file to parse; may not be <tt>null</tt>
     * @return a list of {@link TableDataset} specific to the contents of logfile, or
     * <tt>null</tt> if the log type is not supported
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     * @throws LogFileParseException if the file is not a valid log file
     */
    public static TableDataset[] parseFile(File logfile) throws FileNotFoundException, IOException, LogFileParseException {
        // The validity check opens the file separately, so parsing below starts again from line 1.
        if(!isValidLogFile(logfile)) {
            throw new LogFileParseException(logfile + " is not a valid log file");
        }
        // Returns null for scaleUI and integrate logs, since only scale-average logs are parsed.
        LineNumberReader reader = new LineNumberReader(new FileReader(logfile));
        try {
            return newParse(reader);
        } finally {
            reader.close();
        }
    }
    
    
    public static boolean isValidLogFile(File logfile) throws FileNotFoundException, IOException {
    	boolean validLogFile = false;
    	String scaleAverage = "dtscaleaverage"; //$NON-NLS-1$
    	String integrate = "dtintegrate"; //$NON-NLS-1$
    	String scaleUI = "reading from a file";
    	FileReader fr = new FileReader(logfile);
        LineNumberReader reader = new LineNumberReader(fr);
        // this is not necessary so much for scale average and integrate (though a good idea) but absolutely necessary for scaleUII
        // scaleUII log files have only a single line
        String line = reader.readLine();
        // The first line was read and discarded, so this pass checks lines 2 to 5 for a program
        // name.
        for(int i = 0; i < 4 && !validLogFile; i++) {
            line = reader.readLine();
            if(line != null) {
                validLogFile = line.indexOf(scaleAverage) != -1 || line.indexOf(integrate) != -1;
            }
        }
        fr.close();
        // Second pass: only lines 1 and 2 are checked for the scaleUI marker. A one-line scaleUI
        // log can be accepted only here.
        if (!validLogFile) {
        	fr = new FileReader(logfile);
        	reader = new LineNumberReader(fr);
        	line = reader.readLine();
        	if (line != null && line.trim().indexOf(scaleUI) != -1) {
        		validLogFile = true;
        	}
        	line = reader.readLine();
        	if (line != null && line.trim().indexOf(scaleUI) != -1) {
        		validLogFile = true;
        	}
        	fr.close();
        }
        return validLogFile;
    }
    
    /**
     * New system for parsing. 
     * @param reader
     * @return
     * @throws java.io.IOException
     * @throws LogFileParseException
     */
    public static TableDataset[] newParse(LineNumberReader reader) throws IOException, LogFileParseException {
    	// determineType reads from this same reader. Scale-average parsing resumes just after the
    	// line that named the program.
    	LogFileType type = determineType(reader);
    	TableDataset[] datasets = null;
        if (type == LogFileType.SCALEAVERAGE) {
        	datasets = ParseScaleAverage.parse(reader);
        }
        else if(type == LogFileType.SCALEUI) {
        	// NOT CURRENTLY SUPPORTED
        }
        else if (type == LogFileType.INTEGRATE) {
        	// NOT CURRENTLY SUPPORTED
        }
        return datasets;
    }
    
    
    private static LogFileType determineType(LineNumberReader reader) throws IOException {
    	LogFileType type = null;
    	boolean readHeaderLine = false;
    	String scaleAverage = "dtscaleaverage"; //$NON-NLS-1$
    	String integrate = "dtintegrate"; //$NON-NLS-1$
    	String scaleUI = "reading from a file";
    	// first check for scaleUI on the first line, then look for the
    	// program name within the following header lines
    	String line = reader.readLine();
    	// Line 1 is checked for the scaleUI marker first. Otherwise lines 2 to 5 are searched, and
    	// null is returned if none match.
    	if (line.trim().indexOf(scaleUI) != -1) {
    		type = LogFileType.SCALEUI;
    	}
    	else {
    		for(int i = 0; i < 4 && !readHeaderLine; i++) {
    			line = reader.readLine();
    			if(line != null) {
    				readHeaderLine = line.indexOf(scaleAverage) != -1 || line.indexOf(integrate) != -1 || line.indexOf(scaleUI) != -1;
    				if (readHeaderLine == true) {
    					// When a line names both programs, scale average is chosen because it is
    					// tested first.
    					if (line.indexOf(scaleAverage) != -1 ) {
    						return LogFileType.SCALEAVERAGE;
    					}
    					if (line.indexOf(integrate) != -1) {
    						return LogFileType.INTEGRATE;
    					}
    					if (line.indexOf(scaleUI) != -1) {
    						return LogFileType.SCALEUI;
    					}
    				}
    			}
    		}
    	}
    	
        return type;
    }
    
    /**
     * Retrieve the full command line used to generate the given log file.  This
     * assumes that the command line label appears within the first 5 lines of text.
     * @param reader with which the retrieve the command line.  Must not be null.
     * @return the command line with all parameters; never <tt>null</tt>
     */
    static String getCommandLine(LineNumberReader reader) {
        boolean readHeaderLine = false;
        String line = null;
        String cmdLabel = "Command line:"; //$NON-NLS-1$
        try {
            // Line 1 is skipped; the label is looked for only on lines 2 to 5.
            line = reader.readLine();
            for(int i = 0; i < 4 && !readHeaderLine; i++) {
                line = reader.readLine();
                if(line != null) {
                    readHeaderLine = line.startsWith(cmdLabel);
                }
                // Lines that end in a backslash continue the command. Their segments are joined
                // with single spaces.
                if(readHeaderLine) {
                    String cmdLine = new String(""); //$NON-NLS-1$
                    String temp = new String();
                    // read the remainder of the command line joining segments separated by
                    // back slashes
                    while((temp = reader.readLine()) != null && (temp = temp.trim()).endsWith("\\")) { //$NON-NLS-1$
                        // trim the back slash
                        temp = temp.substring(0, temp.length() - 2);
                        cmdLine = cmdLine.concat(temp + " "); //$NON-NLS-1$
                    }
                    // append the last line
                    cmdLine = cmdLine.concat(temp == null ? "" : temp.trim()); //$NON-NLS-1$
                    return cmdLine;
                }
            }
            // An empty string, never null, is returned when the label is absent or reading fails.
            return ""; //$NON-NLS-1$
        } catch(IOException ioe) {
            return ""; //$NON-NLS-1$
        }
    }

}
