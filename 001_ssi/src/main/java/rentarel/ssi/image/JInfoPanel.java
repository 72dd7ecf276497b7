/*
 * Holds a multi-view panel whose first view, "Image info" with an info icon, is a vertical box
 * that other code fills through addToMain and removeFromMain; addTab and removeTab add and remove
 * further views.
 */
package rentarel.ssi.image;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JMultiViewPanel;
import rentarel.ssi.swing.JBoxPanel;

public class JInfoPanel extends JMultiViewPanel {
    private final static URL infoURL = JInfoPanel.class.getResource(
        "/rentarel/ssi/image/images/Info.gif");

    private final JPanel infoPanel = new JBoxPanel(BoxLayout.Y_AXIS);

    public JInfoPanel() {
        super(1);

        infoPanel.setName("Image info");
        add("Image info", new ImageIcon(infoURL), infoPanel);
    }

    /**
     * Reports the main info box's preferred size, so views added as tabs do not change it.
     */
    @Override
    public Dimension getPreferredSize() {
        return infoPanel.getPreferredSize();
    }

    public void addTab(Component view, String title) {
        addTab(view, title, (Icon)null);
    }

    /**
     * Revalidates and repaints so that a view added while the panel is shown appears at once.
     */
    public void addTab(Component view, String title, Icon icon) {
        add(title, icon, view);
        revalidate();
        repaint();
    }

    public void removeTab(Component view) {
        remove(view);
    }

    public void addToMain(Component component) {
        infoPanel.add(component);
        revalidate();
        repaint();
    }

    public void removeFromMain(Component component) {
        infoPanel.remove(component);
        revalidate();
        repaint();
    }
}
