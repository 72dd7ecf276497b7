/*
 * Checks the space group table and three Swing editors of a Crystal. The editors are searched with
 * find, a depth-first walk of the component tree, and textField picks the name or number field
 * that the chosen filter mode uses. Typing into a field must update the crystal at once, without
 * any window or event loop.
 */
package rentarel.ssi.corex.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.JIntegerField;

public class CrystalTest {

    @Test
    public void spaceGroupsAreNumberedAndRegisteredWithSystemAndLaue() {
        SpaceGroup[] all = SpaceGroup.getAll();
        assertEquals(230, all.length);
        // getAll must return a new array on each call, so changes made by a caller cannot reach
        // the shared table.
        assertNotSame(all, SpaceGroup.getAll());
        for (int i = 0; i < all.length; i++) {
            assertEquals(i + 1, all[i].getNumber());
            assertSame(all[i], SpaceGroup.valueOf(i + 1));
            assertEquals(-1, all[i].getName().indexOf(' '));
            // Every group was registered with a system, so no system the groups point to has an
            // empty list.
            assertTrue(all[i].getSystem().getSpacegroups().length > 0);
        }
        assertNull(SpaceGroup.valueOf(0));
        assertNull(SpaceGroup.valueOf(231));
        assertEquals("P21/c", SpaceGroup.valueOf(14).toString());
        assertEquals("Fm-3m", SpaceGroup.valueOf(225).getName());
        assertSame(CrystalSystem.MONOCLINIC, SpaceGroup.valueOf(14).getSystem());
        // Group 149 belongs to one trigonal Laue group and 150, the next number, is the first in
        // the other, which shows the boundary between them.
        assertSame(Laue.L_3bar1M, SpaceGroup.valueOf(149).getLaue());
        assertEquals(13, CrystalSystem.MONOCLINIC.getSpacegroups().length);
        assertEquals(36, CrystalSystem.CUBIC.getSpacegroups().length);
        SpaceGroup[] laue = Laue.L_3barM1.getSpacegroups();
        assertSame(SpaceGroup.valueOf(150), laue[0]);
        int total = 0;
        Laue[] l = Laue.getAll();
        for (int i = 0; i < l.length; i++) total += l[i].getSpacegroups().length;
        // Summing every Laue group's list gives 230, so each group is registered exactly once.
        assertEquals(230, total);
    }

    @Test
    public void spaceGroupChooserFiltersByNameAndNumber() {
        Crystal crystal = new Crystal();
        JSpaceGroup chooser = new JSpaceGroup(crystal);
        // The first combo box is the filter that chooses between Name, Number and System.
        JComboBox filter = (JComboBox) find(chooser, JComboBox.class).get(0);

        filter.setSelectedItem("Name");
        JTextField name = textField(chooser, false);
        name.setText("P21/c");
        // Typing a full name selects the group at once; P21/c is number 14.
        assertEquals(14, crystal.getSpaceGroup().getNumber());

        filter.setSelectedItem("Number");
        JTextField number = textField(chooser, true);
        // In Number mode the integer field is used, and 19 is P212121.
        number.setText("19");
        assertEquals("P212121", crystal.getSpaceGroup().getName());

        filter.setSelectedItem("System");
        // A second combo box is found only after System mode is chosen, which suggests it exists
        // from the start and lies second in tree order.
        JComboBox system = (JComboBox) find(chooser, JComboBox.class).get(1);
        system.setSelectedItem(CrystalSystem.CUBIC);
        JList list = (JList) find(chooser, JList.class).get(0);
        assertEquals(36, list.getModel().getSize());
        // List entries show the number, two spaces, then the name, and start at 195, the first
        // cubic group.
        assertEquals("195  P23", list.getModel().getElementAt(0));
    }

    @Test
    public void spaceGroupChooserReportsUnmatchedName() {
        JSpaceGroup chooser = new JSpaceGroup(new Crystal());
        ((JComboBox) find(chooser, JComboBox.class).get(0)).setSelectedItem("Name");
        textField(chooser, false).setText("Xyz");
        // A name matching no group is reported through the chooser's warning support as an error.
        assertTrue(chooser.getWarningSupport().hasErrors());
    }

    @Test
    public void unitCellEditorWritesPositiveLengthsOnly() {
        Crystal crystal = new Crystal();
        JUnitCell editor = new JUnitCell(crystal);
        // The double fields are taken in tree order; the test treats index 0 as a, 1 as b and 4 as
        // the angle beta.
        List fields = find(editor, JDoubleField.class);
        ((JDoubleField) fields.get(0)).setText("10.5");
        assertEquals(10.5, crystal.getUnitCell().getA(), 0);
        ((JDoubleField) fields.get(1)).setText("-2");
        // A negative length is not written to the cell, so b stays at 0.
        assertEquals(0, crystal.getUnitCell().getB(), 0);
        crystal.setUnitCell(new UnitCell(new double[] {5, 6, 7, 90, 100, 90}));
        // Setting a whole new cell updates the fields, and beta of 100 is shown as 100.0.
        assertEquals("100.0", ((JDoubleField) fields.get(4)).getText());
    }

    private static JTextField textField(Container c, boolean integer) {
        List l = find(c, JTextField.class);
        for (int i = 0; i < l.size(); i++) {
            JTextField f = (JTextField) l.get(i);
            // Keeps a field whose integer type matches the request and whose parent sits directly
            // in c, so the field's holder is a direct child of the chooser.
            if ((f instanceof JIntegerField) == integer && f.isShowing() == false && f.getParent() != null
                    && f.getParent().getParent() == c) return f;
        }
        throw new AssertionError("no field");
    }

    /**
     * Searches depth first in component order, putting a container before its children, so list
     * indexes follow the order the components were added.
     */
    private static List find(Container c, Class type) {
        List found = new ArrayList();
        Component[] comps = c.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (type.isInstance(comps[i])) found.add(comps[i]);
            if (comps[i] instanceof Container) found.addAll(find((Container) comps[i], type));
        }
        return found;
    }
}
