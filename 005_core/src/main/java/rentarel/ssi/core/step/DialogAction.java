package rentarel.ssi.core.step;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JDialog;

/**
 * This action is used to show a dialog based on a menu item. The dialog only
 * needs to be created, the action will handle the rest.
 */
public class DialogAction extends AbstractAction {

  /** The dialog to show when perfoming an action */
  protected final JDialog dialog;

  /**
   * The view that fires this action. This is used to determine the location of
   * the dialog that will be displayed.
   */
  protected final Component locationComponent;

  /**
   * Creates an action for showing a dialog that was attached to an event view
   * of type JSsiDialog.
   * 
   * @param dialog
   *          The dialog that this action will show
   * @param name
   *          The name to place in a menu item
   * @param menuPath
   *          The path to add to the specific menu.
   */
  public DialogAction(final JDialog dialog, final String name, final String menuPath) {
    // With no location component given, the dialog's owner is used for placement. A null dialog
    // throws a NullPointerException.
    this(dialog, name, null, menuPath);
  }

  /**
   * Creates an action for showing a dialog that was attached to an event view
   * of type JSsiDialog.
   * 
   * @param dialog
   *          The dialog that this action will show
   * @param name
   *          The name to place in a menu item
   * @param image
   *          The image to place in the menu item
   * @param menuPath
   *          The path to add to the specific menu.
   */
  public DialogAction(final JDialog dialog, final String name, final Icon image,
    final String menuPath) {
    super(name, image);
    // This is the same key as Step.MENU_PATH.
    super.putValue("menuPath", menuPath);
    this.dialog = dialog;
    locationComponent = dialog.getOwner();
  }

  /**
   * Creates an action for showing a dialog that was attached to an event view
   * of type JSsiDialog.
   * 
   * @param dialog
   *          The dialog that this action will show
   * @param locationComponent
   *          The component to use to when displaying the dialog
   * @param name
   *          The name to place in a menu item
   * @param menuPath
   *          The path to add to the specific menu.
   */
  public DialogAction(final JDialog dialog, final Component locationComponent, final String name,
    final String menuPath) {
    this(dialog, locationComponent, name, null, menuPath);
  }

  /**
   * Creates an action for showing a dialog that was attached to an event view
   * of type JSsiDialog.
   * 
   * @param dialog
   *          The dialog that this action will show
   * @param locationComponent
   *          The component to use to when displaying the dialog
   * @param name
   *          The name to place in a menu item
   * @param image
   *          The image to place in the menu item
   * @param menuPath
   *          The path to add to the specific menu.
   */
  public DialogAction(final JDialog dialog, final Component locationComponent, final String name,
    final Icon image, final String menuPath) {
    super(name, image);
    super.putValue("menuPath", menuPath);
    this.dialog = dialog;
    // The location component may differ from the dialog's owner. It is used each time the dialog
    // is first laid out.
    this.locationComponent = locationComponent;
  }

  /**
   * Shows the dialog relative to the location component.
   * 
   * @param evt
   *          The event that fired this action
   */
  public void actionPerformed(final ActionEvent evt) {
    showDialog(locationComponent);
  }

  /**
   * Shows the dialog attached to this action, making it visible to the user.
   * 
   * @param component
   *          A component used to centre the dialog relative to
   */
  protected void showDialog(final Component component) {
    // Packing and positioning happen only while the dialog is not displayable, which means before
    // its first showing or after it is disposed. Later showings keep the size and position the
    // user left.
    if (!dialog.isDisplayable()) {
      dialog.pack();
      dialog.setLocationRelativeTo(component);
    }
    dialog.setVisible(true);
  }
}
