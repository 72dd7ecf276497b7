/*
 * Checks what a data explorer shows when it is rooted at a temporary folder and given only the
 * image data type. A readable d*TREK file there must become an ImageNode that has a component. A
 * text file with the same .img extension must stay a plain DataNode.
 */
package rentarel.ssi.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.explorer.DataExplorer;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.imageio.TestImages;

/**
 * The data explorer shows readable images of the working directory as image nodes.
 */
public class ImageNodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void explorerShowsImagesAsImageNodesWithTheirInfo() throws Exception {
        PrefProfile.setApplicationName("ImageNodeTest");
        TestImages.writeDtrek(tmp.newFile("a_0001.img"), 4, 4, TestImages.ramp(4, 4), "");
        FileWriter w = new FileWriter(tmp.newFile("notes.img"));
        w.write("not an image\n");
        w.close();
        List types = new LinkedList();
        types.add(ImageNode.createDataType());
        DataExplorer explorer = new DataExplorer(types);
        explorer.setRootDirectory(tmp.getRoot());
        DataNode root = (DataNode) explorer.getRoot();
        // The children are taken with a_0001.img first and notes.img second, so both assertions
        // rely on the explorer listing them in that order.
        DataNode image = (DataNode) root.getChildAt(0);
        DataNode notes = (DataNode) root.getChildAt(1);
        assertTrue(image instanceof ImageNode);
        assertTrue(!(notes instanceof ImageNode));
        assertNotNull(image.getComponent());
    }
}
