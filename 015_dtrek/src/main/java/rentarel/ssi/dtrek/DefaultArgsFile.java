package rentarel.ssi.dtrek;

import rentarel.ssi.core.util.FileFilter;

public class DefaultArgsFile {

    /** Filter for dtprocess argument files, which end in "dtx" */
    public static final FileFilter FILTER =
        new FileFilter("dtx", "dtprocess argument files");
}
