/*
 * Reads the first line of a classpath resource as a version string. It returns "" when the
 * resource is missing or reading fails, and null when the resource is empty, because readLine
 * returns null at end of stream.
 */
package rentarel.ssi.core.util;

public class Version {
    public static String getVersion(String resource) {
        java.io.InputStream istr = Version.class.getClassLoader()
            .getResourceAsStream(resource);
        if (istr == null) { return ""; }
        java.io.InputStreamReader ir = new java.io.InputStreamReader(istr);
        java.io.BufferedReader buff = new java.io.BufferedReader(ir);
        String result;
        try {
            result = buff.readLine();
        } catch (java.io.IOException e) {
            System.err.println("Unable to get version from " + resource);
            result = "";
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped reader and stream, so one
                // close call is enough.
                buff.close();
            } catch (java.io.IOException ignored) {
            }
        }
        return result;
    }
}
