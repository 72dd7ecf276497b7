/*
 * Tests that a header edited in DtHeaderEditor is written into a second image. Each test builds
 * two small images in a temporary folder and opens the editor on the first. It changes COMMENT in
 * the editor's table and starts a save on the Swing thread. The test thread then finds the file
 * chooser that the save shows, picks the second image in it, and waits until the save has
 * finished. The first test checks the merged header and that the pixel bytes are untouched; the
 * second checks that saving only the selected rows leaves the editor modified.
 */
package rentarel.ssi.dtheaderedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Edit header…: a value edited in the table is saved into another image, whose other keys and
 * pixel data stay.
 */
public class DtHeaderEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Eight bytes, which is exactly the 2 x 2 unsigned_short image that the header declares. They
     * are always the last bytes of the file.
     */
    private static final byte[] PIXELS = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Writes an ASCII header padded with spaces to the 512 bytes that HEADER_BYTES declares,
     * followed by PIXELS. A comment long enough to push the header past 512 gets no padding, and
     * the header then no longer matches HEADER_BYTES.
     */
    private File image(String name, String comment) throws Exception {
        StringBuilder h = new StringBuilder("{\nHEADER_BYTES=  512;\nDIM=2;\nSIZE1=2;\nSIZE2=2;\n"
                + "BYTE_ORDER=little_endian;\nTYPE=unsigned_short;\nCOMMENT=" + comment + ";\n}\n");
        while (h.length() < 512) {
            h.append(' ');
        }
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(h.toString().getBytes("US-ASCII"));
        out.write(PIXELS);
        out.close();
        return f;
    }

    /**
     * Depth-first search that returns the first component, c included, that is an instance of
     * type, or null if there is none. Components that are not Containers have no children to
     * search.
     */
    private static Component find(Component c, Class type) {
        if (type.isInstance(c)) {
            return c;
        }
        Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < children.length; i++) {
            Component found = find(children[i], type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void saveMergesTheEditedHeaderIntoTheTargetKeepingItsData() throws Exception {
        PrefProfile.setApplicationName("DtHeaderEditorTest");
        final DtHeaderEditor editor = new DtHeaderEditor(image("a_0001.img", "old"));
        final File target = image("b_0001.img", "other");
        editCommentAndSave(editor, new Runnable() {
            public void run() {
                editor.writeAll();
            }
        }, target);
        DtHeader saved = DtHeader.readHeader(target);
        assertEquals("edited", saved.get("COMMENT"));
        assertEquals("2", saved.get("SIZE1"));
        // The pixel data sits at the end of the file, so the last PIXELS.length bytes must still
        // equal PIXELS after the header is rewritten.
        byte[] bytes = Files.readAllBytes(target.toPath());
        assertArrayEquals(PIXELS, Arrays.copyOfRange(bytes, bytes.length - PIXELS.length, bytes.length));
    }

    @Test
    public void saveSelectedKeepsTheOtherEditsUnsaved() throws Exception {
        PrefProfile.setApplicationName("DtHeaderEditorTest");
        final DtHeaderEditor editor = new DtHeaderEditor(image("a_0001.img", "old"));
        final File target = image("b_0001.img", "other");
        // Only row 0 is selected before writeSelected runs, so the edited COMMENT row is expected
        // to stay unsaved.
        final JTable table = (JTable) find(editor, JTable.class);
        editCommentAndSave(editor, new Runnable() {
            public void run() {
                table.setRowSelectionInterval(0, 0);
                editor.writeSelected();
            }
        }, target);
        assertTrue(editor.isModified());
    }

    /**
     * Edits COMMENT in the editor's table, then runs save, whose chooser the user answers with
     * target.
     */
    private static void editCommentAndSave(DtHeaderEditor editor, final Runnable save, File target)
            throws Exception {
        final JTable table = (JTable) find(editor, JTable.class);
        // The edits run on the event thread. The save is only queued with invokeLater: if it ran
        // inside this invokeAndWait, the test thread would block on the chooser it is about to
        // answer.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (int row = 0; row < table.getRowCount(); row++) {
                    if ("COMMENT".equals(table.getValueAt(row, 0))) {
                        table.setValueAt("edited", row, 1);
                    }
                }
                // Save... opens a chooser; the user picks the target image.
                SwingUtilities.invokeLater(save);
            }
        });
        // Blocks the test thread until the save has opened its chooser.
        final JFileChooser shown = chooser();
        final File[] picked = {target};
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The chooser is answered on the event thread, as Swing components require.
                shown.setSelectedFiles(picked);
                shown.approveSelection();
            }
        });
        // This empty task runs only after the save's event has finished writing once the chooser
        // closes, so the assertions read the written file.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds in all, for a showing window
     * that contains a JFileChooser. It returns null if none appears in that time.
     */
    private static JFileChooser chooser() throws Exception {
        JFileChooser chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j].isShowing()) {
                    chooser = (JFileChooser) find(windows[j], JFileChooser.class);
                }
            }
        }
        return chooser;
    }
}
