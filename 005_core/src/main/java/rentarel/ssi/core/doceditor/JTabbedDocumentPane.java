/*
 * Tabbed view in which each open document is an editor in its own tab, and the selected tab is the
 * current editor for the inherited actions. A tab title with a leading "*" counts as unsaved: new
 * documents start as "*", and edits to a saved file rename its tab to "* name". Tab changes
 * refresh the toolbar and the action states through updateToolBar.
 */
package rentarel.ssi.core.doceditor;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JTabbedDocumentPane extends JDocumentView {
    private static final URL newUrl = JTabbedDocumentPane.class
            .getResource("/images/FileNew16.gif");

    private static final String UNSAVED = "*";
    
    private final JTabbedPane tabbedPane = new JTabbedPane();

    public JTabbedDocumentPane() {
        super("Document Editor");
        setIcon(new ImageIcon(newUrl));

        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                tabChanged();
            }
        });

        setLayout(new BorderLayout());
        // Only the first toolbar from createToolBars is placed above the tabs.
        add(toolBar.createToolBars(Integer.MAX_VALUE)[0], BorderLayout.NORTH);
        add(tabbedPane);

        // Runs once with no tab selected, so Save, Save As and Close start disabled.
        tabChanged();
    }

    private void tabChanged() {
        updateToolBar(getCurrentEditor());
    }

    /**
     * Each editor calls this on every edit, since addTab registers the pane on it; the method
     * assumes the edited editor is the selected tab. For a file notes.txt the title becomes "*
     * notes.txt", while an unsaved document keeps its "*" title.
     */
    public void stateChanged(ChangeEvent evt) {
        File f = (File) getCurrentEditor().getClientProperty(FILE_KEY);
        if (f != null) {
            int index = tabbedPane.getSelectedIndex();
            tabbedPane.setTitleAt(index, UNSAVED +" " + f.getName());
        }
    }

    protected JDocumentEditor getCurrentEditor() {
        return (JDocumentEditor) tabbedPane.getSelectedComponent();
    }

    private DocumentSpi getCurSpi() {
        return (DocumentSpi) getCurrentEditor().getClientProperty(SPI_KEY);
    }

    private void addTab(JDocumentEditor editor) {
        File f = (File) editor.getClientProperty(FILE_KEY);
        DocumentSpi spi = (DocumentSpi) editor.getClientProperty(SPI_KEY);

        String title = UNSAVED;
        if (f != NO_FILE) {
            title = f.getName();
        }

        tabbedPane.addTab(title, spi.getIcon(), editor);
        // Selecting the new tab fires tabChanged, so the toolbar switches to this editor.
        tabbedPane.setSelectedComponent(editor);

        editor.addChangeListener(this);
    }
    
    protected void newDocument() {
        JDocumentEditor editor = JDocumentView.chooseType(this);
        if (editor != null) {
            addTab(editor);
        }
    }

    protected void open() {
        JDocumentEditor editor = JDocumentView.chooseDocument(this);
        if (editor != null) {
            addTab(editor);
        }
    }
    
    protected void open(File f)
            throws FileNotFoundException, IOException {
        throw new UnsupportedOperationException();
     }

    protected void close() {
        JDocumentEditor editor = getCurrentEditor();
    
        int index = tabbedPane.getSelectedIndex();
        // The leading "*" is the only marker of modification that this method checks.
        if (tabbedPane.getTitleAt(index).charAt(0) == '*') {
            int answer = JOptionPane.showConfirmDialog(SwingUtilities
                    .windowForComponent(this),
                    "This document has been modified.  Do you wish to save?");
    
            // OK_OPTION and YES_OPTION share a value, so Yes saves and then removes the tab;
            // Cancel or closing the dialog keeps the tab open.
            if (answer == JOptionPane.OK_OPTION) {
                save();
                tabbedPane.removeTabAt(index);
            }
            else if (answer == JOptionPane.NO_OPTION) {
                tabbedPane.removeTabAt(index);
            }
            else {
                return;
            }
        }
        else {
            // Just close the tab it has not been modified
            tabbedPane.removeTabAt(index);
        }
    
        // Detaches the view so the closed editor no longer renames tabs.
        editor.removeChangeListener(this);
    }

    protected File[] getQuickOpenFiles() {
        throw new UnsupportedOperationException();
    }

}
