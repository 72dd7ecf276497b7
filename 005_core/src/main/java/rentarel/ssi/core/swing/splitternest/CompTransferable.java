/*
 * Wraps a component and its JSplitterNest in one TransferData for drag and drop, offered under the
 * single FLAVOR only.
 */
package rentarel.ssi.core.swing.splitternest;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import rentarel.ssi.core.swing.JSplitterNest;

public class CompTransferable implements Transferable {

	private final TransferData data;

	/**
	 * Uses the JVM-local object reference MIME type, so the data is passed within this JVM.
	 */
	public static final DataFlavor FLAVOR = new DataFlavor(
			"application/x-java-jvm-local-objectref", "A component");

	public CompTransferable(Component component, JSplitterNest nest) {
		data = new TransferData(component, nest);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Compares by identity, so an equal flavor built elsewhere is not accepted.
		if (flavor == FLAVOR)
			return true;
		else
			return false;
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (flavor != FLAVOR)
			throw new UnsupportedFlavorException(flavor);
		return data;
	}

}
