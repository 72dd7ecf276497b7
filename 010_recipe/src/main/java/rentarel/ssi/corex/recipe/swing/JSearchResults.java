/*
 * Lists search results for picking and shows the properties panel of the selected result on the
 * right. It reports an error when a selection is required but none is made. Every list element
 * must be a Utilities.SearchWrapper, since both the selection handler and getSelectedSteps cast to
 * it.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.corex.recipe.Utilities;

public class JSearchResults extends JValidatingPanel {

  private final JList jlist;
  private boolean require = false;

  public JSearchResults(final List searchResults) {
    jlist = new JList(searchResults.toArray());
    final JPanel bottom = new JPanel(new BorderLayout());
    jlist.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(final ListSelectionEvent e) {
        selectionChanged(bottom);
      }
    });
    // Selecting the first row after the listener is attached fills the properties panel straight
    // away.
    jlist.setSelectedIndex(0);
    final JScrollPane jsp = new JScrollPane(jlist);
    setLayout(new BorderLayout());
    add(jsp, BorderLayout.CENTER);
    add(bottom, BorderLayout.EAST);
  }

  public void setSelectionMode(final int mode) {
    jlist.setSelectionMode(mode);
  }

  /**
   * Takes effect on the next selection change; the current warning state is not recomputed here.
   */
  public void setRequireSelection(final boolean require) {
    this.require = require;
  }

  private void selectionChanged(final JPanel bottomPanel) {
    // Old warnings and the previous properties panel are cleared first, so nothing from the last
    // selection lingers.
    warningSupport.removeAll();
    bottomPanel.removeAll();
    if (jlist.getSelectedIndex() == -1) {
      if (require) {
        warningSupport.putError(jlist, "No recipe is selected");
      }
    } else {
      final Utilities.SearchWrapper w = (Utilities.SearchWrapper) jlist.getSelectedValue();
      bottomPanel.add(w.createProperties());
    }
    bottomPanel.revalidate();
    bottomPanel.repaint();
  }

  public Utilities.SearchWrapper[] getSelectedSteps() {
    // getSelectedValues returns Object[], so the values are copied into a typed array; an empty
    // selection gives an empty array.
    final List list = Arrays.asList(jlist.getSelectedValues());
    return (Utilities.SearchWrapper[]) list.toArray(new Utilities.SearchWrapper[list.size()]);
  }
}
