package rentarel.ssi.director;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.toolbar.ToolBarOrganizer;

/**
 * A panel that shows a view below its title, with the view's toolbar
 * (if applicable) to the right of the title.
 */
public class JTitledToolbarPanel extends JPanel {
  /**
   * Creates a new panel from the given client view.
   * 
   * @param clientView The view to place in this panel.
   */
  public JTitledToolbarPanel (JView clientView) {
    // The title and the view's toolbar share a title row 29 pixels high; the view fills the row
    // below.
    super(new TableLayout(new double[][] {
        { TableLayout.FILL, TableLayout.PREFERRED },
        { 29, TableLayout.FILL }
    }));
    
    JLabel titleLabel = new JLabel(clientView.getTitle());
    Font font = titleLabel.getFont();
    titleLabel.setFont(font.deriveFont(14f).deriveFont(Font.BOLD));
    
    add(titleLabel, "0 0 l c");
    // The view spans both columns under the title.
    add(clientView, "0 1 1 1");

    // A toolbar is added only when the view sets "flexibleToolBar". Any value set must be a
    // ToolBarOrganizer, or the cast fails.
    Object toolBarOrganizerObject = clientView.getClientProperty("flexibleToolBar");
    if (toolBarOrganizerObject != null) {
      ToolBarOrganizer toolBarOrganizer = (ToolBarOrganizer) toolBarOrganizerObject;
      add(toolBarOrganizer.createToolBar(), "1 0 r c");
    }
  }
  
}
