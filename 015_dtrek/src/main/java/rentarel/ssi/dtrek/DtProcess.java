package rentarel.ssi.dtrek;

import java.util.LinkedList;

import rentarel.ssi.core.util.FileVersion;

/**
 * <p>
 * Maintains a list of the d*TREK processes known to the 
 * <code>DtrekProxy</code> class.
 * </p>
 */
public class DtProcess {
    
    //d*TREK log files are given increasing infix version numbers. Header files
    //are given increasing postfix numbers.
    public static final FileVersion LOG_FILE_VERSION =
        FileVersion.INCREASING_INFIX;
        
    public static final FileVersion HEADER_FILE_VERSION =
        FileVersion.INCREASING_POSTFIX;

    private static final LinkedList<DtProcess> all = new LinkedList<DtProcess>(); 
    
    public static final DtProcess DTRANK = new DtProcess("dtranker");
    public static final DtProcess DTFIND =
        new DtProcess("dtfind", null /*no output header file*/);
    public static final DtProcess DTINDEX = new DtProcess("dtindex");
    public static final DtProcess DTREFINE = new DtProcess("dtrefine");
    public static final DtProcess DTPREDICT = new DtProcess("dtpredict");
    public static final DtProcess DTSTRATEGY = new DtProcess("dtmultistrategy");
    public static final DtProcess DTINTEGRATE = new DtProcess("dtintegrate");
    public static final DtProcess DTSCALEAVERAGE = new DtProcess("dtscaleaverage");
    public static final DtProcess DTCELL = new DtProcess("dtcell");
    public static final DtProcess DTREFLNMERGE =
        new DtProcess("dtreflnmerge", null /*no output header file*/);
    
    public static DtProcess valueOf(String name) {
        DtProcess process = null;
        for (DtProcess p : all) {
            if (name.equalsIgnoreCase(p.getName())) {
                process = p;
            }
        }
        return process;
    }
    
    public static DtProcess[] all() {
        return all.toArray(new DtProcess[all.size()]);
    }
    
    private final String name;
    private final String output;

    private DtProcess(String name) {
        this(name, name + ".head");
    }

    private DtProcess(String name, String output) {
        all.add(this);
        this.name = name;
        this.output = output;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Returns the name of the primary output file of this <code>DtProcess</code>
     */
    public String getOutputFilename() {
        return output;
    }
    
    public String getLogFilename() {
    	return name + ".log";
    }
}
