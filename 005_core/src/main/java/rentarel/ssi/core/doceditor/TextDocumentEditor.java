/*
 * Plain-text editor whose document is the JTextArea's String content; every insert, removal or
 * attribute change in the text reports a state change to the editor's listeners.
 */
package rentarel.ssi.core.doceditor;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextDocumentEditor extends JDocumentEditor {
    private final JTextArea jtext = new JTextArea();

    public TextDocumentEditor() {
        setLayout(new BorderLayout());
        this.add(new JScrollPane(jtext));

        jtext.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void insertUpdate(DocumentEvent e) {
                fireStateChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                fireStateChanged();
            }

        });
    }

    /**
     * setText fires remove and insert events, so listeners registered before this call see it as
     * an edit; chooseType and chooseDocument call it before addTab registers the pane.
     */
    public void setDocument(Object document) {
        jtext.setText((String) document);
    }

    public Object getDocument() {
        return jtext.getText();
    }

    protected void setModified(boolean modified) {
    }

}
