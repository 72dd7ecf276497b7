package rentarel.ssi.explorer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JMultiViewPanel;

/**
 * JPropertiesDialog is the dialog for viewing properties of a {@link DataNode}.
 */
public class JPropertiesDialog extends JDialog implements ActionListener {
    private final JButton okButton = new JButton("Done");

    private final JMultiViewPanel multiViewPanel;

    private final JDetailsPropertyPage propertyPage = new JDetailsPropertyPage();

    public JPropertiesDialog(Container container, DataNode node) {
        // Use the container/invoker's frame
        super(JOptionPane.getFrameForComponent(container), "Properties", false);
        // The dialog is non-modal and owned by the container's frame, so the explorer stays usable
        // while it is open.
        okButton.addActionListener(this);

        // Create the multi-view panel holding the property page
        multiViewPanel = new JMultiViewPanel(1);
        multiViewPanel.add(propertyPage);
        // The page is filled before the dialog is shown.
        propertyPage.setDataNode(node);

        // Right-aligned button panel with the Done button
        JPanel okPanel = new JPanel(new GridLayout(1, 0, 5, 5));
        // One row with any number of columns gives each button the same width. Placed EAST, the
        // group sits at the right.
        okPanel.add(okButton);
        JPanel borderPanel = new JPanel(new BorderLayout(0, 0));
        borderPanel.add(okPanel, BorderLayout.EAST);

        // Arrange everything on the dialog's contentPane
        JPanel contentPane = new JPanel(new BorderLayout(5, 5));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contentPane.add(multiViewPanel);
        contentPane.add(borderPanel, BorderLayout.SOUTH);
        setContentPane(contentPane);
        setSize(300, 300);
        // The size is set first so centering over the container uses the final size.
        setLocationRelativeTo(container);
    }

    public void actionPerformed(ActionEvent evt) {
        // Done only hides the dialog; it is not disposed here.
        setVisible(false);
    }
}
