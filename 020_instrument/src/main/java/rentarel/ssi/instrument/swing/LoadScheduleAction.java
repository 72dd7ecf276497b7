/*
 * Asks for a file and turns it into a Schedule for the editor. A file chosen under the schedule
 * filter is decoded as XML by the ScanXmlDecoder; any other file is read as a header, and
 * ScanCodec turns it into one scan from the ScanFactory, wrapped in a one-scan schedule. Read and
 * format errors are shown in dialogs, and the last browsed directory is remembered for this action
 * instance.
 */
package rentarel.ssi.instrument.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanXmlDecoder;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;

public class LoadScheduleAction extends AbstractAction
{
    /**
     * The icon is looked up through JScheduleEditorView's class, using an absolute resource path.
     */
    private static final URL               url        =
            JScheduleEditorView.class.getResource("/images/FileOpen16.gif");

    private final JScheduleEditor   editor;
    private final ScanFactory       factory;
    private final ScanXmlDecoder    xmlDecoder;
    /**
     * Start directory for the chooser, one per instance; it begins at the working directory and
     * then follows the user's last browse.
     */
    private File                    dir        = WorkingDirectoryModule.getInstance().getWorkingDirectory();

    public LoadScheduleAction(JScheduleEditor editor, ScanFactory factory, ScanXmlDecoder xmlDecoder)
    {
        super("Load...", new ImageIcon(url));
        this.editor = editor;
        this.factory = factory;
        this.xmlDecoder = xmlDecoder;

        // The L key is the mnemonic for buttons and menu items built from this action.
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
        putValue(SHORT_DESCRIPTION, "Load a schedule from a file");
    }

    public void actionPerformed(ActionEvent evt)
    {
        // A null result leaves the editor's current schedule untouched.
        Schedule schedule = loadSchedule();
        if (schedule != null) {
            editor.setSchedule(schedule);
        }
    }

    private Schedule loadSchedule()
    {
        JFileChooser fc = new JFileChooser();
        // Each setFileFilter call replaces the selected filter, so the schedule filter, set last,
        // is the one selected when the dialog opens.
        FileFilter hff = new FileFilter("head");
        hff.setDescription("header files");
        fc.setFileFilter(hff);
        FileFilter imgff = new FileFilter(new String[]{ "img", "osc" });
        imgff.setDescription("images");
        fc.setFileFilter(imgff);
        FileFilter schff = new FileFilter("sch");
        schff.setDescription("collection schedules");
        fc.setFileFilter(schff);
        fc.setCurrentDirectory(dir);
        Component parent = SwingUtilities.getRoot(editor);
        int retVal = fc.showOpenDialog(parent);
        Schedule schedule = null;
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // We save the current directory so that we can start there the
            // next
            // time the file chooser is used.
            dir = fc.getCurrentDirectory();
            // The format is chosen by the filter selected at approval, compared by reference, not
            // by the file's extension; a .sch file picked under any other filter is read as a
            // header.
            if ((FileFilter) fc.getFileFilter() == schff) {
                // try-with-resources closes the stream whether decoding succeeds or throws.
                try (FileInputStream in = new FileInputStream(file)) {
                    schedule = xmlDecoder.createScheduleFromXML(in);
                } catch (FileNotFoundException ex) {
                    // The open dialog accepts typed names, so the file may not exist.
                    JOptionPane.showMessageDialog(parent, "Unable to read "
                            + file.getAbsolutePath() + ":\n" + ex.getMessage(),
                            "File Error", JOptionPane.ERROR_MESSAGE);
                } catch (SAXException ex) {
                    JOptionPane.showMessageDialog(parent, file.getAbsolutePath()
                            + " does not contain a valid schedule definition:\n"
                            + ex.getMessage(), "Invalid XML Schedule",
                            JOptionPane.ERROR_MESSAGE);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(parent, "Unable to read "
                            + file.getAbsolutePath() + ":\n" + ex.getMessage(),
                            "File Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                try {
                    // The header receives the chosen file through updateFilenameInfo before
                    // ScanCodec.create turns it into the values set on a fresh scan from the
                    // factory.
                    DtHeader hdr = DtHeader.readHeader(file);
                    hdr.updateFilenameInfo(file);

                    Scan scan = factory.createScan();
                    scan.setAll(ScanCodec.create(hdr));

                    // A header always yields a schedule holding exactly one scan.
                    schedule = new Schedule();
                    schedule.add(scan);
                } catch (IOException ex) {
                    // I/O failures and header-format failures show the same File Error dialog.
                    JOptionPane.showMessageDialog(parent, "Unable to read "
                            + file.getAbsolutePath() + ":\n" + ex.getMessage(),
                            "File Error", JOptionPane.ERROR_MESSAGE);
                } catch (DtFormatException ex) {
                    JOptionPane.showMessageDialog(parent, "Unable to read "
                            + file.getAbsolutePath() + ":\n" + ex.getMessage(),
                            "File Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        // Null when the dialog is cancelled.
        return (schedule);
    }

}
