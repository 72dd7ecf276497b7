/*
 * Shows a recipe's variables as a grid in which each variable has a toolbar with a Remove button
 * and a panel, titled with its name, that holds a JavaBeans property editor for its value.
 * setObject wraps the variables in a RecipeVariablesTableModel and builds one grid row per model
 * row. After that, model insert, delete and update events add a row, remove a row or push the new
 * value into that row's editor. componentsList and editorsList stay index-aligned with the model
 * rows. Values edited in a property editor are put back into the variables, and each editor's
 * warning support is merged into this panel's own.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import rentarel.ssi.core.beans.Utilities;
import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.event.RecipeVariablesAdapter;

public class JRecipeVariables extends JValidatingPanel
                              implements Customizer {
	
  static {
	// Runs once when the class loads, before any instance looks up property editors.
	Utilities.register();
  }
  private RecipeVariables recipeVariables;
  private RecipeVariablesTableModel model;
  private final TableLayout tableLayout;
  private final JPanel table = new JPanel();
  /**
   * Holds one Component[] {toolbar, panel} per variable at the variable's model index; editorsList
   * holds the matching PropertyEditorSupport at the same index.
   */
  private final ArrayList componentsList = new ArrayList();
  private final ArrayList editorsList = new ArrayList();
  private static final ImageIcon ADD_ICON =
          new ImageIcon(JRecipeVariables.class.getResource("/images/Add16.gif"));
  private static final ImageIcon REMOVE_ICON =
          new ImageIcon(JRecipeVariables.class.getResource("/images/Delete16.gif"));

  /**
   * Registers the int editor's class for Integer, then prints what PropertyEditorManager finds for
   * Long, Integer and int.
   */
  public static void main( String[] args ) {
	PropertyEditor editor = PropertyEditorManager.findEditor( int.class );
	PropertyEditorManager.registerEditor( Integer.class, editor.getClass() );
    System.out.println(PropertyEditorManager.findEditor(Long.class));
	System.out.println(PropertyEditorManager.findEditor(Long.class));
	System.out.println(PropertyEditorManager.findEditor(Integer.class));
	System.out.println(PropertyEditorManager.findEditor(int.class));
  }

  public JRecipeVariables() {
	// Columns are a 4-pixel margin, the remove toolbar at minimum width, a 4-pixel gap, the editor
	// filling the rest and a 4-pixel margin; rows start with only a 2-pixel top row, and insertRow
	// adds two rows per variable.
	this.tableLayout = new TableLayout ( new double[] [] { {4, TableLayout.MINIMUM, 4, TableLayout.FILL, 4}, {2} });
	this.table.setLayout(this.tableLayout);

	setLayout ( new BorderLayout ());
    add (new JHeadingPanel("Recipe variables", this.warningSupport), BorderLayout.NORTH );
    add(new JScrollPane(this.table));
  }

  public JRecipeVariables(RecipeVariables recipeVariables) {
    this();
    setObject(recipeVariables);
  }

  public void setObject(Object o) {
    this.recipeVariables = (RecipeVariables) o;
    this.model = new RecipeVariablesTableModel(this.recipeVariables);
    this.model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent ev) {
        modelChanged(ev);
      }

    });
    // Builds grid rows for the variables present now; later additions and removals arrive through
    // modelChanged.
    for (int i = 0; i < this.model.getRowCount(); i++) {
      insertRow(i);
    }
  }

  /**
   * Only the event's first row is used. On UPDATE, the row's existing property editor receives the
   * model's new value and no components are rebuilt.
   */
  private void modelChanged(TableModelEvent e) {
    if (e.getType() == TableModelEvent.INSERT) {
      insertRow(e.getFirstRow());
    } else if (e.getType() == TableModelEvent.DELETE) {
      deleteRow(e.getFirstRow());
    } else if (e.getType() == TableModelEvent.UPDATE) {
      int row = e.getFirstRow();
      PropertyEditorSupport pe = (PropertyEditorSupport) this.editorsList.get(row);
      pe.setValue(this.model.getValueAt(row, RecipeVariablesTableModel.VALUE_COLUMN));
    }
    this.table.revalidate();
    this.table.repaint();
  }

  private void deleteRow(int r) {
    // each variable occupies a content row followed by a spacer row
    int row = r * 2 + 1;
    Component[] components = (Component[]) this.componentsList.remove(r);
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof JComponent) {
        WarningSupport ws = (WarningSupport)
                ((JComponent) components[i]).getClientProperty("warningSupport");
        if (ws!=null) {
          this.warningSupport.removeComposite(ws);
        }
      }
      this.table.remove(components[i]);
    }
    // The spacer row is deleted first, so index row still names the content row when it is deleted
    // next.
    this.tableLayout.deleteRow(row + 1);
    this.tableLayout.deleteRow(row);
    ((PropertyEditorSupport) this.editorsList.remove(r)).dispose();
  }

  /**
   * Example: r 0 inserts content row 1 and spacer row 2, and every later row shifts down by two.
   * The key's toString labels the row and titles the panel, so the key must not be null.
   */
  private void insertRow(int r) {
    int row = r * 2 + 1;
    this.tableLayout.insertRow(row, TableLayout.PREFERRED);
    this.tableLayout.insertRow(row + 1, 2);
    Object key = this.model.getValueAt(r, RecipeVariablesTableModel.NAME_COLUMN);
    String remCon = "1 " + row + " l t";
    JToolBar jt = new JToolBar();
    jt.setFloatable(false);
    jt.setRollover(true);
    jt.add(new Remove(this.recipeVariables, key));
    this.table.add(jt, remCon);
    JLabel name = new JLabel(key.toString());
    Object value = this.model.getValueAt(r, RecipeVariablesTableModel.VALUE_COLUMN);
    PropertyEditorSupport pe = new PropertyEditorSupport(key, value);
    Component editor = pe.getCustomEditor();
    JPanel p = new JPanel(new BorderLayout());
    p.add(editor);
    p.setBorder(BorderFactory.createTitledBorder(key.toString()));
    String panCon = "3 " + row + " f f";
    this.table.add(p, panCon);
    this.componentsList.add(r, new Component[]{jt, p});
    this.editorsList.add(r, pe);
  }

  /**
   * Appends a placeholder row with name "Name" and value "Value" to the table model.
   */
  private static class Add
          extends AbstractAction {
    private final RecipeVariablesTableModel model;

    private Add(RecipeVariablesTableModel model) {
      super("Add",
              ADD_ICON);
      this.model = model;
    }

    public void actionPerformed(ActionEvent ev) {
      this.model.addRow(new Object[]{"Name", "Value"});
    }

  }

  /**
   * Enabled only while no reference to its key exists. On each keyReferenceChange that names this
   * key, it asks the variables again whether the key is referenced.
   */
  private static class Remove
          extends AbstractAction {
    private final RecipeVariables recipeVariables;
    private final Object key;

    private Remove(RecipeVariables recipeVariables, Object key) {
      super("Remove",
              REMOVE_ICON);
      this.recipeVariables = recipeVariables;
      this.key = key;
      recipeVariables.addMapListener(new RecipeVariablesAdapter() {
        public void keyReferenceChange(MapEvent ev) {
          referenceChange(ev);
        }
      });
      setEnabled(!recipeVariables.keyIsReferenced(key.toString()));
    }

    private void referenceChange(MapEvent ev) {
      if (this.key.equals(ev.getKey())) {
        setEnabled(!this.recipeVariables.keyIsReferenced(this.key.toString()));
      }
    }

    public void actionPerformed(ActionEvent ev) {
      this.recipeVariables.remove(this.key);
    }

  }

  /**
   * Couples one variable to a property editor chosen by its value's runtime class, so the value
   * must not be null. The editor's component is disabled when the variable is not editable.
   */
  private class PropertyEditorSupport
          implements PropertyChangeListener {
    private final Object variableName;
    private final PropertyEditor editor;
    private final Component editorComponent;

    private PropertyEditorSupport(Object variableName, Object value) {
      this.variableName = variableName;
      this.editor = PropertyEditorManager.findEditor(value.getClass());
      this.editor.setValue(value);
      this.editor.addPropertyChangeListener(this);
      this.editorComponent = this.editor.getCustomEditor();
      this.editorComponent.setEnabled( recipeVariables.isEditable( variableName ));
      if (this.editorComponent instanceof JComponent) {
        WarningSupport ws = (WarningSupport)
               ((JComponent) this.editorComponent).getClientProperty("warningSupport");
        if (ws != null) {
          JRecipeVariables.this.warningSupport.addComposite(ws);
        }
      }
    }

    public Component getCustomEditor() {
      return (this.editorComponent);
    }

    public void setValue(Object value) {
      this.editor.setValue(value);
    }

    /**
     * java.beans property editors report a new value with a null property name. Only such events,
     * with a non-null value for an editable variable, are put back into the variables.
     */
    public void propertyChange(PropertyChangeEvent ev) {
      if (ev.getPropertyName() == null
              && this.editor.getValue() != null
              && JRecipeVariables.this.recipeVariables.isEditable(this.variableName)) {
        JRecipeVariables.this.recipeVariables.put(this.variableName, this.editor.getValue());
      }
    }

    /**
     * Called from deleteRow, so a removed row stops writing into the variables and its warnings
     * stop counting toward this panel.
     */
    public void dispose() {
      this.editor.removePropertyChangeListener(this);
      if (this.editorComponent instanceof JComponent) {
        WarningSupport ws = (WarningSupport)
            ((JComponent) this.editorComponent).getClientProperty("warningSupport");
        if (ws != null) {
          JRecipeVariables.this.warningSupport.removeComposite(ws);
        }
      }
    }

  }

}
