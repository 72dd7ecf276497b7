/*
 * Adds an info-panel tab that lists the d*TREK header of the current image in a table, with Edit
 * and Revert buttons. Edit opens a non-modal editor dialog on the header. Revert reads the header
 * again from the image file and stores it in the image metadata. Both paths call
 * helper.fireStateChanged after a change. imageChanged rebuilds the table model, or empties it
 * when there is no header.
 */
package rentarel.ssi.image.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.imageio.metadata.IIOMetadata;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.dtheaderedit.DtHeaderEditor;
import rentarel.ssi.image.ImageViewerModule;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.header.DtHeaderTableModel;

@SuppressWarnings("serial")
public class DtHeaderTab extends AbstractImageTool
{
    /**
     * Resolved once when the class loads; the icon itself is created on each load.
     */
    private static final URL headerURL = DtHeaderTab.class
            .getResource("/rentarel/ssi/image/images/Header.gif");

    private final JPanel panel;
    private final JTable table = new JTable();

    public DtHeaderTab()
    {
        JButton editButton = new JButton("Edit...");
        editButton.setToolTipText("Edit the current header");
        editButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                edit();
            }
        });
        JButton revertButton = new JButton("Revert");
        revertButton.setToolTipText("Revert to the image's header");
        // A missing file (FileNotFoundException is an IOException) and a malformed header both
        // produce the same error dialog, differing only in the exception message.
        revertButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    revert();
                }
                catch (IOException ex)
                {
                    JOptionPane.showMessageDialog(table.getRootPane(),
                            "Failed to read in the image header: "
                                    + ex.getMessage(), "Image read failure",
                            JOptionPane.ERROR_MESSAGE);
                }
                catch (DtFormatException ex)
                {
                    JOptionPane.showMessageDialog(table.getRootPane(),
                            "Failed to read in the image header: "
                                    + ex.getMessage(), "Image read failure",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel p = new JPanel();
        p.add(editButton);
        p.add(revertButton);

        panel = new JPanel(new BorderLayout());
        panel.add(p, BorderLayout.NORTH);
        panel.add(new JScrollPane(table));
    }

    /**
     * The dialog's owner is the window at the root of this tab. Any root that is not a Frame is
     * cast to Dialog, so the tab must sit inside a Frame or a Dialog when Edit is pressed. Each
     * click creates a new dialog.
     */
    private void edit()
    {
        Component c = SwingUtilities.getRoot(panel);
        JSmartDialog dialog = null;
        if (c instanceof Frame)
        {
            dialog = new JEditDialog((Frame)c, "DtHeaderEditor",
                    ImageViewerModule.getPrefs());
        }

        else
        {
            dialog = new JEditDialog((Dialog)c, "DtHeaderEditor",
                    ImageViewerModule.getPrefs());
        }
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * A named dialog that also takes the viewer module's preferences node, built around an editor
     * for the current header.
     */
    private class JEditDialog extends JSmartDialog {

        public JEditDialog(Dialog owner, String name, Preferences node)
                throws HeadlessException
        {
            super(owner, name, node);
            init();
        }

        public JEditDialog(Frame owner, String name, Preferences node)
                throws HeadlessException
        {
            super(owner, name, node);
            init();
        }
        
        /**
         * Non-modal, so edit returns at once and the viewer stays usable while the dialog is open.
         * Apply leaves the dialog open. OK and window closing both hide and dispose it, and every
         * path fires a state change only when the editor reports a modification.
         */
        private final void init()
        {
            setTitle("Edit Header");
            setModal(false);
            final DtHeaderEditor editor = new DtHeaderEditor(getDtHeader());
            // Closing through the title bar does nothing by itself, so the windowClosing handler
            // below decides what happens.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            JButton button = new JButton("Apply");
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (editor.isModified())
                        helper.fireStateChanged();
                }
            });
            editor.addButton(button);
            button = new JButton("OK");
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setVisible(false);
                    dispose();
                    if (editor.isModified())
                        helper.fireStateChanged();
                }
            });
            editor.addButton(button);
            addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    setVisible(false);
                    dispose();
                    if (editor.isModified())
                        helper.fireStateChanged();
                }
            });
            getContentPane().add(editor);
        }

    }

    /**
     * The header is read from the file named by helper and stored only when the metadata is
     * SsiMetadata. With any other metadata type, nothing is replaced and no state change is fired.
     */
    private void revert() throws FileNotFoundException, IOException,
            DtFormatException
    {
        String filename = helper.getFilename();
        DtHeader h = DtHeader.readHeader(new File(filename));
        h.updateFilenameInfo(filename);
        IIOMetadata m = helper.getIIOImage().getMetadata();
        if (m instanceof SsiMetadata)
        {
            SsiMetadata sm = (SsiMetadata)m;
            sm.setDtHeader(h);
            helper.fireStateChanged();
        }
    }

    @Override
	protected void imageChanged()
    {
        super.imageChanged();
        DtHeader h = getDtHeader();
        if (h != null)
        {
            DtHeaderTableModel model = new DtHeaderTableModel(h);
            table.setModel(model);
        }
        else
        {
            DefaultTableModel model = new DefaultTableModel();
            table.setModel(model);
        }
    }

    @Override
	public ToolType getType()
    {
        return ToolType.MODELESS;
    }

    @Override
	public void load(ImageToolHelper helper)
    {
        super.load(helper);
        ImageIcon icon = new ImageIcon(headerURL);
        helper.addTabToInfoPanel(panel, "d*TREK header", icon);
    }

    @Override
	public void unload(ImageToolHelper helper)
    {
        super.unload(helper);
        helper.removeTabFromInfoPanel(panel);
    }
}
