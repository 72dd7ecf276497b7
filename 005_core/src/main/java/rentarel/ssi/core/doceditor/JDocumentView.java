/*
 * Shared logic for a view that holds several document editors. It keeps a static registry of
 * document providers, builds the New, Open, Save, Save As and Close actions, and implements
 * choosing a type, opening files and saving files. Each editor carries its file under FILE_KEY and
 * its provider under SPI_KEY as Swing client properties, which the open and save paths read and
 * write; a null file means the document was never saved. chooserDir remembers the last folder used
 * in a file chooser. Subclasses supply getCurrentEditor and the new, open and close actions, and
 * call updateToolBar whenever the current editor changes.
 */
package rentarel.ssi.core.doceditor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.DropButtonFactory;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.core.util.FileFilter;

/**
 * Implements ChangeListener so that subclasses can register the view on each editor and react to
 * edits.
 */
public abstract class JDocumentView extends JView implements ChangeListener {
    private static final URL newUrl = JTabbedDocumentPane.class
            .getResource("/images/FileNew16.gif");
    private static final URL openUrl = JTabbedDocumentPane.class
            .getResource("/images/FileOpen16.gif");
    private static final URL saveUrl = JTabbedDocumentPane.class
            .getResource("/images/FileSave16.gif");
    private static final URL saveAsUrl = JTabbedDocumentPane.class
            .getResource("/images/FileSaveAs16.gif");
    private static final URL closeUrl = JTabbedDocumentPane.class
            .getResource("/images/Delete16.gif");
    protected static final String FILE_KEY = "recipe file";
    protected static final String SPI_KEY = "spi object";
    /**
     * NO_FILE is null, so comparisons against it are plain null checks on the FILE_KEY property.
     */
    protected static final File NO_FILE = null;

    /**
     * Registry shared by all views in the process; providers appear in the type chooser and in the
     * open dialog's filters in insertion order.
     */
    private static final LinkedList SPIS = new LinkedList();

    static {
        // Registers the plain-text provider when the class loads, so the registry holds at least
        // one provider before any addSpi call.
        addSpi(new TextDocumentSpi());
    }

    public static void addSpi(DocumentSpi spi) {
        SPIS.add(spi);
    }

    /**
     * Shows the type chooser and, when a type is chosen, builds an editor that holds a new empty
     * document, with no file and the chosen provider attached. It returns null on cancel, and also
     * when the view is not inside a Frame, because the dialog needs a Frame owner.
     */
    protected static JDocumentEditor chooseType(JDocumentView parent) {
        DocumentSpi[] spis = (DocumentSpi[]) SPIS.toArray(new DocumentSpi[SPIS
                .size()]);
        Window w = SwingUtilities.getWindowAncestor(parent);

        JDocumentEditor result = null;
        if (w instanceof Frame) {
            JDocumentTypeChooser chooser = new JDocumentTypeChooser(
                    (Frame) w, spis);
            chooser.setVisible(true);

            DocumentSpi spi = chooser.getDocumentType();
            if (spi != null) {
                result = spi.createEditor();
                result.setDocument(spi.newDocument());
                result.putClientProperty(FILE_KEY, NO_FILE);
                result.putClientProperty(SPI_KEY, spi);
            }
        }

        return result;
    }
    
    protected static JDocumentEditor chooseDocument(JDocumentView parent) {
        // The current working directory is the fallback folder until a file has been opened or
        // saved.
        return chooseDocument(parent, SPIS, new File("."));
    }

    protected static JDocumentEditor chooseDocument(JDocumentView parent, LinkedList spis, File userDir) {
        JDocumentEditor result = null;

        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);

        HashMap filters = new HashMap();
        // Each provider's filter is added and selected in turn, so the last registered provider's
        // filter starts selected. The map lets the filter the user picks decide which provider
        // decodes the file.
        for (Iterator i = spis.iterator(); i.hasNext();) {
            DocumentSpi spi = (DocumentSpi) i.next();
            FileFilter filter = spi.getFilter();
            chooser.setFileFilter(filter);
            filters.put(filter, spi);
        }

        if (parent.chooserDir != null) {
            chooser.setCurrentDirectory(parent.chooserDir);
        }
        else {
            chooser.setCurrentDirectory(userDir);            
        }

        Window w = WindowUtilities.windowForComponent(parent);
        if (chooser.showOpenDialog(w) != JFileChooser.APPROVE_OPTION) {
            return result;
        }

        File f = chooser.getSelectedFile();
        // The provider comes from the active filter, not from the file's contents; canDecode is
        // not consulted here.
        DocumentSpi spi = (DocumentSpi) filters.get(chooser.getFileFilter());

        try {
            FileInputStream in = new FileInputStream(f);
            Object doc;
            // The inner finally closes the stream whether or not decode throws.
            try {
                doc = spi.decode(in);
            } finally {
                in.close();
            }
            result = spi.createEditor();
            result.setDocument(doc);
            result.putClientProperty(FILE_KEY, f);
            result.putClientProperty(SPI_KEY, spi);
            // Only a successful open updates chooserDir.
            parent.chooserDir = f.getParentFile();
        } catch (Exception e) {
            Logger.getLogger(JDocumentView.class).error(
                    "Failed to read file", e);
            JOptionPane.showMessageDialog(w, "Unable to read "
                    + f.getAbsolutePath() + ":\n" + e.getMessage(),
                    "File Error", JOptionPane.ERROR_MESSAGE);
        }

        return result;
    }

    /**
     * Asks for a target file using the editor's provider filter, lets the provider adjust the
     * name, and confirms before replacing an existing file, then delegates to save. With
     * TextDocumentSpi, choosing "notes" yields notes.txt.
     */
    protected static void saveAs(JDocumentEditor jDocumentEditor, JDocumentView parent, File userDir) {
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);

        DocumentSpi spi = (DocumentSpi) jDocumentEditor.getClientProperty(SPI_KEY);
        chooser.setFileFilter(spi.getFilter());
        
        if (parent.chooserDir != null) {
            chooser.setCurrentDirectory(parent.chooserDir);
        }
        else {
            chooser.setCurrentDirectory(userDir);            
        }

        Component w = SwingUtilities.getRoot(jDocumentEditor);
        if (chooser.showSaveDialog(w) == JFileChooser.APPROVE_OPTION) {
            File f = spi.resolveSaveFile(chooser.getSelectedFile());

            boolean doIt = true;
            if (f.exists()) {
                int answer = JOptionPane.showConfirmDialog(w, f.getName()
                        + " exists.  Overwrite?", "Confirm Overwrite",
                        JOptionPane.YES_NO_OPTION);
                // Answering No or closing the confirm dialog skips the save entirely.
                doIt = answer == JOptionPane.YES_OPTION;
            }

            if (doIt) {
                save(jDocumentEditor, f, parent);
                parent.chooserDir = f.getParentFile();
            }
        }
    }

    /**
     * Writes the editor's document to f through its provider, then records f as the editor's file
     * and clears its modified state.
     */
    protected static void save(JDocumentEditor editor, File f, JDocumentView parent) {
        Window w = WindowUtilities.windowForComponent(editor);
        DocumentSpi spi = (DocumentSpi) editor.getClientProperty(SPI_KEY);
        Object doc = editor.getDocument();

        // encode to bytes
        try {
            // Encoding into memory first means the target file is opened, and so truncated, only
            // after encode succeeds; a failing encoder leaves an existing file untouched.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            spi.encode(doc, out);

            // save to file
            out.close();
            FileOutputStream fout = new FileOutputStream(f);
            try {
                fout.write(out.toByteArray());
            } finally {
                fout.close();
            }

            editor.putClientProperty(FILE_KEY, f);
            parent.chooserDir = f.getParentFile();
            editor.setModified(false);
        } catch (IOException e) {
            String msg = "Unable to save document: " + e.getMessage();
            JOptionPane.showMessageDialog(w, msg, "Save Document",
                    JOptionPane.ERROR_MESSAGE);
            Status.dispatchMessage(msg);
        }
    }

	// file chooser location
    private File chooserDir = null;
    
    protected final CompositeToolBarOrganizer toolBar;
    /**
     * Holds the editor-specific toolbar currently merged into toolBar, so that it can be removed
     * when the editor changes.
     */
    protected CompositeToolBarOrganizer curToolBar = null;

    protected final Action newDocument;
    protected final Action open;
    protected final Action save;
    protected final Action saveAs;
    protected final Action close;

    protected final JPopupMenu quickOpenPopupMenu;
    
    public JDocumentView(String title) {
        this(title, "document", null);
    }

    public JDocumentView(String title, String documentName, JPopupMenu quickOpenMenu) {
        super(title);

        quickOpenPopupMenu = quickOpenMenu;
        
        // Prepare actions
        // New Document
        newDocument = new AbstractAction("New " + documentName, new ImageIcon(
                newUrl)) {

            public void actionPerformed(ActionEvent evt) {
                newDocument();
            }
        };
        newDocument.putValue(Action.SHORT_DESCRIPTION, "Create a new "
                + documentName);
        
        // Open - uses a drop down when a quick open menu is given
        open = new AbstractAction("Open an existing " + documentName + "...",
                new ImageIcon(openUrl)) {
            public void actionPerformed(ActionEvent evt) {
                open();
            }
        };
        open.putValue(Action.SHORT_DESCRIPTION, "Open an existing "
                + documentName + "...");

        // Other actions
        save = new AbstractAction("Save " + documentName, new ImageIcon(saveUrl)) {
            public void actionPerformed(ActionEvent evt) {
                save();
            }
        };
        save.putValue(Action.SHORT_DESCRIPTION, "Save the " + documentName);

        saveAs = new AbstractAction("Save " + documentName + " as",
                new ImageIcon(saveAsUrl)) {
            public void actionPerformed(ActionEvent evt) {
                saveAs();
            }
        };
        saveAs.putValue(Action.SHORT_DESCRIPTION, "Save the " + documentName
                + " to a specified file");

        close = new AbstractAction("Close " + documentName, new ImageIcon(closeUrl)) {
            public void actionPerformed(ActionEvent evt) {
                close();
            }
        };
        close.putValue(Action.SHORT_DESCRIPTION, "Close the current " + documentName);

        // assign drop down menus
        if (quickOpenMenu != null) {
            // When a quick-open popup is given, it is attached to the Open action through
            // DropButtonFactory.
            DropButtonFactory.addToAction(open, quickOpenMenu);
        }

        // initialize component state
        save.setEnabled(false);
        saveAs.setEnabled(false);
        close.setEnabled(false);

        // Create the toolbar
        toolBar = CompositeToolBarOrganizer.create(new Action[] { newDocument,
                open, save, saveAs });
    }

    protected abstract JDocumentEditor getCurrentEditor();

    /**
     * Swaps the previous editor's toolbar for the new one's, and enables Save, Save As and Close
     * only when there is an editor.
     */
    protected void updateToolBar(JDocumentEditor editor) {
        // Update the toolbar
        if (curToolBar != null) {
            toolBar.remove(curToolBar);
        }

        if (editor != null) {
            curToolBar = editor.getToolBar();
            if (curToolBar != null) {
                toolBar.add(curToolBar);
            }
        }

        // enable/disable accordingly
        boolean enabled = (editor != null);
        save.setEnabled(enabled);
        saveAs.setEnabled(enabled);
        close.setEnabled(enabled);
    }

    protected abstract void newDocument();
    
    protected abstract void open();
    
    protected abstract void open(File file) throws FileNotFoundException, IOException;

    protected void save() {
        JDocumentEditor editor = getCurrentEditor();
        if (editor != null) {
    
            File f = (File) editor.getClientProperty(FILE_KEY);
            // An editor with no file yet goes through Save As, so the user picks a name.
            if (f != NO_FILE) {
                save(editor, f, this);
            }
            else {
                saveAs();
            }
        }
    }

    protected void saveAs() {
        saveAs(getCurrentEditor(), this, new File("."));
    }

    protected abstract void close();
}
