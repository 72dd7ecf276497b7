/*
 * Orders files so that the output of each processing step sorts in a fixed step order and then by
 * version. Names are compared after cutting off everything from the first dot. A known step gets
 * its rank from MAP, and an unknown one ranks after all known ones. Ties are broken first by a
 * trailing version number and then by one placed before the extension, with the unversioned file
 * first and higher versions ahead of lower ones.
 */
package rentarel.ssi.dtrek.swing;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Compares file names according to name/version.
 * 
 */
class DtFileComparator implements Comparator {
    
    private static final Map MAP = new HashMap();
    static {
        put("dtprocess");
        put("dtfind");
        put("dtindex");
        put("dtrefine");
        put("dtpredict");
        put("dtstrategy");
        put("dtcell");
        put("dtintegrate");
        put("dtintpartials");
        put("dtintrejects");
        put("dtprofit");
        put("dtscaleaverage");
    }
    
    /**
     * Ranks count up from zero in call order, so dtprocess gets 0 and dtscaleaverage gets 11.
     */
    private static void put(String p) {
        MAP.put(p, new Integer(nextIdx++));
    }
    
    private static final Integer UNKNOWN = new Integer(Integer.MAX_VALUE);
    private static int nextIdx = 0;
    private static final String SUFFIX = "\\..*";
    
    DtFileComparator() {}
    
    /**
     * @throws IllegalArgumentException if <code>o1</code> or
     * <code>o2</code> is not a <code>File</code>.
     */
    public int compare(Object o1, Object o2) {
        if (!(o1 instanceof File) || !(o2 instanceof File)) {
            throw new IllegalArgumentException();
        }
        
        String n1 = ((File)o1).getName();
        String n2 = ((File)o2).getName();
        
        // Identical names return early, before any stripping or version checks.
        if (n1.equals(n2)) return 0;
        
        n1 = n1.replaceFirst(SUFFIX, "");
        n2 = n2.replaceFirst(SUFFIX, "");
        
        Integer order1 = (Integer)MAP.get(n1);
        if (order1 == null) order1 = UNKNOWN;
        
        Integer order2 = (Integer)MAP.get(n2);
        if (order2 == null) order2 = UNKNOWN;
        
        int r = order1.compareTo(order2);
        
        if (r == 0) {
            r = checkVersion(((File)o1).getName(), ((File)o2).getName(),
                DtFileHelper.POST_PATTERN);
        }
        
        if (r == 0) {
            r = checkVersion(((File)o1).getName(), ((File)o2).getName(),
                DtFileHelper.IN_PATTERN);
        }
        
        return r;
    }
    
    private int checkVersion(String n1, String n2, Pattern pattern) {
        int r = 0;
        
        int v1 = DtFileHelper.getVersionNumber(n1, pattern);
        int v2 = DtFileHelper.getVersionNumber(n2, pattern);
        
        // A higher version sorts first: for dtfind.ref.5 against dtfind.ref.2, r is 2 - 5 = -3. A
        // name without a version sorts ahead of one with a version.
        if (v1 > -1 && v2 > -1) {
            r = v2 - v1;
            
        } else if (v1 > -1) {
            r = 1;
            
        } else if (v2 > -1) {
            r = -1;
        }
        
        return r;
    }
    
    /**
     * All instances order files in the same way, because the class holds no instance state.
     */
    public boolean equals(Object o) {
        return o instanceof DtFileComparator;
    }
}
