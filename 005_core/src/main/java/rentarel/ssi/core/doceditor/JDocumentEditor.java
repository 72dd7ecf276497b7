/*
 * Base panel for one open document, where subclasses hold the document object. JTabbedDocumentPane
 * registers itself as a change listener, so that fireStateChanged lets it mark the tab as edited.
 */
package rentarel.ssi.core.doceditor;

import java.util.EventListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.util.ListenerList;

/**
 * A base class for all of the document editors.
 */
public abstract class JDocumentEditor extends JPanel {

    public abstract void setDocument(Object document);

    public abstract Object getDocument();

    /**
     * Returning null means the editor adds no toolbar of its own, and updateToolBar in
     * JDocumentView then adds nothing.
     */
    public CompositeToolBarOrganizer getToolBar() {
        return null;
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * JDocumentView.save calls this with false after the encoded bytes have been written to the
     * file.
     */
    protected abstract void setModified(boolean modified);

    protected void fireStateChanged() {
        EventListener[] listeners = changeListeners.getListenerList();
        ChangeEvent event = new ChangeEvent(this);
        for (int i = 0; i < listeners.length; i++) {
            ((ChangeListener) listeners[i]).stateChanged(event);
        }
    }

    private final ListenerList changeListeners = new ListenerList();
}
