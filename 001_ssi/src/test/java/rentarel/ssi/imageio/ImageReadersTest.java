/*
 * Reads files written by TestImages, through ImageUtilities.readImage or a reader directly, and
 * compares their pixels with what was written. The written pixels are first put into the display
 * orientation the metadata reports. Most tests cover a single storage format or layout each. A
 * text file that no reader takes must be refused by SingleDisplay with an IOException.
 */
package rentarel.ssi.imageio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.image.ImageUtilities;
import rentarel.ssi.image.SingleDisplay;

/**
 * File › Open › Open image…: each reader on a file it accepts, and a file none accepts.
 */
public class ImageReadersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The pixels the reader gives, against the file's pixels put in the display orientation it chose. */
    private static void assertPixels(short[] filePixels, int w, IIOImage image) {
        // Works on a clone, so the caller's array stays as written; transform then reorders the
        // clone in place for width w.
        short[] expected = filePixels.clone();
        SsiMetadata.getImageDisplayOrientation(image.getMetadata()).transform(expected, w);
        RenderedImage ri = image.getRenderedImage();
        assertTrue(ri.getColorModel() instanceof RentarelColorModel);
        // Reads the whole raster as one short array of data elements, the layout these readers
        // produce for a single-band image.
        assertArrayEquals(expected, (short[]) ri.getData().getDataElements(0, 0, ri.getWidth(), ri.getHeight(), null));
    }

    @Test
    public void readsDtrekImage() throws Exception {
        short[] data = TestImages.ramp(6, 4);
        // A non-default orientation is used, so the pixels match only if the reader reorders them
        // as the metadata says.
        File f = TestImages.writeDtrek(tmp.newFile("a_0001.img"), 6, 4, data, "DTDISPLAY_ORIENTATION=-X+Y;\n");
        IIOImage image = ImageUtilities.readImage(f, null);
        assertEquals(6, image.getRenderedImage().getWidth());
        assertEquals(4, image.getRenderedImage().getHeight());
        assertPixels(data, 6, image);
        // The header's FILENAME is compared by its final name only, not by the full path.
        assertEquals(f.getName(), new File(SsiMetadata.getDtHeader(image.getMetadata()).get("FILENAME")).getName());
    }

    @Test
    public void oneReaderReadsASecondFileWithItsOwnHeader() throws IOException {
        short[] data = TestImages.ramp(8, 2);
        File a = TestImages.writeDtrek(tmp.newFile("a_0001.img"), 6, 4, TestImages.ramp(6, 4), "");
        File b = TestImages.writeDtrek(tmp.newFile("a_0002.img"), 8, 2, data, "");
        ImageInputStream first = ImageIO.createImageInputStream(a);
        ImageInputStream second = ImageIO.createImageInputStream(b);
        // The same reader is set to a second stream of a different size. An 8 by 2 result shows it
        // read the new header rather than keeping the 6 by 4 one from the first read.
        ImageReader reader = new CcdImageReader(null);
        reader.setInput(first);
        reader.read(0, null);
        reader.setInput(second);
        assertPixels(data, 8, new IIOImage(reader.read(0, null), null, reader.getImageMetadata(0)));
        first.close();
        second.close();
    }

    @Test
    public void readsRaxisImagePaddingRowsBeforeAndAfterTheRecords() throws IOException {
        // 8 rows of which 6 are stored, starting at row 1: row 0 and row 7 are padding.
        short[] stored = TestImages.ramp(704, 6);
        File f = TestImages.writeRaxis(tmp.newFile("r0001.osc"), 704, 8, 6, 1, stored);
        short[] all = new short[704 * 8];
        // The 6 stored rows go in from offset 704, the start of row 1, while rows 0 and 7 stay
        // zero.
        System.arraycopy(stored, 0, all, 704, stored.length);
        assertPixels(all, 704, ImageUtilities.readImage(f, null));
    }

    @Test
    public void readsRaxisImageWhoseRecordsAreLongerThanItsRows() throws IOException {
        // Records of 710 samples of which the first 704 are the row.
        short[] stored = TestImages.ramp(710, 3);
        File f = TestImages.writeRaxis(tmp.newFile("r0002.osc"), 710, 3, 3, 0, stored);
        // Overwrites the width written at byte 768 with 704, while the record length at byte 784
        // stays 2 * 710. Each record therefore carries 6 samples beyond the row.
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.seek(768);
        raf.writeInt(704);
        raf.close();
        short[] rows = new short[704 * 3];
        // Keeps the first 704 samples of each 710-sample record.
        for (int y = 0; y < 3; y++) {
            System.arraycopy(stored, 710 * y, rows, 704 * y, 704);
        }
        assertPixels(rows, 704, ImageUtilities.readImage(f, null));
    }

    @Test
    public void readsMarPackedImage() throws IOException {
        short[] data = TestImages.ramp(16, 16);
        // One pixel far above its neighbours forces a wider bit field for its block, so more than
        // the narrowest packing is exercised.
        data[40] = 900;
        File f = TestImages.writeMar345(tmp.newFile("m0001.mar2300"), 16, data);
        assertPixels(data, 16, ImageUtilities.readImage(f, null));
    }

    @Test
    public void readsMarPackedPixelAbove32767OnThePackedScale() throws IOException {
        short[] data = TestImages.ramp(16, 16);
        data[255] = (short) 40000;
        File f = TestImages.writeMar345(tmp.newFile("m0002.mar2300"), 16, data);
        short[] packed = data.clone();
        // The expected sample is 40000 / 8 + 32768 = 5000 + 32768 = 37768, which the test name
        // calls the packed scale.
        packed[255] = (short) (40000 / 8 + 32768);
        assertPixels(packed, 16, ImageUtilities.readImage(f, null));
    }

    @Test
    public void readsMarCcdImage() throws IOException {
        short[] data = TestImages.ramp(8, 8);
        File f = TestImages.writeMarCcd(tmp.newFile("c0001.mccd"), 8, 8, data);
        assertPixels(data, 8, ImageUtilities.readImage(f, null));
        // The JDK's TIFF reader claims the file too; unordered, ImageIO may offer it first.
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // setOrdering returns false when that ordering was already in place, so this asserts that
        // the MAR CCD reader is already ranked before the first TIFF reader.
        assertFalse(registry.setOrdering(ImageReaderSpi.class, registry.getServiceProviderByClass(MARCCDImageReaderSpi.class),
                ImageIO.getImageReadersByFormatName("tiff").next().getOriginatingProvider()));
    }

    @Test
    public void readsJpeg() throws IOException {
        File f = tmp.newFile("p.jpg");
        // A blank RGB image is enough, since only the size is checked after a standard format
        // passes through the same entry point.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", f);
        IIOImage image = ImageUtilities.readImage(f, null);
        assertEquals(20, image.getRenderedImage().getWidth());
        assertEquals(10, image.getRenderedImage().getHeight());
    }

    @Test
    public void refusesFileNoReaderAccepts() throws IOException {
        File f = tmp.newFile("notes.img");
        FileWriter w = new FileWriter(f);
        w.write("not an image\n");
        w.close();
        try {
            // display must throw instead of returning, and fail() catches the case where it
            // returns.
            new SingleDisplay().display(f);
            fail();
        } catch (IOException e) {
            assertEquals("File is unsupported", e.getMessage());
        }
    }
}
