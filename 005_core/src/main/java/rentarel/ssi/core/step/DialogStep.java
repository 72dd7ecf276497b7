package rentarel.ssi.core.step;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.JViewDialog;

/**
 * A class capable of showing a dialog associated with the step
 */
public class DialogStep extends Step {

  public static final String VIEW = "View";

  /**
   * Handles the next action fired by the step's view.
   */
  private final ActionListener viewActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      JView view = (JView) evt.getSource();
      // Removing itself on cancel or close means each showDialog call completes once; otherwise a
      // reused dialog would notify the step once per earlier showing.
      if (JView.isCancel(evt) || JView.isClose(evt)) {
        view.removeActionListener(this);
      }
      actionPerformedOnView(evt);
    }
  };

  private final Window parentWindow;

  private HashMap cachedDialogs = new HashMap(1);

  /**
   * Creates a new Step with the specified name and window parent
   * 
   * @param name
   *          The name of the step
   * @param parentWindow
   *          The parent window of this step, or null
   */
  public DialogStep(String name, Window parentWindow) {
    super(name);
    this.parentWindow = parentWindow;
  }

  /**
   * Sets the view to be used by the step, if any
   * 
   * @param jView
   *          The view to be associated with the step
   */
  public void setView(JView jView) {
    putValue(VIEW, jView);
  }

  /**
   * Returns the view associated with this step, if any
   * 
   * @return The view associated with this step, if any
   */
  public JView getView() {
    Object value = getValue(VIEW);
    return (value instanceof JView) ? (JView) value : null;
  }

  /**
   * Shows the dialog associated with this step.
   */
  protected final void showDialog() {
    JView view = getView();
    if (view != null) {
      showDialog(view);
    } else {
      throw new RuntimeException("Could not find the view for step \"" + getName() + "\"");
    }
  }

  /**
   * Shows the dialog associated with this step.
   */
  protected final void showDialog(JView view) {
    assert view != null;
    // Dialogs are cached by view name, so a second view with the same name reuses the first view's
    // dialog.
    JViewDialog dialog = (JViewDialog) cachedDialogs.get(view.getName());
    if (dialog == null) {
      // The parent must be a non-null Frame or Dialog when a view is first shown.
      assert parentWindow != null;
      if (parentWindow instanceof Frame) {
        dialog = new JViewDialog((Frame) parentWindow, view);
      } else {
        assert parentWindow instanceof Dialog;
        dialog = new JViewDialog((Dialog) parentWindow, view);
      }
      cachedDialogs.put(view.getName(), dialog);
      // Packing and centring happen only on creation, so a reused dialog keeps its size and
      // position.
      dialog.pack();
      dialog.setLocationRelativeTo(parentWindow);
    }
    // A showing that ended on another command, such as a subclass's execute, left the listener
    // added; it is removed first so that it is added only once.
    dialog.getView().removeActionListener(viewActionListener);
    dialog.getView().addActionListener(viewActionListener);
    dialog.setVisible(true);
  }

  /**
   * Perform an action as a response to the action including the view.
   * 
   * @param evt
   *          The action event that was sent to this step.
   * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
   */
  protected void actionPerformedOnView(ActionEvent evt) {
    if (JView.isCancel(evt)) {
      notifyCaller(false);
    } else if (JView.isClose(evt)) {
      // Any other command is ignored, and the step stays executing.
      notifyCaller(true);
    }
  }

  protected void execute() {
    showDialog();
  }

}
