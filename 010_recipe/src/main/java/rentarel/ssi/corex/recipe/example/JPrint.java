/*
 * Builds the editor panel for the print step: one property editor for the message property, shown
 * beside a Text label in a single grid row. setObject casts the step to Print before handing it to
 * the editor, so passing any other type throws ClassCastException.
 */
package rentarel.ssi.corex.recipe.example;

import java.awt.Component;
import java.beans.Customizer;
import java.beans.PropertyEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

public class JPrint extends JPanel implements Customizer {
    private Print print;

    private final PropertyEditor text = StepPropertyEditorFactory.createComponent("message");
    private final JLabel textLabel = new JLabel("Text:");
    private final Component textComponent = text.getCustomEditor();

    public JPrint() {
        setLayout(new TableLayout(new double[][]{
            {0, TableLayout.PREFERRED, 4, TableLayout.FILL, 0},
            {0, TableLayout.PREFERRED, 0},
        }));
        add(textLabel, "1 1 l c");
        add(textComponent, "3 1 f c");
    }

    public void setObject(Object o) {
        this.print = (Print)o;
        text.setValue(o);
    }
}
