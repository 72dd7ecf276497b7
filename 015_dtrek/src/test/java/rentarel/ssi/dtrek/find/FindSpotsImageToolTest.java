/*
 * Checks that the Find Spots tool of the single image display runs dtfind on the displayed image.
 * The test writes two images into a temporary directory, shows the second one, picks the
 * FindSpotsImageTool from the display's tools and fires its action on the event dispatch thread.
 * The run finishes after the action returns, so the test then polls until dtfind.ref exists and
 * dtfind.head is gone.
 */
package rentarel.ssi.dtrek.find;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import rentarel.ssi.dtrek.DtrekModule;
import rentarel.ssi.dtrek.TestImages;
import rentarel.ssi.image.SingleDisplay;
import rentarel.ssi.image.tools.ImageTool;

/**
 * The image viewer's Find Spots tool runs dtfind on the shown image, in the image's directory.
 */
public class FindSpotsImageToolTest {

    /**
     * Temporary image directory, set by the test and removed after it.
     */
    private File dir;

    @After
    public void delete() {
        // Deletes only the directory's direct files, which is all the test writes there.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    @Test
    public void findSpotsRunsDtfindOnTheShownImage() throws Exception {
        dir = File.createTempFile("dtrek-findspots", "");
        dir.delete();
        dir.mkdirs();
        TestImages.write(dir, "xtal_????.img", 1, 2);
        // Loading the module class registers its viewer tool.
        Class.forName(DtrekModule.class.getName());
        SingleDisplay display = new SingleDisplay();
        display.display(new File(dir, "xtal_0002.img"));
        // The image is shown, and its tools made, on the event dispatch thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            // An empty task. invokeAndWait returns only after the events queued before it have
            // run.
            public void run() {
            }
        });

        FindSpotsImageTool tool = null;
        ImageTool[] tools = display.getHelper().getTools();
        // If there are several FindSpotsImageTool entries, the last one is kept.
        for (int i = 0; i < tools.length; i++) {
            if (tools[i] instanceof FindSpotsImageTool) {
                tool = (FindSpotsImageTool) tools[i];
            }
        }
        assertNotNull(tool);
        final Action findSpots = tool.getAction();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The action is fired with a null event.
                findSpots.actionPerformed(null);
            }
        });

        File head = new File(dir, "dtfind.head");
        // Polls every 100 ms for up to 20 s until dtfind.ref exists and dtfind.head no longer
        // does.
        long end = System.currentTimeMillis() + 20000;
        while ((head.exists() || !new File(dir, "dtfind.ref").exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(new File(dir, "dtfind.ref").isFile());
        assertFalse(head.exists());
    }
}
