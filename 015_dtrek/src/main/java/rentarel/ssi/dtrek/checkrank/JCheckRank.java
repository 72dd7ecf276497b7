/*
 * Swing customizer for a CheckRank step: an explanatory text pane sits above a labelled threshold
 * editor. The editor comes from StepPropertyEditorFactory, bound by the property name "threshold"
 * and the inherited warningSupport. setObject hands it the whole bean.
 */
package rentarel.ssi.dtrek.checkrank;

import java.awt.Component;
import java.beans.Customizer;
import java.beans.PropertyEditor;

import javax.swing.JLabel;
import javax.swing.JTextPane;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

public class JCheckRank extends JValidatingPanel
implements Customizer {
   private CheckRank ranker;
   /**
    * Field initialisers run after the superclass constructor, so the inherited warningSupport is
    * already available here.
    */
   private final PropertyEditor threshold =
      StepPropertyEditorFactory.createComponent("threshold", warningSupport);
   private final Component thresholdComp =
      threshold.getCustomEditor();
   private final JLabel thresholdLabel =
      new JLabel("Threshold:");
   private final JTextPane message = new JTextPane();

   public JCheckRank() {
      this.message.setText(
         "If the the result from the last ranking run meets or exceeds the threshold" +
         " then all sub-steps are executed.");
      // With no border and the panel's background, the text pane looks like a plain label.
      this.message.setBorder(null);
      this.message.setBackground(getBackground());

      // Columns and rows both use 4-pixel gutters. Column 1 takes its preferred width for the
      // label, and column 3 fills the remaining width for the editor.
      setLayout(new TableLayout(
         new double[][] {
            {4, TableLayout.PREFERRED, 4, TableLayout.FILL, 4},
            {4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4}
         }
      ));
      // Spans columns 1 through 3 of row 1, so the message stretches over both the label and the
      // editor columns.
      add(message, "1 1 3 1");
      add(thresholdLabel, "1 3 l c");
      add(thresholdComp, "3 3 f c");
   }

   public void setObject(Object checkRank) {
      // A non-CheckRank argument throws ClassCastException here, before the editor is touched.
      this.ranker = (CheckRank)checkRank;
      // The editor receives the bean itself, not the threshold number.
      threshold.setValue(checkRank);
   }
}
