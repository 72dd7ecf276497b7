/*
 * Lists the .img and .osc images of a directory, screening images first and each group sorted, and
 * exposes only their file names. The list is fixed when it is built and never changes.
 */
package rentarel.ssi.dtrek.swing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;

/**
 * Lists all the images in a directory.
 */
public class ImageListModel extends AbstractListModel {
    
    private final File[] files;
    
    public ImageListModel(File dir) {
        // sp needs _screen and optional digits right before the extension, as in x_screen2.img; cp
        // needs no _screen anywhere, as in x_001.img. A name such as x_screen_a.img matches
        // neither and is left out.
        final Pattern sp = Pattern.compile(".*_screen[0-9]*\\.(img|osc)"),
                      cp = Pattern.compile("^((?!_screen).)*\\.(img|osc)");
        
        FilenameFilter sf = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return sp.matcher(name).matches();
            }
        };
        
        FilenameFilter cf = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return cp.matcher(name).matches();
            }
        };
        
        File[] sa = dir.listFiles(sf),
               ca = dir.listFiles(cf);
        // listFiles returns null for a missing or unreadable directory.
        if (sa == null) sa = new File[0];
        if (ca == null) ca = new File[0];
        Arrays.sort(sa);
        Arrays.sort(ca);
        
        files = new File[sa.length + ca.length];
        System.arraycopy(sa, 0, files, 0, sa.length);
        System.arraycopy(ca, 0, files, sa.length, ca.length);
    }
    
    public int getSize() { return files.length; }
    public Object getElementAt(int index) { return files[index].getName(); }
}
