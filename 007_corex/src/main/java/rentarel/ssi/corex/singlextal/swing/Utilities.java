package rentarel.ssi.corex.singlextal.swing;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;

/**
 *  <b>Comments:</b> The Utilities class provides methods to lay out labels next to
 *                   their components with consistent spacing.
 * 
 */
public class Utilities
{
    /**
     * Gap in pixels between the label, component and suffix columns, and between rows added to a
     * TableContainer.
     */
    private static final int SPACING = 5;

    /**
     * Creates a <code>JPanel</code> with the appropriate spacing between the provided
     * <code>JLabel</code> or <code>JComponent</code>s.
     * 
     * @param l  the left hand side of the <code>JPanel</code>, usually a <code>JLabel</code>.
     *           <code>setLabelFor()</code> will be set if it is a <code>JLabel</code>.
     * @param c  the right hand side of the <code>JPanel</code>, usually a <code>JComponent</code>
     *           that can be input by a user.
     * @return a panel with the spacing between the label and child component set.
     */
    public static JPanel createPanel(JComponent l, JComponent c)
    {
        if(l instanceof JLabel)
        {
            ((JLabel)l).setLabelFor(c);
        }
        JPanel p = new JPanel();
        // Column 1 holds the label, 3 the component and 5 an optional suffix, with SPACING between
        // them; columns 1 and 3 get equal shares of the width.
        p.setLayout(new TableLayout(new double[][]
        { { 0, .5, SPACING, .5, SPACING, TableLayout.PREFERRED, 0}
        , { 0, TableLayout.PREFERRED, 0 }
        }));
        p.add(l, "1 1 l c");
        // The component cell uses "f" to fill its width; the label is left-aligned with "l".
        p.add(c, "3 1 f c");
        return p;
    }

    /**
     * Creates a <code>JPanel</code> with the appropriate spacing between the provided
     * <code>JLabel</code> or <code>JComponent</code>s.
     * 
     * @param l  the left hand side of the <code>JPanel</code>, usually a <code>JLabel</code>.
     *           <code>setLabelFor()</code> will be set if it is a <code>JLabel</code>.
     * @param c  the right hand side of the <code>JPanel</code>, usually a <code>JComponent</code>
     *           that can be input by a user.
     * @param s  an additional component in the JPanel usually representing the units.                  
     * @return a panel with the spacing between the label and child component set.
     */
    public static JPanel createPanel(JComponent l, JComponent c, JComponent s)
	{
		if(l instanceof JLabel)
		{
			((JLabel)l).setLabelFor(c);
		}
        JPanel p = new JPanel();
        p.setLayout(new TableLayout(new double[][] 
        { { 0, .5, SPACING, .5, SPACING, TableLayout.PREFERRED, 0}
        , { 0, TableLayout.PREFERRED, 0 }
        }));
        p.add(l, "1 1 l c");
        p.add(c, "3 1 f c");
		p.add(s, "5 1 f c");
		return p;
	}

    /**
     * Adds a row with the label and component to the container.
     * 
     * @param container  the container to add the row to.
     * @param l  the left hand side of the row.
     * @param c  the right hand side of the row, usually a <code>JComponent</code>
     *           that can be input by a user.
     */
    public static void add(TableContainer container, JLabel l, JComponent c)
    { // For only two columns
        add(container, l, c, null);
    }

    /**
     * Adds a row with the label, component and optional suffix to the container.
     * 
     * @param container  the container to add the row to.
     * @param l  the left hand side of the row.
     * @param c  the right hand side of the row, usually a <code>JComponent</code>
     *           that can be input by a user.
     * @param s  an optional suffix component, may be <code>null</code>.
     */
    public static void add(TableContainer container, JLabel l, JComponent c, JComponent s)
    {
        // The container's layout must still be the TL it was created with, or this cast fails.
        TL layout = (TL)container.getLayout();
        layout.addRow();

        // The new content row is always second to last. After two calls the rows are PREFERRED,
        // SPACING, PREFERRED, 0, so the new row is 4 - 2 = 2.
        int row = layout.getNumRow() - 2;
        container.add(l, "1 "+row+" l c");
        container.add(c, "3 "+row+" f c");
        if(s != null)
        {
            // The suffix is left-aligned rather than stretched.
            container.add(s, "5 " + row + " l c");
        }
    }

    /**
     * Convienience method to create a <code>TableContainer</code> with the proper spacing and size
     * applied.
     * 
     * @return a panel already with the correct spacing and size.
     */
    public static TableContainer createContainer()
    {
        return new TableContainer();
    }

    /**
     * Convienience method to create a <code>TableContainer</code>.
     * 
     * @param labels  the left hand set of <code>JLabel</code>s, one for each row.
     * @param c  the right hand set of <code>JComponent</code>s that can be input by a user. 
     * @param s  the suffix components, one for each row; entries may be <code>null</code>.
     * @return a panel already with a <code>JLabel</code>/<code>JComponents</code> set for each row.
     */
    public static TableContainer createContainer(JLabel[] labels, JComponent[] c, JComponent[] s)
    {
        TableContainer p = new TableContainer();
        // The arrays are read in parallel, so c and s must be at least as long as labels; s itself
        // must not be null, though its entries may be.
        for(int i=0; i<labels.length; i++)
            add(p, labels[i], c[i], s[i]);
        return p;
    }

    /**
     * Convienience method to create a <code>TL</code> with the proper spacing and size applied.
     * 
     * @param c  not used
     * @return a layout already with the correct spacing and size.
     */
    public static TableLayout createLayout(JComponent c)
    {
        // The argument is ignored; every call returns a fresh TL.
        return new TL();
    }

    /**
     * convienience TableLayout that has repeatable columns and rows
     */
    private static class TL extends TableLayout
    {
        public TL()
        {
            // Starts with no rows; addRow builds them.
            super(new double[][] { { 0, .4, SPACING, .4, SPACING, TableLayout.PREFERRED, 0 }, { } });
        }

        public void addRow()
        {
            if(getNumRow() == 0)
            {
                // The first call adds the zero-height bottom row that all later rows are inserted
                // above.
                insertRow(0, 0);
            }
            else
            {
                // A later call first inserts a SPACING gap above the bottom row, then the content
                // row below it.
                insertRow(getNumRow() - 1, SPACING);
            }
            insertRow(getNumRow() - 1, TableLayout.PREFERRED);
        }
    }

    /**
     * Panel laid out with a <code>TL</code>, to which rows can be added with
     * {@link Utilities#add(TableContainer, JLabel, JComponent, JComponent)}.
     */
    public static class TableContainer extends JPanel
    {
        /**
         * Private so instances only come from createContainer, which keeps the layout a TL.
         */
        private TableContainer()
        {
            super(new TL());
        }
    }
}
