/*
 * Makes sure each given directory appears in the java.library.path recorded in launcher.sp. If any
 * directory is missing, it merges the current JVM library path with the new directories, rewrites
 * the file and relaunches jframework.jar with the same arguments. The current process then exits.
 */
package rentarel.ssi.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Performs post installation steps: adds the given directories to the native
 * library path and relaunches if needed.
 */
class Installation {

    static final String LAUNCHER_PROPERTIES = "launcher.sp";

    private static final Logger LOGGER = Logger.getLogger(Installation.class);

    static void completeInstallation(File[] directories, String[] args) {
        File propertiesFile = new File(LAUNCHER_PROPERTIES);
        String path = "";
        if (propertiesFile.exists()) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(propertiesFile));
                try {
                    String line = in.readLine();
                    if (line != null) {
                        // Only the first line is examined. path keeps the text from the "="
                        // onward, quotes included, and the check below only tests substring
                        // containment.
                        if (line.indexOf("java.library.path=") > -1) {
                            path = line.substring(line.indexOf('='));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                LOGGER.info("Unable to read " + propertiesFile);
            }
        }
        boolean restart = false;
        // The loop stops at the first directory not found in path. One missing directory is enough
        // to restart.
        for (int ndx = 0; !restart && ndx < directories.length; ndx++) {
            if (path.indexOf(directories[ndx].getAbsolutePath()) == -1) {
                restart = true;
            }
        }
        if (restart) {
            // The LinkedHashSet puts the running JVM's entries first and the new directories after
            // them, dropping duplicates by File equality.
            LinkedHashSet set = new LinkedHashSet();
            //add old properties
            addExisting(set);

            //add new properties
            for (int ndx = 0; ndx < directories.length; ndx++) {
                set.add(directories[ndx]);
            }
            StringBuffer buf = new StringBuffer();
            Iterator ft = set.iterator();
            while (ft.hasNext()) {
                File file = (File) ft.next();
                buf.append(file.getAbsolutePath() + File.pathSeparatorChar);
            }
            // This drops the trailing separator. restart can only be true when at least one
            // directory exists, so buf is never empty here.
            buf.setLength(buf.length() - 1);
            try {
                FileWriter writer = new FileWriter(propertiesFile);
                // The value is quoted in the file but passed unquoted as the -D argument, because
                // exec receives each argument as a separate array element.
                writer.write("java.library.path=\"" + buf + "\"");
                writer.close();
                LinkedList list = new LinkedList();
                list.add(Main.getJava());
                list.add("-Djava.library.path=" + buf);
                list.add("-jar");
                list.add("jframework.jar");
                list.addAll(Arrays.asList(args));
                // The new JVM is started and this one exits without waiting for it. If writing
                // fails, no relaunch happens and the method returns normally.
                Runtime.getRuntime().exec((String[]) list.toArray(new String[list.size()]));
                System.exit(0);
            } catch (IOException e) {
                LOGGER.error("Unable to write " + propertiesFile);
            }
        }
    }

    private static void addExisting(Set set) {
        String path = System.getProperty("java.library.path");
        // The current path is split on the platform separator, for example ":" on Unix or ";" on
        // Windows.
        StringTokenizer tokenizer = new StringTokenizer(path, File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            set.add(new File(tokenizer.nextToken()));
        }
    }

}
