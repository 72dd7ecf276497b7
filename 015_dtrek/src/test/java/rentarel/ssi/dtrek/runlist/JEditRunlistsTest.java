/*
 * Builds a JEditRunlists editor over two runlists and three steps, then finds its lists, runlist
 * combo and "<" button by walking the component tree depth-first. It drives them as a user would
 * and reads the runlist list's model back. find collects components in tree order, so the test
 * relies on the runlist list preceding the step list and the combo preceding the button.
 */
package rentarel.ssi.dtrek.runlist;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;

import org.junit.Test;

public class JEditRunlistsTest {

    /**
     * "<" appends the selected steps, in the step list's order, to the runlist chosen in the
     * combo, and the runlist keeps them when another runlist is chosen and then this one again.
     */
    @Test
    public void addButtonAppendsSelectedStepsToTheEditedRunlist() {
        RunStep collect = step("Collect");
        RunStep screen = step("Screen");
        RunStep solve = step("Solve");
        // Test1 starts with collect and Test2 with screen, so each runlist has a distinct first
        // state to compare against.
        Runlist[] runlists = {
                new Runlist("Test1", new RunStep[]{collect}), new Runlist("Test2", new RunStep[]{screen})
        };
        JEditRunlists edit = new JEditRunlists(runlists,
                new LinkedHashSet(Arrays.asList(new RunStep[]{collect, screen, solve})));
        List lists = new ArrayList();
        List others = new ArrayList();
        find(edit, lists, others);
        // The runlist's list comes first, then the step list.
        JList runlist = (JList) lists.get(0);
        JList steps = (JList) lists.get(1);
        JComboBox combo = (JComboBox) others.get(0);
        JButton add = (JButton) others.get(1);

        // Indices are given as solve then screen, yet the expected runlist ends screen, solve: the
        // append follows the step list's order, not the selection order.
        steps.setSelectedIndices(new int[]{2, 1});
        add.doClick();
        assertEquals(Arrays.asList(new Object[]{collect, screen, solve}), contents(runlist.getModel()));

        // Switching to Test2 and back checks that the appended steps were stored in Test1, not
        // only shown.
        combo.setSelectedIndex(1);
        assertEquals(Arrays.asList(new Object[]{screen}), contents(runlist.getModel()));
        combo.setSelectedIndex(0);
        assertEquals(Arrays.asList(new Object[]{collect, screen, solve}), contents(runlist.getModel()));
    }

    /**
     * Minimal step whose editor is an empty panel and whose run succeeds; only its identity is
     * compared.
     */
    private static RunStep step(String name) {
        return new AbstractRunStep(name) {
            public JComponent createEditor() {
                return new JPanel();
            }

            public boolean run() {
                return true;
            }
        };
    }

    /**
     * Combo boxes are collected without descending into them, so their internal button and popup
     * list never land in either list. Buttons other than "<" fall through to the Container branch
     * and are searched like panels.
     */
    private static void find(Container parent, List lists, List others) {
        Component[] children = parent.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JList) {
                lists.add(children[i]);
            } else if (children[i] instanceof JComboBox
                    || children[i] instanceof JButton && "<".equals(((JButton) children[i]).getText())) {
                others.add(children[i]);
            } else if (children[i] instanceof Container) {
                find((Container) children[i], lists, others);
            }
        }
    }

    /**
     * Copies the model into a list so it can be compared with Arrays.asList by element equality.
     */
    private static List contents(ListModel model) {
        List contents = new ArrayList();
        for (int i = 0; i < model.getSize(); i++) {
            contents.add(model.getElementAt(i));
        }
        return contents;
    }
}
