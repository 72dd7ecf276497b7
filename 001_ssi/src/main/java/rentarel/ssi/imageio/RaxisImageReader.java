/*
 * Reads R-AXIS images. readMetadata parses the RxHeader, copies its fields into RaxisMetadata as
 * keyword/value pairs, and attaches the header, a converted DT header and a header-table tool.
 * readData and createRaster then use the rxHeader field saved there along with the inherited
 * header, so readMetadata must have run first on the same reader. readData handles three record
 * layouts, chosen by comparing the record length and count with the image size.
 */
package rentarel.ssi.imageio;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.jdtrektools.header.RaxisHeaderSpi;
import rentarel.ssi.jdtrektools.header.raxis.RxHeader;

public class RaxisImageReader extends RentarelImageReader {

	private RxHeader rxHeader = null;

	protected RaxisImageReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}

	protected SsiMetadata readMetadata(ImageInputStream stream) throws IIOException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}

		rxHeader = new RxHeader();
		try {
			rxHeader.read(stream);
		} catch (IOException ioe) {
			throw new IIOException("Error reading image header", ioe);
		}

		RaxisMetadata metadata = new RaxisMetadata();

		// Keywords and values
		Iterator fieldNames = rxHeader.fieldNameIterator();
		// Adds pairs in the header's field iteration order, keyword and value together, so the two
		// lists stay aligned.
		while (fieldNames.hasNext()) {
			String fieldName = (String) fieldNames.next();
			metadata.keywords.add(fieldName);
			metadata.values.add(rxHeader.getString(fieldName));
		}

		// R-AXIS header
		metadata.setRxHeader(rxHeader);

		// DT Header
		metadata.setDtHeader(RaxisHeaderSpi.create(rxHeader));

		// Header Tool
		metadata.addDisplayTool(new RaxisHeaderTool(rxHeader));

		return metadata;
	}

	protected short[] readData(ImageInputStream stream, short[] image) throws IOException {
		// rlng is halved to count 16-bit samples per record, matching the two-bytes-per-sample
		// skip below.
		int chunkSize = rxHeader.getInt("rlng") / 2;
		int numChunks = rxHeader.getInt("rnum");

		int w = header.getWidth();
		int h = header.getHeight();
		int initialPad = rxHeader.getInt("ipst");
		if (image == null || image.length != w * h) {
			image = new short[w * h];
		}

		// The byte order must be set before readFully, which decodes shorts in the stream's
		// current order.
		stream.setByteOrder(header.getByteOrder());
		// Records longer than a row: read w samples per record and skip the rest; for example,
		// w=3000 with chunkSize=3040 skips 80 bytes per row.
		if (w < chunkSize && h == numChunks) {
			for (int row = 0; row < h; row++) {
				stream.readFully(image, row * w, w);
				stream.skipBytes((chunkSize - w) * 2);
			}
		} else if (h > numChunks && w == chunkSize) { // pad rows before and after the data with zeros
			Arrays.fill(image, 0, chunkSize * initialPad, (short) 0);
			stream.readFully(image, chunkSize * initialPad, chunkSize
					* numChunks);
			Arrays.fill(image, chunkSize * initialPad + chunkSize * numChunks,
					image.length, (short) 0);
		} else if (w == chunkSize && h == numChunks) {
			stream.readFully(image, 0, image.length);
		}
		else {
			// Any other combination of sizes is rejected.
			throw new IOException();
		}

		return image;
	}

	protected WritableRaster createRaster(DataBuffer data) {

		int chunkSize = rxHeader.getInt("rlng") / 2;
		int numChunks = rxHeader.getInt("rnum");

		int w = header.getWidth();
		int h = header.getHeight();

		// The raster spans the full header width and height over the given buffer, with origin
		// 0,0.
		WritableRaster raster = Raster.createWritableRaster(new RentarelSampleModel(w,
				h), data, new Point(0, 0));

		return raster;
	}
	
	/**
	 * Shows the parsed R-AXIS header as a table in its own info-panel tab while the tool is
	 * loaded.
	 */
	private static class RaxisHeaderTool extends AbstractImageTool {

		private final RxHeader header;
		private final JScrollPane scrollPane;
				
		public RaxisHeaderTool(RxHeader header) {
			this.header = header;
			
			JTable table = new JTable(header.createTableModel());
			
			scrollPane = new JScrollPane(table);			
		}
		
		@Override
		public void load(ImageToolHelper helper) {
			super.load(helper);
			// The same scroll pane is added here and removed in unload, so the tab is matched by
			// that instance.
			helper.addTabToInfoPanel(scrollPane, "R-AXIS Header", null);
		}

		@Override
		public void unload(ImageToolHelper helper) {
			super.unload(helper);
			helper.removeTabFromInfoPanel(scrollPane);
		}

		public ToolType getType() {
			return ToolType.MODELESS;
		}

	}

}
