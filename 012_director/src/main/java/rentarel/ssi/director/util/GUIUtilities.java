package rentarel.ssi.director.util;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Swing helpers.
 */
public class GUIUtilities
{
    private GUIUtilities() { }

    /**
     * Enables or disables a panel and every component in it, descending into nested panels.
     */
    public static void setJPanelEnabled(JPanel panel, boolean enabled)
    {
        panel.setEnabled(enabled);
        Component[] components = panel.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            if (components[i] instanceof JPanel)
                setJPanelEnabled((JPanel) components[i], enabled);
            else
                components[i].setEnabled(enabled);
        }
    }
}
