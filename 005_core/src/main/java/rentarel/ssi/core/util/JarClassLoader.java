package rentarel.ssi.core.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

/** Adds the jar's internal class path to the URL class path.
 */
public final class JarClassLoader extends URLClassLoader {

    /** form jar url given name of a jar located on the local file system.
      The jar url is <code>"jar:" + fileURL + "!/"</code> */
    public static URL formJarURL(String jarPath) {
        try {
            // Appending "!/" to the absolute file URL names the jar root, so openConnection yields
            // a JarURLConnection. For example, "a.jar" gives "jar:file:/<abs>/a.jar!/".
            return new URL( "jar", "", new File(jarPath).toURL() + "!/" );
        } catch (MalformedURLException e) {
            System.err.println("error in formJarURL(" + jarPath + ")");
            throw new RuntimeException(e);
        }
    }

    /** form jar url from url to a jar file.
      The jar url is <code>"jar:" + jarFileURL + "!/"</code> */
    public static URL formJarURL(URL jarFileURL) throws MalformedURLException {
        return new URL( "jar", "", jarFileURL + "!/" );
    }


    /** Constructs a jar class loader that reads the jar's Class-Path.
     * An empty jar path is used, so the jar to import can be set later.
    */
    public JarClassLoader(ClassLoader parent) {
        // Whatever importing fails with for this URL is swallowed by the constructor.
        this( "", parent );
    }

    /** Constructs a jar class loader given the jar file on the local file system.
     * Jars found in the jar manifest Class-Path attribute are then imported; failures are ignored.
    */
    public JarClassLoader(String localJarFilePath, ClassLoader parent) {
        this(formJarURL(localJarFilePath), parent);
        try { importJarClassPath( getURLs()[0] ); }
        catch (Exception e) {}
    }

    /** Constructs a jar class loader given URL to the jar file.
     * Jars found in the jar manifest Class-Path attribute are then imported; failures are ignored.
    */
    public JarClassLoader(URL jarUrl, ClassLoader parent) {
        super( new URL[] {jarUrl}, parent );
        // A plain file URL is wrapped by formJarURL before its Class-Path is read. Failures are
        // swallowed, so a missing jar or manifest still leaves a usable loader.
        try { importJarClassPath( "jar".equals(jarUrl.getProtocol()) ? jarUrl : formJarURL(jarUrl) ); }
        catch (Exception e) {}
    }


    /** Imports the specified jar to resolve searches to a class that cannot be found. */
    public void importJar(URL jarUrl) throws MalformedURLException, IOException {
        jarUrl.openConnection(); // force exception if problem
        // The URL is added only after openConnection returns, so a bad URL throws before the
        // search path changes.
        super.addURL(jarUrl);
        importJarClassPath(jarUrl);
    }
    /** Imports the specified jar to resolve searches to a class that cannot be found. */
    public void importJar( String jarPath) throws IOException {
        try {
            importJar( formJarURL(jarPath) );
        } catch (MalformedURLException e) {
            System.err.println("error in importJar(" + jarPath + ")");
            throw new RuntimeException(e);
        }
    }


    /** Reads url paths in the Class-Path attribute and adds them to the URL class loader path search. */
    protected void importJarClassPath(URL jarFileUrl) throws MalformedURLException, IOException {
        // The cast needs a "jar:" URL, such as formJarURL builds. A plain file URL throws
        // ClassCastException. A jar with no manifest gives null attributes.
        JarURLConnection conn = (JarURLConnection)jarFileUrl.openConnection();
        Attributes attrs = conn.getMainAttributes();
        if( attrs != null ) {
            String classPath = attrs.getValue(Attributes.Name.CLASS_PATH);
            if(classPath != null) {
                // Entries are space-separated. Each one is resolved as a URL relative to the
                // jar file's own URL, so relative entries name files beside the jar.
                for( StringTokenizer tok = new StringTokenizer(classPath); tok.hasMoreTokens(); ) {
                    final String path = tok.nextToken();
                    // Class-Path entries of the added jars are not read in turn.
                    super.addURL(new URL(conn.getJarFileURL(), path));
                }
            }
        }
    }
}
