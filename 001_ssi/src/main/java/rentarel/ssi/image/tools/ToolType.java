package rentarel.ssi.image.tools;

/**
 * How a tool takes part in the image view. MODAL tools own the mouse while selected, so only one
 * of them is selected at a time; MODELESS tools are switched on and off on their own; TRANSIENT
 * tools act once when invoked. Types are compared by identity.
 */
public final class ToolType {
    public static final ToolType MODAL = new ToolType("Modal");
    public static final ToolType MODELESS = new ToolType("Modeless");
    public static final ToolType TRANSIENT = new ToolType("Transient");

    private final String name;

    private ToolType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
