/*
 * Defines one document type as a pluggable provider. JDocumentView registers providers and offers
 * them in the type chooser, maps each provider's file filter back to it when opening, and calls
 * encode and decode around file writes and reads.
 */
package rentarel.ssi.core.doceditor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.Icon;

import rentarel.ssi.core.util.FileFilter;

/**
 * A document service provider
 */
public interface DocumentSpi {

    public JDocumentEditor createEditor();

    public void encode(Object doc, OutputStream out) throws IOException;

    public boolean canDecode(InputStream in);

    public Object decode(InputStream in) throws IOException;

    public Object newDocument();

    public FileFilter getFilter();

    public java.io.File resolveSaveFile(java.io.File curFile);

    public Icon getIcon();
}
