/*
 * Lets the user choose a Resolution with three radio buttons (corner, edge, custom), where custom
 * also takes min and max numbers. Both button clicks and edits to the number fields build a new
 * Resolution and pass it to setResolution. setResolution stores the value, updates the widgets
 * unless the change came from them, and notifies registered ChangeListeners. Two flags break the
 * loop between widgets and model: guiChanged is set while the widgets push a value in, and
 * modelChanged is set while setResolution rewrites the widgets.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.EventListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.dtrek.Resolution;

/**
* A GUI which allows a user to specify minimum and maximum resolutions.
*/
public class JResolution extends JValidatingPanel implements ActionListener, DocumentListener {

  private final JRadioButton corner, edge, custom;
  private final JDoubleField min, max;
  private final JLabel minLabel, maxLabel;
  private Resolution resolution = null;
  /**
   * While true, setResolution only stores and announces the value, so a change that began in the
   * widgets does not rewrite them.
   */
  private boolean guiChanged = false;
  /**
   * While true, the document and button handlers triggered by setResolution's own setText and
   * selection calls skip building a new Resolution from half-updated text.
   */
  private boolean modelChanged = false;
  private final ListenerList listeners = new ListenerList();
  
  public JResolution () {
    corner = new JRadioButton("Corner");
    edge = new JRadioButton("Edge");
    custom = new JRadioButton("Custom");
    min = new JDoubleField("0");
    max = new JDoubleField("0");
    minLabel = new JLabel("Min:");
    maxLabel = new JLabel("Max:");
    ButtonGroup bg = new ButtonGroup();
    bg.add(corner);
    bg.add(edge);
    bg.add(custom);
    corner.setSelected(true);
    corner.addActionListener(this);
    edge.addActionListener(this);
    custom.addActionListener(this);
    // Disables the number fields to match the preselected Corner button; the document listeners
    // are only added afterwards, so the field defaults cannot trigger changedUpdate here.
    actionPerformed(null);
    
    min.getDocument().addDocumentListener(this);
    max.getDocument().addDocumentListener(this);
    
    // Column 1 is a 40-pixel indent: the radio buttons span columns 1 to 5, while the Min/Max
    // labels start at column 3, so they sit indented under Custom.
    double b=5, f=TableLayout.FILL, p=TableLayout.PREFERRED, s=40;
    double[][] size = {{b, s, b, p, b, f, b }, 
                       {b, p, 2, p, 2, p, 2, p, 2, p, b} };
    setLayout(new TableLayout(size));
    add(corner, "1 1 5 1");
    add(edge, "1 3 5 3");
    add(custom, "1 5 5 5");
    add(minLabel, "3 7 l c");
    add(min, "5 7 f c");
    add(maxLabel, "3 9 l c");
    add(max, "5 9 f c");
    
    // Runs through the full model path so the panel starts in a consistent Corner state.
    setResolution(Resolution.cornerInstance());
  }
  
  /**
  * Sets the resolution describes by this GUI.
  */
  public void setResolution (Resolution resolution) {
    this.resolution = resolution;
    if (!guiChanged) {
      modelChanged = true;
      if (this.resolution.isCorner()) {
        corner.setSelected(true);
      }
      else if (this.resolution.isEdge()){
        edge.setSelected(true);
      }
      else {
        custom.setSelected(true);
        // Writes the custom bounds with at most four fraction digits and no grouping, so 0.123456
        // shows as 0.1235.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(4);
        nf.setGroupingUsed(false);
        min.setText(nf.format(this.resolution.getMin(null, null, -1)));
        max.setText(nf.format(this.resolution.getMax(null, null, -1)));
        // changedUpdate is suppressed during these setText calls, so errors left by earlier
        // invalid text must be cleared here.
        warningSupport.remove(min);
        warningSupport.remove(max);
      }
      // Only refreshes which fields are enabled; with modelChanged set it builds no new
      // Resolution.
      actionPerformed(null);
      modelChanged = false;
    }
    // Listeners are notified on both paths, whether the value came from outside or from the
    // widgets.
    fireStateChanged();
  }
  
  /**
  * Returns the resolution which describes the state of this GUI.
  */
  public Resolution getResolution () {
    return resolution;
  }

  /**
  * Called when the radio buttons are changed.
  */
  public void actionPerformed (ActionEvent ae) {
    min.setEnabled(custom.isSelected());
    max.setEnabled(custom.isSelected());
    min.setEditable(custom.isSelected());
    max.setEditable(custom.isSelected());
    // Skipped when setResolution selected the button itself, so an outside value is not replaced.
    if (!modelChanged) {
      if (custom.isSelected()) {
        // Custom takes its value from whatever the text fields currently hold.
        changedUpdate(null);
      }
      else {
        Resolution res = Resolution.cornerInstance();
        if (edge.isSelected()) {
          res = Resolution.edgeInstance();
        }
        guiChanged = true;
        setResolution(res);
        guiChanged = false;
        warningSupport.remove(min);
        warningSupport.remove(max);
      }
    }
  }

  public void changedUpdate (DocumentEvent e) {
    if (!modelChanged) {
      // These locals shadow the fields, hence this.min and this.max below. A field that fails to
      // parse keeps 0 and gets an error, so the text "abc" in Min still yields a custom resolution
      // with min 0.
      double min = 0, max = 0;
      warningSupport.remove(this.min);
      try {
        min = this.min.doubleValue();
      }
      catch (NumberFormatException nfe) {
        warningSupport.putError(this.min, "Min resolution must be a number");
      }
      warningSupport.remove(this.max);
      try {
        max = this.max.doubleValue();
      }
      catch (NumberFormatException nfe) {
        warningSupport.putError(this.max, "Max resolution must be a number");
      }
      // Each keystroke produces a new custom Resolution and a change event.
      guiChanged = true;
      setResolution(Resolution.customInstance(min, max));
      guiChanged = false;
    }
  }

  public void insertUpdate (DocumentEvent e) {
    changedUpdate(e);
  }

  public void removeUpdate (DocumentEvent e) {
    changedUpdate(e);
  }

  public void setEnabled (boolean enabled) {
    super.setEnabled(enabled);
    // The number fields stay disabled unless the panel is enabled and Custom is selected.
    min.setEnabled(enabled && custom.isSelected());
    max.setEnabled(enabled && custom.isSelected());
    minLabel.setEnabled(enabled);
    maxLabel.setEnabled(enabled);
    corner.setEnabled(enabled);
    edge.setEnabled(enabled);
    custom.setEnabled(enabled);
  }
  
  public void addChangeListener (ChangeListener l) {
    listeners.add(l);
  }
  
  public void removeChangeListener (ChangeListener l) {
    listeners.remove(l);
  }
  
  protected void fireStateChanged () {
    // The loop walks the array returned at this moment, and every listener gets the same event
    // object.
    EventListener[] l = listeners.getListenerList();
    ChangeEvent ce = new ChangeEvent(this);
    for (int i=0; i<l.length; i++) {
      ((ChangeListener)l[i]).stateChanged(ce);
    }
  }
}
