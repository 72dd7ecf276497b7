/*
 * A table for editing the samples of one job. setJob loads column preferences keyed by the job
 * type's text and rebuilds the columns from the type's SampleInfo. It then installs the job as the
 * model, or an empty model when the job is null. The active property gets a fixed narrow column,
 * and the target property is left out unless showTarget is set. Editors are chosen per cell: a
 * checkbox for Boolean properties, an editable history combo box for the target, a shared combo
 * box for enumerated values, and a borderless text field otherwise. Cells with bad values use the
 * bad-value renderer.
 */
package rentarel.ssi.director;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import rentarel.ssi.core.swing.HistoryComboBoxModel;
import rentarel.ssi.core.swing.table.ComboBoxCellEditor;
import rentarel.ssi.core.swing.table.SmartTableColumnModel;
import rentarel.ssi.director.util.ArrayComboBoxModel;
import rentarel.ssi.director.util.BadValueRenderer;
import rentarel.ssi.director.util.JConcurrentProcessTable;

public class JJobTable extends JConcurrentProcessTable {
  /**
   * The column model is kept for the table's whole life and filled by hand on each setJob.
   */
  private final SmartTableColumnModel cm = new SmartTableColumnModel("Job Table");
  private final BadValueRenderer badValueRenderer = new BadValueRenderer(this);
  private final JTextField textField = new JTextField();
  private final TableCellEditor textCellEditor = new DefaultCellEditor(textField);
  private final ArrayComboBoxModel comboBoxModel = new ArrayComboBoxModel();
  private final JComboBox comboBox = new JComboBox(comboBoxModel);
  private final ComboBoxCellEditor comboBoxCellEditor;
  private final TableCellEditor booleanCellEditor = new DefaultCellEditor(new JCheckBox());
  // custom editor for target
  private final JComboBox targetComboBox;
  private final TableCellEditor targetCellEditor;

  private final boolean showTarget;

  public JJobTable(JobController jobController, boolean showTarget) {
    this.showTarget = showTarget;
    // Automatic column creation is turned off so that setModel keeps the hand-built columns
    // instead of replacing them. This must come before any setModel call.
    setAutoCreateColumnsFromModel(false);
    setColumnModel(cm);
    textField.setBorder(null);

    // The target editor is an editable combo box backed by a history model, so entries typed
    // earlier can be chosen again.
    targetComboBox = new JComboBox(new HistoryComboBoxModel("TargetInstrumentHistory",8));

    targetComboBox.setEditable(true);
    targetComboBox.setBorder(null);
    targetCellEditor = new ComboBoxCellEditor(targetComboBox);

    comboBoxCellEditor = new ComboBoxCellEditor(comboBox);

    setColumnSelectionAllowed(true);
    setAutoResizeMode(AUTO_RESIZE_OFF);
  }

  public void setJob(Job job) {
    if (job == null) {
      setModel(new DefaultTableModel(0, 0));
    } else {
      // Preferences are keyed by the job type's text and loaded before the columns are rebuilt.
      cm.setPreferences(job.getType().toString());
      // remove old columns
      while (cm.getColumnCount() > 0) {
        cm.removeColumn(cm.getColumn(0));
      }

      TableColumn tc;
      SampleInfo sampleInfo = job.getType().getSampleInfo();

      for (int counter = 0; counter < sampleInfo.getPropertyCount(); counter++) {
        // The active property gets a fixed 22-pixel column with a blank header, like the queue
        // table's first column.
        if (counter == sampleInfo.getPropertyIndex(SampleInfo.ACTIVE)) {
          tc = new TableColumn(counter, 22);
          tc.setHeaderValue(" ");
          tc.setMaxWidth(22);
          tc.setResizable(false);
          cm.addColumn(tc);
        }
        else if (showTarget || counter != sampleInfo.getPropertyIndex(SampleInfo.TARGET)) {
          // only add the Target column if we _were_ asked to show it.
            tc = new TableColumn(counter);
            tc.setHeaderValue(sampleInfo.getPropertyDisplayName(counter));
            cm.addColumn(tc);
        }
      }

      // The model is set after the columns so that each column's model index already matches a
      // sample property.
      setModel(job);
    }
  }

    public TableCellEditor getCellEditor(int row, int column) {
        Job job = (Job)getModel();
        SampleInfo sampleInfo = job.getType().getSampleInfo();
        int modelColumn = convertColumnIndexToModel(column);

        // The Boolean check comes first, so Boolean properties always get the checkbox editor
        // whatever their other settings.
        if (sampleInfo.getPropertyType(modelColumn) == Boolean.class) {
            return getDefaultEditor(Boolean.class);
        }

        // target column
        if (modelColumn == 4) {
            return targetCellEditor;
        }

        Object arr[] = sampleInfo.getPropertyEnumeration(modelColumn);

        if (arr != null) {
            // Each enumerated column reloads the shared combo box model with its own values before
            // the editor is returned.
            comboBoxModel.setArray(arr);
            return comboBoxCellEditor;
        }

        // Any other property is edited as text in a field whose border was removed so it fits the
        // cell.
        return textCellEditor;
    }

  public TableCellRenderer getCellRenderer(int row, int column) {
    Job job = (Job)getModel();
    Sample sample = job.getSample(row);

    // Bad values are checked per sample and per model column, so only the offending cells use the
    // bad-value renderer.
    if (sample.isBadValue(convertColumnIndexToModel(column))) {
      return badValueRenderer;
    }
    else {
      return super.getCellRenderer(row, column);
    }
  }
}
