package rentarel.ssi.core.swing;

/**
 * The Clearthought table layout under the name the project uses. Its constants are declared again
 * here, since both it and {@link TableLayoutConstants} define them.
 */
public class TableLayout extends info.clearthought.layout.TableLayout implements TableLayoutConstants {
    public static final int LEFT = TableLayoutConstants.LEFT, TOP = TableLayoutConstants.TOP,
            CENTER = TableLayoutConstants.CENTER, FULL = TableLayoutConstants.FULL,
            RIGHT = TableLayoutConstants.RIGHT, BOTTOM = TableLayoutConstants.BOTTOM;

    public static final double FILL = TableLayoutConstants.FILL,
            PREFERRED = TableLayoutConstants.PREFERRED, MINIMUM = TableLayoutConstants.MINIMUM;

    public TableLayout() {
        super();
    }

    public TableLayout(double[][] size) {
        super(size);
    }
}
