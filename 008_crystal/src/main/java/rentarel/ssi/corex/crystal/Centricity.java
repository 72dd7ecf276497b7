/*
 * Provides two shared Centricity constants and maps text onto them, so callers can compare values
 * by identity and CentricityBeanInfo can rebuild a value from its name through valueOf.
 */
package rentarel.ssi.corex.crystal;

public class Centricity {
    
    public static final Centricity CENTROSYMMETRIC = new Centricity("centrosymmetric");
    public static final Centricity NON_CENTROSYMMETRIC = new Centricity("non-centrosymmetric");
    
    /**
     * Matching ignores case: "centric" also gives CENTROSYMMETRIC, three more spellings give
     * NON_CENTROSYMMETRIC, and any other text gives null, while a null argument throws
     * NullPointerException.
     */
    public static Centricity valueOf(String s) {
        if (s.equalsIgnoreCase(CENTROSYMMETRIC.name) || s.equalsIgnoreCase("centric")) {
            return CENTROSYMMETRIC;
        } else if (s.equalsIgnoreCase(NON_CENTROSYMMETRIC.name) ||
                   s.equalsIgnoreCase("non centrosymmetric") ||
                   s.equalsIgnoreCase("noncentrosymmetric") ||
                   s.equalsIgnoreCase("acentric")) {
            return NON_CENTROSYMMETRIC;
        } else {
            return null;
        }
    }
    
    private final String name;
    private Centricity(String name) {
        this.name = name;
    }
    public String toString() {
        return name;
    }
    
}
