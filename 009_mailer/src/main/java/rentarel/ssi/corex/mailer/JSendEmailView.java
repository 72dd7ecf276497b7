/*
 * Collects a subject and message from the user and hands them to the email module with a fixed
 * support address. The constructor builds a table grid of labels, text inputs and a button row,
 * and registers the dialog as listener for both buttons. Send clears, hides and notifies listeners
 * with SEND_ID only when the module reports success; Cancel does so unconditionally with
 * CANCEL_ID.
 */
package rentarel.ssi.corex.mailer;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;

/**
 * <code>JSendEmailView</code> is a dialog that enables the user to send mail to
 * the Rentarel/MSC technical support. This dialog needs a reference to the
 * <code>EmailModule</code>, which it uses to send the message.
 * 
 * 
 */
public class JSendEmailView extends JView implements ActionListener {

    
    /**
     * Ids passed to fireActionPerformed so listeners can tell which button closed the dialog.
     */
    public final static int CANCEL_ID = 0;
    public final static int SEND_ID = 1;
    
    private final EmailModule email;
    
    private final JTextField subjectField = new JTextField(35);
    private final JTextArea messageField = new JTextArea(10, 35);
    private final JButton sendButton = new JButton("Send");
    private final JButton cancelButton = new JButton("Cancel");

    public JSendEmailView(EmailModule email){
        // Column 0 holds right-aligned labels and column 2 fills the rest; rows 0, 2 and 4 hold
        // subject, message and buttons, with 10-pixel gaps in rows 1 and 3, so only the message
        // row (2) grows.
        super(new TableLayout(new double[][]{{TableLayout.PREFERRED, 10, TableLayout.FILL}, 
                                               {TableLayout.PREFERRED, 10, TableLayout.FILL, 10,
                                                TableLayout.PREFERRED}}), "E-mail Rentarel/MSC...");
        this.email = email;
        
        sendButton.addActionListener(this);
        cancelButton.addActionListener(this);
        
        final JScrollPane pane = new JScrollPane(messageField, 
                                           JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                                           JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        final JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 5, 5));
        buttonsPanel.add(sendButton);
        buttonsPanel.add(cancelButton);
        
        add(new JLabel("Subject:"), "0, 0, r, c"); add(subjectField, "2, 0");
        add(new JLabel("Message:"), "0, 2, r, t"); add(pane, "2, 2");
        add(buttonsPanel, "2, 4, r, c");
    }


    public void actionPerformed(ActionEvent event) {
        if(event.getSource() == sendButton){

                // When this returns false the dialog stays open with the typed text intact, so the
                // user can retry.
                if(email.sendWithPromptOnError("support@helpdesk.example", subjectField.getText(), messageField.getText())){
                    subjectField.setText(null); messageField.setText(null);
                    setVisible(false);
                    fireActionPerformed(event, SEND_ID);
                }

        }else if(event.getSource() == cancelButton){
            // Cancel never sends; it clears the fields so the next opening starts empty.
            setVisible(false);
            subjectField.setText(null); messageField.setText(null);
            fireActionPerformed(event, CANCEL_ID);
        }
    }

   
}
