/*
 * Provider for plain text: documents are Strings converted to and from bytes with the platform
 * default charset, and files are filtered and saved with a ".txt" extension.
 */
package rentarel.ssi.core.doceditor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import rentarel.ssi.core.util.FileFilter;

public class TextDocumentSpi implements DocumentSpi {
    private static final URL newUrl = TextDocumentSpi.class
            .getResource("/images/FileNew16.gif");

    public JDocumentEditor createEditor() {
        return new TextDocumentEditor();
    }

    public void encode(Object doc, OutputStream out) throws IOException {
        out.write(((String) doc).getBytes());
    }

    public boolean canDecode(InputStream in) {
        // Every stream is accepted.
        return true;
    }

    public Object decode(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads in 4096-byte chunks until read returns -1, so the whole stream is collected before
        // the bytes are turned into a String.
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray());
    }

    public Object newDocument() {
        return "";
    }

    public FileFilter getFilter() {
        return new FileFilter(new String[] { "txt" }, "Text Files");
    }

    public java.io.File resolveSaveFile(File curFile) {
        // The check is case-sensitive: "notes" becomes "notes.txt", and "notes.TXT" becomes
        // "notes.TXT.txt".
        if (!curFile.getName().endsWith(".txt")) {
            curFile = new File(curFile.toString() + ".txt");
        }
        return curFile;
    }

    public Icon getIcon() {
        return new ImageIcon(newUrl);
    }

    /**
     * This string is the row label in the document type chooser.
     */
    public String toString() {
        return "Text Document";
    }

}
