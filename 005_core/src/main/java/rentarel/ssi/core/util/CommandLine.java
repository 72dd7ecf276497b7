/*
 * Holds parsed command line options as a map from each option key to its token array, where
 * element 0 is the key and the remaining elements are parameters. Every lookup goes through
 * getOption, which throws a RuntimeException for an absent key, so test isSwitched first; the
 * indexed getters add one to skip the key.
 */
package rentarel.ssi.core.util;

import java.util.HashMap;

/** Container for command line options.
 *  @see CommandLineOptions
 */

public class CommandLine {

    protected final HashMap options = new HashMap();

    public boolean isSwitched(String option) {
        return options.containsKey(option);
    }

    /** Get number of parameters. */
    public int getParameterCount(String option) {
        // For example, the array {"-size", "3", "4"} gives a count of 2.
        return getOption(option).length-1;
    }

    /** Get string represented by <code>parameters</code> option at index. */
    public String getString(String option, int index) {
        return getOption(option)[index+1];
    }

    public int getInteger(String option, int index) throws CommandLineException {
        String[] opt = getOption(option);
        try {
            return Integer.parseInt(opt[index+1]);
        } catch(NumberFormatException e) {
            throw new CommandLineException(option + " option expected integer value, got " + opt[index+1]);
        }
    }

    public double getDouble(String option, int index) throws CommandLineException {
        String[] opt = getOption(option);
        try {
            return Double.parseDouble(opt[index+1]);
        } catch(NumberFormatException e) {
            throw new CommandLineException(option + " option expected float value, got " + opt[index+1]);
        }
    }

    protected final String[] putOption(String option, String[] parameters) {
        // Returns the array previously stored under the key, or null, which the parser uses to
        // detect a repeated option.
        return (String[]) options.put(option, parameters);
    }

    protected final String[] getOption(String option) {
        String[] ops = (String[])options.get(option);
        if( ops == null ) {
            throw new RuntimeException(option + " option not found");
        }
        return ops;
    }
}
