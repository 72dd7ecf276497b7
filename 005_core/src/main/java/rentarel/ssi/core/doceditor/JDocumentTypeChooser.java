/*
 * Modal dialog that lists the registered document providers so the user can pick one for a new
 * document. Each list row is a JLabel that carries its provider in the "spi" client property. OK
 * or a double-click reads that provider back into type and disposes the dialog, while Cancel sets
 * type to null. Because the dialog is modal, setVisible(true) blocks until disposal, after which
 * the caller reads getDocumentType.
 */
package rentarel.ssi.core.doceditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a component that allows the user to graphically choose from a list of
 * available document types. It returns the selected type, or null for a cancel.
 */
public class JDocumentTypeChooser extends JDialog {

    public JDocumentTypeChooser(Frame parent, DocumentSpi[] spis) {
        // Modal, so that the setVisible call in JDocumentView.chooseType does not return until OK,
        // Cancel or a double-click disposes the dialog.
        super(parent, "Document Type", true); // modal
        JLabel[] items = new JLabel[spis.length];
        for (int i = 0; i < items.length; ++i) {
            // The row text is the provider's toString, so TextDocumentSpi shows as "Text
            // Document".
            items[i] = new JLabel(spis[i].toString(), spis[i].getIcon(),
                    SwingConstants.LEADING);

            // Stores the provider on its own label so getSelectedSpi can map the selected row back
            // to it.
            items[i].putClientProperty("spi", spis[i]);
        }

        JList list = new JList(items);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new MyCellRenderer());
        // Preselects the first provider so OK works without a click; the selection listener is
        // added after this line, so it does not see this change.
        list.setSelectedIndex(0);

        // listen to list selection
        list.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent evt) {
                        // OK is enabled only while exactly one row is selected; single selection
                        // mode allows at most one, so this disables OK only when the selection is
                        // cleared.
                        ok.setEnabled(list.getSelectedIndices().length == 1);
                    }
                });

        // listen to list double-clicks
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // A double-click is treated as OK, but only when a row is selected.
                if (evt.getClickCount() == 2
                        && list.getSelectedIndices().length == 1) {
                    type = getSelectedSpi(list);

                    // close the dialog
                    dispose();
                }
            }
        });

        // make the ok and cancel buttons
        ok = new JButton("OK");
        ok.addActionListener((new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                type = getSelectedSpi(list);
                // close the dialog
                dispose();
            }
        }));

        // make the cancel button
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener((new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The explicit null lets getDocumentType report a cancel; closing the window
                // instead also leaves type at its initial null.
                type = null;

                // close the dialog
                dispose();
            }
        }));

        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottomPanel.add(ok);
        bottomPanel.add(cancel);

        JPanel fileTypeBox = new JPanel(new BorderLayout());
        fileTypeBox.add(new JLabel("Document Type:"), BorderLayout.NORTH);
        fileTypeBox.add(new JScrollPane(list));
        fileTypeBox.add(bottomPanel, BorderLayout.SOUTH);

        // show the pane
        this.setContentPane(fileTypeBox);
        this.pack();
        this.setLocationRelativeTo(parent);

    }

    private DocumentSpi getSelectedSpi(JList list) {
        JLabel item = (JLabel) list.getSelectedValue();
        return (DocumentSpi) item.getClientProperty("spi");

    }

    /**
     * Returns the type of document currently selected.
     * 
     * @return DocumentSpi that was selected
     */
    public DocumentSpi getDocumentType() {
        return type;
    }

    /**
     * Renders each row by reusing the JLabel itself, only recoloring it for selection and copying
     * the list's font and enabled state.
     */
    private static class MyCellRenderer implements ListCellRenderer {
        public MyCellRenderer() {

        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            JLabel item = (JLabel) value;

            if (isSelected) {
                item.setBackground(list.getSelectionBackground());
                item.setForeground(list.getSelectionForeground());
            }
            else {
                item.setBackground(list.getBackground());
                item.setForeground(list.getForeground());
            }

            item.setEnabled(list.isEnabled());
            item.setFont(list.getFont());
            // A JLabel paints its background only when opaque, and labels are transparent by
            // default.
            item.setOpaque(true);

            return item;
        }
    }

    private DocumentSpi type = null;
    private final JButton ok;

    
}
