/*
 * Builds the editor panel for the wait step: one property editor bound to the time property, shown
 * beside its label in a single grid row.
 */
package rentarel.ssi.corex.recipe.example;

import java.awt.Component;
import java.beans.Customizer;
import java.beans.PropertyEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

public class JWait extends JPanel implements Customizer {

    private final PropertyEditor time = StepPropertyEditorFactory.createComponent("time");
    private final JLabel label1 = new JLabel("Time to wait:");
    /**
     * Must stay below time, because initializers run in declaration order.
     */
    private final Component comp1 = time.getCustomEditor();

    public JWait() {
        setLayout(new TableLayout(new double[][]{
            {0, TableLayout.PREFERRED, 4, TableLayout.FILL, 0},
            {0, TableLayout.PREFERRED, 0},
        }));
        add(label1, "1 1 l c");
        add(comp1, "3 1 f c");
    }

    /**
     * Passes the whole step, not its time value, to the editor, which was created for the time
     * property by name.
     */
    public void setObject(Object o) {
        time.setValue(o);
    }
}
