package rentarel.ssi.core.step;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.JView;

/**
 * A class used to show a view from an action
 */
public class ViewAction extends AbstractAction {

  private final JView view;

  private final Visualization vis;

  /**
   * Creates a new view action
   * 
   * @param view
   *          The view to be shown
   * @param vis
   *          The visualization in which the view is shown
   * @param icon
   *          An icon associated with this acttion
   * @param menuPath
   *          A string indicating the path to add this action.
   */
  public ViewAction(JView view, Visualization vis, Icon icon, String menuPath) {
    // The name is taken from the view's title once, so later title changes do not reach the
    // action.
    super(view.getTitle(), icon);
    this.view = view;
    this.vis = vis;
    // This is the same key as Step.MENU_PATH.
    super.putValue("menuPath", menuPath);
  }

  public void actionPerformed(ActionEvent e) {
    vis.showView(view);
  }

}
