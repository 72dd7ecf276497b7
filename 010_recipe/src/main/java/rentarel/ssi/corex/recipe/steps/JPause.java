/*
 * Customizer for Pause that only shows a fixed explanatory label. setObject ignores its argument
 * because there is nothing to edit.
 */
package rentarel.ssi.corex.recipe.steps;

import java.beans.Customizer;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class JPause extends JPanel implements Customizer {
    public JPause() {
        add(new JLabel(
            "This will show a dialog that must be dismissed before continuing"));
    }

    public void setObject(Object o) {}
}
