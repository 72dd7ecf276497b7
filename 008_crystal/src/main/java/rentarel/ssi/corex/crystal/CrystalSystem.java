/*
 * Defines the seven crystal systems as fixed instances that register themselves in a static list
 * as they are built, which gives lookup by name and enumeration in declaration order. Each
 * instance also collects the SpaceGroups handed to it through the package-private add, and
 * getSpacegroups returns them as a new array.
 */
package rentarel.ssi.corex.crystal;

import java.util.ArrayList;
import java.util.Iterator;

public class CrystalSystem {
    
    /**
     * Must stay declared above the constants: static initializers run in text order, so moving it
     * below them would leave it null when each constructor calls all.add.
     */
    private static final ArrayList all = new ArrayList(7);
    public static CrystalSystem[] getAll() 
    { return (CrystalSystem[])all.toArray(new CrystalSystem[all.size()]); }
    
    public static CrystalSystem valueOf(String s) {
        for (Iterator it = all.iterator(); it.hasNext(); ) {
            CrystalSystem cs = (CrystalSystem) it.next();
            // The comparison ignores case, so "cubic" finds CUBIC; a name that matches nothing
            // gives null.
            if (s.equalsIgnoreCase(cs.name)) return cs;
        }
        return null;
    }
    
    public static final CrystalSystem TRICLINIC = new CrystalSystem("Triclinic");
    public static final CrystalSystem MONOCLINIC = new CrystalSystem("Monoclinic");
    public static final CrystalSystem ORTHORHOMBIC = new CrystalSystem("Orthorhombic");
    public static final CrystalSystem TETRAGONAL = new CrystalSystem("Tetragonal");
    public static final CrystalSystem TRIGONAL = new CrystalSystem("Trigonal");
    public static final CrystalSystem HEXAGONAL = new CrystalSystem("Hexagonal");
    public static final CrystalSystem CUBIC = new CrystalSystem("Cubic");
    
    private final String name;
    private CrystalSystem(String name)
    {
        this.name = name;
        all.add(this);
    }
    public String toString()
    {
        return name;
    }
    public String getName()
    { return name; }
    
    /**
     * Filled only through add, so it holds only the groups this package assigns to the system.
     */
    private ArrayList spaceGroups = new ArrayList(200);
    
    public SpaceGroup[] getSpacegroups()
    {
        return (SpaceGroup[])spaceGroups.toArray(new SpaceGroup[spaceGroups.size()]);
    }
    
    void add(SpaceGroup sg)
    {
        spaceGroups.add(sg);
    }
}
