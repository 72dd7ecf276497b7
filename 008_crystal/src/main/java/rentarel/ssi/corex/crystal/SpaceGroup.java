/*
 * Maps each space group number to its name, crystal system and Laue group. The static block builds
 * one shared instance per name and registers it with its system and its Laue group, so those lists
 * are filled as soon as this class is initialised. valueOf hands out the shared instances, and
 * getAll copies the array so callers cannot reorder it.
 */
package rentarel.ssi.corex.crystal;

/**
 * The 230 crystallographic space groups, numbered as in the International Tables. Names are the
 * standard short Hermann-Mauguin symbols written without spaces, with "-" for a bar (for example
 * "P21/c", "P-1", "Fm-3m"). Each group is registered with its crystal system and Laue group when
 * this class is initialised, in number order.
 */
public class SpaceGroup {

    /**
     * The position in this array fixes the number: index i is group i + 1, so the order must match
     * the numbering that systemOf and Laue.valueOf expect.
     */
    private static final String[] NAMES = {
        "P1", "P-1", "P2", "P21", "C2", "Pm", "Pc", "Cm",
        "Cc", "P2/m", "P21/m", "C2/m", "P2/c", "P21/c", "C2/c", "P222",
        "P2221", "P21212", "P212121", "C2221", "C222", "F222", "I222", "I212121",
        "Pmm2", "Pmc21", "Pcc2", "Pma2", "Pca21", "Pnc2", "Pmn21", "Pba2",
        "Pna21", "Pnn2", "Cmm2", "Cmc21", "Ccc2", "Amm2", "Abm2", "Ama2",
        "Aba2", "Fmm2", "Fdd2", "Imm2", "Iba2", "Ima2", "Pmmm", "Pnnn",
        "Pccm", "Pban", "Pmma", "Pnna", "Pmna", "Pcca", "Pbam", "Pccn",
        "Pbcm", "Pnnm", "Pmmn", "Pbcn", "Pbca", "Pnma", "Cmcm", "Cmca",
        "Cmmm", "Cccm", "Cmma", "Ccca", "Fmmm", "Fddd", "Immm", "Ibam",
        "Ibca", "Imma", "P4", "P41", "P42", "P43", "I4", "I41",
        "P-4", "I-4", "P4/m", "P42/m", "P4/n", "P42/n", "I4/m", "I41/a",
        "P422", "P4212", "P4122", "P41212", "P4222", "P42212", "P4322", "P43212",
        "I422", "I4122", "P4mm", "P4bm", "P42cm", "P42nm", "P4cc", "P4nc",
        "P42mc", "P42bc", "I4mm", "I4cm", "I41md", "I41cd", "P-42m", "P-42c",
        "P-421m", "P-421c", "P-4m2", "P-4c2", "P-4b2", "P-4n2", "I-4m2", "I-4c2",
        "I-42m", "I-42d", "P4/mmm", "P4/mcc", "P4/nbm", "P4/nnc", "P4/mbm", "P4/mnc",
        "P4/nmm", "P4/ncc", "P42/mmc", "P42/mcm", "P42/nbc", "P42/nnm", "P42/mbc", "P42/mnm",
        "P42/nmc", "P42/ncm", "I4/mmm", "I4/mcm", "I41/amd", "I41/acd", "P3", "P31",
        "P32", "R3", "P-3", "R-3", "P312", "P321", "P3112", "P3121",
        "P3212", "P3221", "R32", "P3m1", "P31m", "P3c1", "P31c", "R3m",
        "R3c", "P-31m", "P-31c", "P-3m1", "P-3c1", "R-3m", "R-3c", "P6",
        "P61", "P65", "P62", "P64", "P63", "P-6", "P6/m", "P63/m",
        "P622", "P6122", "P6522", "P6222", "P6422", "P6322", "P6mm", "P6cc",
        "P63cm", "P63mc", "P-6m2", "P-6c2", "P-62m", "P-62c", "P6/mmm", "P6/mcc",
        "P63/mcm", "P63/mmc", "P23", "F23", "I23", "P213", "I213", "Pm-3",
        "Pn-3", "Fm-3", "Fd-3", "Im-3", "Pa-3", "Ia-3", "P432", "P4232",
        "F432", "F4132", "I432", "P4332", "P4132", "I4132", "P-43m", "F-43m",
        "I-43m", "P-43n", "F-43c", "I-43d", "Pm-3m", "Pn-3n", "Pm-3n", "Pn-3m",
        "Fm-3m", "Fm-3c", "Fd-3m", "Fd-3c", "Im-3m", "Ia-3d",
    };

    /**
     * Declared after NAMES and before the static block, because static initialisers run in text
     * order and the block needs both.
     */
    private static final SpaceGroup[] all = new SpaceGroup[NAMES.length];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SpaceGroup sg = new SpaceGroup(i + 1, NAMES[i]);
            all[i] = sg;
            // Registering here is how each crystal system learns its groups; nothing else in this
            // class adds them.
            sg.system.add(sg);
            // Each group is added to exactly one Laue group, so the Laue groups' lists together
            // hold all 230.
            sg.laue.add(sg);
        }
    }

    /**
     * Returns a new array of all groups in number order.
     */
    public static SpaceGroup[] getAll()
    { return all.clone(); }

    /**
     * Returns the shared group of the number, or null when the number is outside 1 to 230.
     */
    public static SpaceGroup valueOf(int number)
    {
        // Rejects zero, negatives and anything above the array length, such as 231, before
        // indexing with number - 1.
        if (number < 1 || number > all.length) return null;
        return all[number - 1];
    }

    /**
     * Picks the system from the last number of each range; for example 14 is above 2 and at most
     * 15, so it is monoclinic.
     */
    private static CrystalSystem systemOf(int n)
    {
        if (n <= 2) return CrystalSystem.TRICLINIC;
        else if (n <= 15) return CrystalSystem.MONOCLINIC;
        else if (n <= 74) return CrystalSystem.ORTHORHOMBIC;
        else if (n <= 142) return CrystalSystem.TETRAGONAL;
        else if (n <= 167) return CrystalSystem.TRIGONAL;
        else if (n <= 194) return CrystalSystem.HEXAGONAL;
        else return CrystalSystem.CUBIC;
    }

    private final int number;
    private final String name;
    private final CrystalSystem system;
    private final Laue laue;

    private SpaceGroup(int number, String name)
    {
        this.number = number;
        this.name = name;
        this.system = systemOf(number);
        // The Laue group is looked up by number, not by name.
        this.laue = Laue.valueOf(number);
    }

    public int getNumber()
    { return number; }

    public String getName()
    { return name; }

    public CrystalSystem getSystem()
    { return system; }

    public Laue getLaue()
    { return laue; }

    public String toString()
    {
        return name;
    }
}
