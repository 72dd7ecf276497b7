/*
 * Spinner whose editor is a plain text field kept in step with a BigDecimal spinner model both
 * ways: typed text that parses goes into the model, and model changes rewrite the text.
 */
package rentarel.ssi.corex.singlextal.swing;

import java.math.BigDecimal;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import rentarel.ssi.core.swing.TextListener;

class JBDSpinner extends JSpinner {
    final private SpinnerBigDecimalModel bdmodel;
    
    public JBDSpinner(final JTextField editor, SpinnerBigDecimalModel model) {
        super(model);
        bdmodel = model;
        setEditor(editor);
        editor.getDocument().addDocumentListener(new TextListener() {
            protected void textChanged(DocumentEvent e) {
                try {
                    final Document doc = e.getDocument();
                    final String text = doc.getText(0, doc.getLength());
                    // Text that isn't a valid decimal, including an empty field, leaves the model
                    // unchanged.
                    setValue(new BigDecimal(text));
                } catch (BadLocationException ex) {
                    assert false;
                } catch (NumberFormatException ex) {
                    // Do nothing, just don't communicate changes
                }
            }
        });
        bdmodel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                BigDecimal current;
                try {
                    current = new BigDecimal(editor.getText());
                } catch (NumberFormatException ex) {
                    current = null;
                }
                // Rewriting only on a mismatch stops a loop, since setText fires the document
                // listener, which calls setValue again. BigDecimal.equals also compares scale, so
                // text 1.0 against a model value of 1.00 is rewritten.
                if (current == null || !current.equals(bdmodel.getBigDecimal())) {
                    // Update the text field only if the model has changed.
                    editor.setText(bdmodel.getBigDecimal().toString());
                }
            }
        });
    }

}
