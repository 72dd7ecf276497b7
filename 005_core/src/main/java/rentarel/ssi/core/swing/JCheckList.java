package rentarel.ssi.core.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * This class serves as a wrapper for combining the functionality of checkboxes with a list.
 * A JCheckList shows a list of values with an adjacent checkbox for each value.
 * The checkboxes are placed to line up with the cells of the list,
 * as long as the cell sizes in the list remain the same.
 * The normal functionality of lists will be left intact.  Ie you can still select single
 * elements or ranges of elements with the mouse (with the left mouse button).
 * However, now you may also check the element by clicking on it's corresponding checkbox.
 * Clicking on the checkbox of a selected element will in turn check all the currently selected values.
 *
 * A JCheckList object can be added to a JScrollPane and used like any other JComponent.
 *
 * <pre>
 *    <code>
 *	JList aList = new JList( values );
 *	JCheckList cl = new JCheckList( aList );
 *	JScrollPane scrollPane = new JScrollPane( cl );
 *    </code>
 * </pre>
 *
 * Call JList.setCellRenderer() on <code>aList</code> to change how the cells are rendered,
 * as long as the cells all have the same size.
 */
public class JCheckList extends JPanel implements Scrollable {
    /**
     * Shared by all instances and used only to measure a checkbox. It is never added to a panel.
     */
    private static final JCheckBox checkBox = new JCheckBox();
    private final JList list;
    private final JCheckPanel checkPanel;
    
    public static void main( String[] args ) {
        JList list = new JList( new Object[] {"1", "2", "3", "4", "5"} );
        JCheckList jcl = new JCheckList( list );
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.getContentPane().add( new JScrollPane( jcl ) );
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible( true );
    }
    
    /**
     * Constructs a new JCheckList with the elements in <code>list</code>.
     * All cell heights in list must be the same or results will not be as desired.
     *
     * @param   list A JList containing elements to be displayed in the JCheckList.
     */
    public JCheckList( JList list ) {
        this.list = list;
        
        int maxHeight = 0;
        int end = list.getModel().getSize();
        // Measures the tallest cell. With an empty model this stays 0, and the fixed height falls
        // back to the checkbox height.
        for ( int i = 0; i < end; i++ ) maxHeight = Math.max( maxHeight, list.getCellBounds( i, i ).height );
        
        // A fixed row height at least as tall as a checkbox keeps every row the same size, which
        // the hand-placed checkboxes rely on.
        list.setFixedCellHeight( Math.max( maxHeight, checkBox.getPreferredSize().height ) );
        setBackground( list.getBackground() );
        
        // Built after the fixed cell height is set, because its checkbox positions read
        // getCellBounds.
        checkPanel = new JCheckPanel();
        setLayout( new TableLayout( new double[][] { {0, TableLayout.PREFERRED, 4, TableLayout.FILL, 0},
                {0, TableLayout.PREFERRED, 0} } ) );
        add( checkPanel, "1 1 l t" );
        add( list, "3 1 f t" );
    }
    
    /**
     * Layouts out the checkboxes corresponding to the elements in <code>list</code>
     * to correspond to the cell locations in <code>list</code>.
     * Also sets the value element for the checkboxes.  If there are a lot of
     * elements, the value of this method should be measured.
     */
    private class JCheckPanel extends JPanel {
        
        public JCheckPanel() {
            // With no layout manager, each checkbox keeps the size and location set below.
            setLayout( null );
            
            int end = list.getModel().getSize();
            for ( int i = 0; i < end; i++ ) {
                JCheckBox checkBox = new JCheckBox();
                // Links each checkbox to its list value. setChecked matches by identity, not
                // equals.
                checkBox.putClientProperty( "listvalue", list.getModel().getElementAt( i ) );
                final int index = i;
                checkBox.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        // Clicking the checkbox of an unselected row toggles only that row.
                        // Clicking one on a selected row is copied to all selected rows.
                        if ( list.isSelectedIndex( index ) ) checked( e );
                    }
                } );
                
                // Checkboxes are added in index order, so getComponent(i) is the checkbox of row
                // i; checked() depends on this.
                add( checkBox );
                checkBox.setSize( checkBox.getPreferredSize() );
                int listY = list.getCellBounds( i, i ).y;
                int listHeight = list.getCellBounds( i, i ).height;
                int checkHeight = checkBox.getPreferredSize().height;
                // Centers the checkbox on its row. For example, cell y 40, height 24 and checkbox
                // 20 give 40 + 12 - 10 = 42.
                checkBox.setLocation( 0, listY + listHeight / 2 - checkHeight / 2 );
                checkBox.setBackground( list.getBackground() );
            }
            
            setBackground(list.getBackground());
        }
        
        /** Sets the checkboxes of all selected elements to the state of the clicked checkbox. */
        private void checked( ActionEvent e ) {
            JCheckBox check = (JCheckBox) e.getSource();
            int[] selected = list.getSelectedIndices();
            for ( int i = 0; i < selected.length; i++ )
                ((JCheckBox)getComponent( selected[i] )).setSelected( check.isSelected() );
        }
        
        /** Under normal usage this method will be called to set the starting checkbox value. */
        private void setChecked( Object listValue ) {
            Component[] comp = getComponents();
            for ( int i = 0; i < comp.length; i++ ) {
                JCheckBox checkBox = (JCheckBox) comp[i];
                // Every checkbox holding this same object is checked. Nothing is ever unchecked
                // here.
                if ( checkBox.getClientProperty("listvalue") == listValue ) checkBox.setSelected(true);
            }
        }
        
        /** Sets all checkboxes to the selected state. */
        private void setAllChecked() {
            Component[] comp = getComponents();
            for ( int i = 0; i < comp.length; i++ ) ((JCheckBox)comp[i]).setSelected(true);
        }
        
        /** Convenience method for obtaining a list of the checked values */
        private Object[] getCheckedValues() {
            Component[] comp = getComponents();
            List checked = new LinkedList();
            for ( int i = 0; i < comp.length; i++ ) {
                JCheckBox checkBox = (JCheckBox) comp[i];
                if (checkBox.isSelected()) checked.add( checkBox.getClientProperty("listvalue") );
            }
            return checked.toArray();
        }
        
        private int[] getCheckedIndices() {
            Component[] comp = getComponents();
            List checked = new LinkedList();
            for ( int i = 0; i < comp.length; i++ ) {
                JCheckBox checkBox = (JCheckBox) comp[i];
                if ( checkBox.isSelected() ) checked.add( new Integer( i ) );
            }
            int[] tmp = new int[checked.size()];
            int index = 0;
            Iterator itr = checked.iterator();
            while ( itr.hasNext() ) {
                tmp[index] = ((Integer) itr.next()).intValue();
                index++;
            }
            return tmp;
        }
        
        /**
         * Width comes from a plain checkbox and height from the list, so the column spans the
         * whole list.
         */
        public Dimension getPreferredSize() {
            Dimension d = checkBox.getPreferredSize();
            d.height = list.getPreferredSize().height;
            return d;
        }
        
        public Dimension getMinimumSize() {
            Dimension d = checkBox.getMinimumSize();
            d.height = list.getMinimumSize().height;
            return d;
        }
        
        public Dimension getMaximumSize() {
            Dimension d = checkBox.getMaximumSize();
            d.height = list.getMaximumSize().height;
            return d;
        }
    }
    
    /** Checks the checkbox of the element <code>value</code>. */
    public void setChecked( Object value ) {
        checkPanel.setChecked( value );
    }
    
    /** Convenience method for setting all checkboxes to the selected state. */
    public void setAllChecked() {
        checkPanel.setAllChecked();
    }
    
    public Object[] getCheckedValues() {
        return checkPanel.getCheckedValues();
    }

    public Dimension getPreferredScrollableViewportSize() {
        Dimension listdim = list.getPreferredScrollableViewportSize();
	// The viewport must fit the checkbox column next to the list.
	listdim.width += checkPanel.getPreferredSize().width;
        return listdim;
    }

    public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction ) {
        return list.getScrollableUnitIncrement( visibleRect, orientation, direction );
    }

    public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction ) {
        return list.getScrollableBlockIncrement( visibleRect, orientation, direction );
    }

    public boolean getScrollableTracksViewportWidth() {
        boolean listTracksViewportWidth = list.getScrollableTracksViewportWidth();
        // Stretches when the list does, or when the viewport is wider than this panel's preferred
        // width. A narrower viewport scrolls horizontally.
        if (listTracksViewportWidth == false) listTracksViewportWidth = (getParent() instanceof JViewport) ? ((JViewport) getParent()).getWidth() > getPreferredSize().width : false;
        return listTracksViewportWidth;
    }

    public boolean getScrollableTracksViewportHeight() { 
        return list.getScrollableTracksViewportHeight(); 
    }
}
