package rentarel.ssi.core.swing;

/**
A list of the various different constants used by the
{@link TableLayout} geometry manager. 
@see TableLayout
*/
public interface TableLayoutConstants {
    /**
    Align the component being laid out towards the left or top,
    depending upon whether the layout is being done horizontally
    or vertically.
    @see TableLayout
    */
    public int LEFT = 0, TOP = 0;

    /**
    Align the component being laid out towards the center.
    @see TableLayout
    */
    public int CENTER = 1;

    /**
    Align the component being laid out towards the full, 
    filling the allotted space.
    @see TableLayout
    */
    public int FULL = 2;

    /**
    Align the component being laid out towards the right or
    bottom, depending on whether the layout is being done
    horizontally or vertically.
    @see TableLayout
    */
    public int RIGHT = 3, BOTTOM = 3;

    /**
    Constant used to indicate that a cell should be allotted all
    of the remaining space in a row or column.
    @see TableLayout
    */
    public double FILL = -1.0;

    /**
    Constant used to indicate that a cell should be allotted only
    enough room for its preferred size.
    @see TableLayout
    */
    public double PREFERRED = -2.0;

    /**
    Constant used to indicate that a cell should be allotted only
    enough room for its minimum size.
    @see TableLayout
    */
    public double MINIMUM = -3.0;

    /**
    Lowest valid cell alignment constant.
    @see TableLayout
    */
    public int MIN_ALIGN = 0;

    /**
    Highest valid cell alignment constant.
    @see TableLayout
    */
    public int MAX_ALIGN = 3;
}
