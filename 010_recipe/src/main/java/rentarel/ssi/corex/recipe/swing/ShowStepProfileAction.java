/*
 * Swing action that shows the given task view chooser in a non-modal dialog. The dialog is built
 * on first use and reused afterwards. Its owner is the window that holds parent at that first
 * call: a Frame is used as a Frame, and any other window is cast to Dialog. Each call refreshes
 * the chooser before showing it, and closing the chooser only hides the dialog, so its state
 * carries over to the next opening.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.corex.recipe.swing.steptree.JTaskViewChooser;

public class ShowStepProfileAction extends AbstractAction
{
  private static final ImageIcon ICON = new ImageIcon(ShowStepProfileAction.class.getResource("/rentarel/ssi/corex/recipe/images/StepProfile16.gif"));
  private static final String TITLE = "Step View";
  private static final Preferences PREFS = Preferences.userNodeForPackage(ShowStepProfileAction.class);
  
  private final JTaskViewChooser chooser;
  private final Component parent;
  private JSmartDialog dialog = null;
  
  /**
   * Hides rather than disposes, so later calls show the same dialog and chooser again.
   */
  private final ActionListener closeListener = new ActionListener(){
    public void actionPerformed(ActionEvent e)
    {
      dialog.setVisible(false);
    }};
  
  public ShowStepProfileAction(JTaskViewChooser chooser, Component parent)
  {
    super("Step profile", ICON);
    this.chooser = chooser;
    this.parent = parent;
    
    putValue(SHORT_DESCRIPTION, "Customize the profile displayed while the step is run");
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (dialog == null) {
      Window w = WindowUtilities.windowForComponent(parent);
      if (w instanceof Frame) {
        dialog = new JSmartDialog((Frame)w, TITLE);
      } else {
        dialog = new JSmartDialog((Dialog)w, TITLE);
      }
      // Registered inside the null check, so the listener is added only once, together with the
      // dialog.
      chooser.addCloseListener(closeListener);
      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.getContentPane().add(chooser);
      dialog.setModal(false);
      dialog.pack();
    }
    chooser.refresh();
    dialog.setVisible(true);
  }

}
