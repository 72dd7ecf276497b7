/*
 * Dialog where the user types a TCL script and passes it to a TclThread for evaluation. Evaluate
 * submits the text area's contents, while Close and Escape only hide the dialog. showEvalDialog
 * builds a new dialog on every call, sizes it, centers it on the frame and shows it.
 */
package rentarel.ssi.core.tcl;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

/**
 * This dialog is used to allow an end-user to eval a tcl script entered
 * manually.
 */
public class JEvalDialog extends JDialog {

  /**
   *  Show the Eval Dialog Box.
   */
  public static void showEvalDialog(final Frame frame, final TclThread tclThread) {
    final JEvalDialog dialog = new JEvalDialog(frame, tclThread);
    // Packing comes before positioning so that centering uses the final dialog size.
    dialog.pack();
    dialog.setLocationRelativeTo(frame);
    dialog.setVisible(true);
  }


  //-- Constructor ---------------------------------------------------------//

  /**
   * Construct a JEval dialog
   */
  public JEvalDialog(Frame frame, final TclThread tclThread) {
    super(frame, "Evaluate TCL Script");

    final JTextArea scriptArea = new JTextArea(2, 40);
    JScrollPane scriptScroller =
        new JScrollPane(scriptArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // The Close button and the Escape key binding share this action. It hides the dialog rather
    // than disposing of it.
    final Action escapeAction = new AbstractAction("Close") {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    };

    JButton closeButton = new JButton(escapeAction);
    JButton evalButton = new JButton("Evaluate");
    evalButton.setMnemonic(KeyEvent.VK_E);
    evalButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A null source means listeners such as JTclShell treat this eval as not their own and
        // echo the script themselves. The text is left in place so it can be edited and run again,
        // and focus returns to it.
        tclThread.eval(scriptArea.getText(), null);
        scriptArea.requestFocus();
      }
    });

    // Create an escape action
    KeyStroke escapeStroke = KeyStroke.getKeyStroke("ESCAPE");
    // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child component has focus.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, "EscapeKey");
    getRootPane().getActionMap().put("EscapeKey", escapeAction);


    // Layout the Dialog
    JPanel contents = new JPanel(new BorderLayout(5, 5));
    contents.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    contents.add(new JLabel("Enter a TCL script for evaluation:"), BorderLayout.NORTH);
    contents.add(scriptScroller);

    // GridLayout(1, 0) gives both buttons equal width in one row. Placing that row EAST in
    // btnHolder right-aligns it.
    JPanel btnPanel = new JPanel(new GridLayout(1, 0, 5, 5));
    btnPanel.add(evalButton);
    btnPanel.add(closeButton);

    JPanel btnHolder = new JPanel(new BorderLayout(5, 5));
    btnHolder.add(btnPanel, BorderLayout.EAST);
    contents.add(btnHolder, BorderLayout.SOUTH);
    setContentPane(contents);
  }
}
