/*
 * Builds the editor panel for the add step: two property editors, for arg1 and arg2, each shown
 * beside its label in a two-row grid. setObject hands the same step object to both editors, and
 * each is bound by name to its own property.
 */
package rentarel.ssi.corex.recipe.example;

import java.awt.Component;
import java.beans.Customizer;
import java.beans.PropertyEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

public class JAdd extends JPanel implements Customizer {

    private final PropertyEditor arg1 = StepPropertyEditorFactory.createComponent("arg1");
    private final PropertyEditor arg2 = StepPropertyEditorFactory.createComponent("arg2");

    private final JLabel label1 = new JLabel("arg1:");
    private final JLabel label2 = new JLabel("arg2:");
    /**
     * These two initializers call arg1 and arg2, so they must stay below them, because fields
     * initialize in declaration order.
     */
    private final Component comp1 = arg1.getCustomEditor();
    private final Component comp2 = arg2.getCustomEditor();

    public JAdd() {
        setLayout(new TableLayout(new double[][]{
                {0, TableLayout.PREFERRED, 4, TableLayout.FILL, 0},
                {0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 0},
        }));
        add(label1, "1 1 l c");
        add(comp1, "3 1 f c");
        add(label2, "1 3 l c");
        add(comp2, "3 3 f c");
    }

    public void setObject(Object o) {
        arg1.setValue(o);
        arg2.setValue(o);
    }
}
