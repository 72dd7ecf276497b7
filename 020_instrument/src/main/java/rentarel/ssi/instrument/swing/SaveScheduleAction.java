/*
 * Writes the editor's current schedule, through the ScanXmlEncoder, to a file chosen in a save
 * dialog. It remembers the last browsed directory for each instance, appends .sch when the
 * schedule filter is active and the name lacks it, and reports write failures both to Status and
 * in a dialog.
 */
package rentarel.ssi.instrument.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.corex.singlextal.ScanXmlEncoder;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;

public class SaveScheduleAction extends AbstractAction
{
    private static final URL url = JScheduleEditorView.class.getResource("/images/FileSave16.gif");

    private final JScheduleEditor   editor;
    private final ScanXmlEncoder    serializer;
    private File                    dir        = WorkingDirectoryModule.getInstance().getWorkingDirectory();

    public SaveScheduleAction(JScheduleEditor editor, ScanXmlEncoder serializer)
    {
        super("Save...", new ImageIcon(url));
        this.editor = editor;
        this.serializer = serializer;

        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        putValue(SHORT_DESCRIPTION, "Save the schedule to a file");

        // Registers this action with the editor's warning support.
        editor.getWarningSupport().addAction(this);
    }

    public void actionPerformed(ActionEvent evt)
    {
        // The schedule is fetched at click time, so the save reflects the editor's latest state.
        save(editor.getSchedule());
    }

    private void save(Schedule schedule)
    {
        JFileChooser fc = new JFileChooser();
        FileFilter ff = new FileFilter("sch");
        ff.setDescription("collection schedules");
        fc.setFileFilter(ff);
        fc.setCurrentDirectory(dir);
        Component parent = SwingUtilities.getRoot(editor);
        int retVal = fc.showSaveDialog(parent);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // We save the current directory so that we can start there the
            // next
            // time the file chooser is used.
            dir = fc.getCurrentDirectory();
            // Applies only under the schedule filter: "run1" becomes "run1.sch" and "run1.sch" is
            // kept; endsWith is case-sensitive.
            if (fc.getFileFilter() == ff && !file.getName().endsWith(".sch")) {
                file = new File(file.getAbsolutePath() + ".sch");
            }
            ScanXmlEncoder serializer = this.serializer;
            try {
                serializer.toXml(schedule, file);
            } catch (IOException ex) {
                // The message goes to Status tagged "Error" and is also shown in a modal error
                // dialog.
                Status.dispatchMessage(ex.getMessage(), "Error");
                JOptionPane.showMessageDialog(parent, "Error saving schedule: "
                        + ex.getMessage(), "Saving schedule",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
