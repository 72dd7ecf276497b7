/*
 * A visualization decorator that routes view handling to a docked main pane. It shows, hides and
 * raises views through the pane. It looks up views and tasks by name using the pane's view support
 * and task module, keyed by the category strings "view" and "task".
 */
package rentarel.ssi.core.swing.mainframe;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.swing.JView;

public class DockedVisualization extends VisualizationDecorator {


  private final JDockedMainPane mainPane;


  public DockedVisualization(JDockedMainPane pane, Visualization vis) {
    super(vis);
    mainPane = pane;
  }


  public Visualization decorate(Visualization nextInChain) {
    // The decorator returns itself and does not wrap the given visualization.
    return this;
  }



  public boolean showView(JView view) {
    return mainPane.showView(view);
  }

  public boolean hideView(JView view) {
    return mainPane.hideView(view);
  }

  public boolean bringViewToFront(JView view) {
    return mainPane.bringToFront(view);
  }


  public void show(String name, Object category) {
    // Categories are compared by their toString text, so any object whose string is "view" or
    // "task" works; other categories are ignored.
    if (category.toString().equals("view")) {
      JView view = mainPane.taskVs.viewForName(name);
      if (view != null) mainPane.bringToFront(view);
    }
    else if (category.toString().equals("task")) {
      mainPane.taskModule.setTask(name);
    }
  }

  public String[] getRegistered(Object category) {
    String[] results;
    if (category.toString().equals("view")) {
      results = mainPane.taskVs.viewNames();
    }
    else if (category.toString().equals("task")) {
      results = mainPane.taskModule.getTaskList();
    }
    else results = new String[0];

    return results;
  }


  public void dispose() {
    // Disposal goes through the pane's shared view support, not through the wrapped visualization.
    mainPane.taskVs.dispose(this);
  }

}
