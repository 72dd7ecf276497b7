/*
 * Shows a scan set's templates in a three-column table (template radio button, available images,
 * images to use) and forwards every call to the package's table model, which holds all the state.
 * The cells hold live Swing components, so the component renderer and editor are registered and
 * clicks reach the radio buttons and text fields directly. Each model event repaints the panel and
 * is passed on as a ChangeEvent to the chooser's own listeners, so callers can re-read the
 * selection after any edit. Calls must come from the event dispatch thread, as the model asserts.
 */
package rentarel.ssi.corex.singlextal.swing.imagechooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.swing.table.SmartTableColumnModel;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.core.util.SequenceString;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;

public class JImageChooser extends JPanel {

  private final ICTableComponentsModel model;
  private final ListenerList listeners = new ListenerList();

  public static void main(String[] args) {
    final JImageChooser jic = new JImageChooser();
    ScanSet set = new ScanSet();
    ScanTemplate cytidine = ScanTemplate.createFromTemplate(
        "C:/Data/CCD_AFC8/Cytidine/cytidine????.img");
    set.add(new ScanDescriptor(cytidine, 1, 20));
    ScanTemplate cytidine2 = ScanTemplate.createFromTemplate(
        "C:/Data/CCD_AFC8/Cytidine/cytidine????.img");
    set.add(new ScanDescriptor(cytidine2, 361, 120));
    ScanTemplate cytidineScreen = ScanTemplate.createFromTemplate("C:/Data/CCD_AFC8/Cytidine/cytidine_screen????.img");
    set.add(new ScanDescriptor(cytidineScreen, 1, 4));
    jic.setScanSet(set);
    
    JPanel p = new JPanel(new BorderLayout());
    p.add(new JHeadingPanel("Test", jic.getWarningSupport()), BorderLayout.NORTH);
    p.add(jic);
    
    JFrame frm = new JFrame();
    frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frm.getContentPane().add(p);
    frm.pack();
    frm.setLocationRelativeTo(null);
    frm.setVisible(true);
  }

  public JImageChooser() {
    model = new ICTableComponentsModel();

    // The model fires on every keystroke in a to-use field and several times per scan set rebuild,
    // so listeners can be notified more than once per change.
    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent tme) {
        JImageChooser.this.repaint();
        JImageChooser.this.fireStateChanged();
      }
    });
    final JTable table = new JTable(model);
    table.setRowHeight(table.getRowHeight() + 10); // Space is used by buttons
    
    // Set up column model
    TableColumnModel tcm = new SmartTableColumnModel(Preferences.userNodeForPackage(JImageChooser.class));
    
    // Columns are added by hand because the table gets a replacement column model; each header
    // comes from the model's column name.
    for(int i = 0; i < model.getColumnCount(); i++) {
      TableColumn column = new TableColumn(i);
      column.setHeaderValue(model.getColumnName(i));
      tcm.addColumn(column);
    }

    table.setColumnModel(tcm);
    
    // The model reports each column's class as the class of its row 0 component (radio button,
    // label, panel). JTable searches superclasses for a default renderer or editor, so this
    // Component entry covers all three.
    table.setDefaultRenderer(Component.class, new ComponentRenderer());
    table.setDefaultEditor(Component.class, new ComponentEditor());

    setLayout(new BorderLayout());
    add(new JScrollPane(table));
  }
  
  public void setScanSet(ScanSet s) { model.setScanSet(s); }
  
  /**
   * Gets the selected template
   */
  public ScanTemplate getSelectedTemplate() { return model.getSelectedTemplate(); }
  
  /**
   * Returns the selected images to use for the selected template
   * @throws java.lang.IllegalStateException if the entered image sequence is illegal
   */
  public SequenceString getSelectedImages() throws IllegalStateException {
    // When no template is selected this returns an empty sequence rather than throwing.
    return model.getSelectedImages();
  }
  
  /**
   * Sets the selected template
   * If there is no match, no template is set
   */
  public void setSelectedTemplate(ScanTemplate t) {
    // The model's boolean result, false when no template matches, is dropped here.
    model.setSelectedTemplate(t);
  }
  
  /**
   * Assigns all the images to use for the selected template
   */
  public void setSelectedImages(SequenceString iseq) {
    // Does nothing when no template is selected.
    model.setSelectedImages(iseq);
  }
  
  /**
   * Holds only the warnings of the selected row's text field, swapped whenever the selection
   * changes.
   */
  public WarningSupport getWarningSupport() { return model.getWarningSupport(); }
  
  /**
   * Sets whether only contiguous sequences of images are allowed
   */
  public void setOnlyContiguousImages(boolean contiguous) {
    // The flag is read only when a field's text next changes, so text already entered is not
    // rechecked.
    model.setOnlyContiguousImages(contiguous);
  }
  
  public void addRefreshListener(ActionListener l) {
    // The Refresh item is shared by every row's popup menu, so the listener fires whichever row it
    // was chosen from.
    model.addRefreshListener(l);
  }

  /**
   * Adds a <code>ChangeListener</code> to the chooser.
   */
  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  /**
   * Removes a <code>ChangeListener</code> from the chooser.
   */
  public void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }

  /**
   * Notifies the change listeners whenever the table model changes
   */
  protected void fireStateChanged() {
    EventListener[] list = listeners.getListenerList();
    ChangeEvent event  = new ChangeEvent(this);
    
    for(int i = 0; i < list.length; i++) {
      ((ChangeListener)list[i]).stateChanged(event);
    }
  }
}
