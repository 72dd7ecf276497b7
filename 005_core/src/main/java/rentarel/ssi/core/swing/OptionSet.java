/*
 * A named option group that can save, restore and supply a component.
 */
package rentarel.ssi.core.swing;

import javax.swing.JComponent;

public interface OptionSet {
    public String getName();
    public void save() throws Exception;
    public void restore();
    public JComponent getComponent();
}
