/*
 * Builds the editor panel for the print-filename step: one property editor bound to the file
 * property, placed beside a File label. The grid gives the label its preferred width, then a gap
 * of 4, and lets the editor fill the rest of the width.
 */
package rentarel.ssi.corex.recipe.example;

import java.awt.Component;
import java.beans.Customizer;
import java.beans.PropertyEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

public class JPrintFilename extends JPanel implements Customizer {

    private final PropertyEditor text = StepPropertyEditorFactory.createComponent("file");
    private final JLabel textLabel = new JLabel("File:");
    private final Component textComponent = text.getCustomEditor();

    public JPrintFilename() {
        setLayout(new TableLayout(new double[][]{
                {0, TableLayout.PREFERRED, 4, TableLayout.FILL, 0},
                {0, TableLayout.PREFERRED, 0},
        }));
        add(textLabel, "1 1 l c");
        add(textComponent, "3 1 f c");
    }

    public void setObject(Object o) {
        text.setValue(o);
    }
}
