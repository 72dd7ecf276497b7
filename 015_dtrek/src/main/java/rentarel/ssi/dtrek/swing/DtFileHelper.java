/*
 * Extracts version numbers from file names and lists the numbered or temporary files in a
 * directory.
 */
package rentarel.ssi.dtrek.swing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DtFileHelper {
    
    /**
     * POST_PATTERN takes the digits after the last dot, as in dtfind.ref.3. IN_PATTERN takes the
     * digits just before a final extension, as in dtfind.3.ref. TMP_PATTERN matches tmp anywhere
     * in a name.
     */
    public static final Pattern
        POST_PATTERN = Pattern.compile("\\.([0-9]+)\\z"),
        IN_PATTERN = Pattern.compile("\\.([0-9]+)\\.[^\\.]*\\z"),
        TMP_PATTERN = Pattern.compile("tmp");
    
    /**
     * Returns -1 when the pattern finds no match.
     */
    public static int getVersionNumber(String name, Pattern pattern) {
        int result = -1;
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            result = Integer.parseInt(matcher.group(1));
        }
        return result;
    }

    public static String[] getAllBackups(File dir) {
        String[] result = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (POST_PATTERN.matcher(name).find() ||
                    IN_PATTERN.matcher(name).find() ||
                    TMP_PATTERN.matcher(name).find());
            }
            });
        // File.list returns null when the path is not a readable directory.
        if (result == null) {
            result = new String[0];
        }
        return result;
    }
}
