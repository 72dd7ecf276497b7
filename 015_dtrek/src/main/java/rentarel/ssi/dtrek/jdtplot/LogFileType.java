/*
 * Closed set of log kinds compared by identity, since the private constructor allows no others;
 * type detection returns one, or null when none matches.
 */
package rentarel.ssi.dtrek.jdtplot;

public class LogFileType {
    
    public static final LogFileType INTEGRATE = new LogFileType("Integrate");
    public static final LogFileType SCALEAVERAGE = new LogFileType("ScaleAverage");
    public static final LogFileType SCALEUI = new LogFileType("ScaleUI");
    
    private final String name;
    
    private LogFileType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
    
}
