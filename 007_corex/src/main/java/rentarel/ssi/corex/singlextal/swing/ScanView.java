package rentarel.ssi.corex.singlextal.swing;

import javax.swing.JComponent;

import rentarel.ssi.corex.singlextal.ScanWorkspace;

/**
 * The context-sensitive view for the scan workspace.
 * 
 */
public interface ScanView
{
    /**
     * Set the model to use (may be null for a blank model).
     * 
     * @param model the scan workspace to show
     */
    void setModel(ScanWorkspace model);

    /**
     * Return the component on which the view is constructed.
     * 
     * @return the view's component
     */
    JComponent getComponent();
}
