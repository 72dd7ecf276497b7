/*
 * Editor panel for a Find step, built on JImageStep. The image chooser fills the custom panel. The
 * advanced panel holds the sigma, minimum-pixel and peak-filter editors, the rank checkbox and the
 * files-preset button. The editors are created by property name from StepPropertyEditorFactory,
 * and setStep gives each of them the whole Find bean. The rank checkbox listener writes straight
 * to find, which stays null until setStep has run.
 */
package rentarel.ssi.dtrek.find;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JImageStep;

public class JFind extends JImageStep {
   private Find find;
   private final PropertyEditor sigma =
      StepPropertyEditorFactory.createComponent("sigma", warningSupport);
   private final PropertyEditor minPixel =
      StepPropertyEditorFactory.createComponent("minPixelValue", warningSupport);
   private final PropertyEditor peakFilter =
      StepPropertyEditorFactory.createComponent("peakFilter", warningSupport);
   /**
    * Unlike the other values, rank has no property editor, so it is synced by hand: setStep reads
    * it and the listener writes it.
    */
   private final JCheckBox rank     = new JCheckBox("Get ranking info");
   private final JLabel    sigmaLabel = new JLabel("I/sigma:");
   private final JLabel    minPixelLabel = new JLabel("Min pixel:");
   private final JLabel    peakFilterLabel = new JLabel("Peak filter:");
   /**
    * Matches the range Find.setPeakFilter accepts, one through nine; values outside it are vetoed.
    */
   private final JLabel    ofNineLabel = new JLabel("of 9");
   private final Component sigmaComponent    = sigma.getCustomEditor();
   private final Component minPixelComponent = minPixel.getCustomEditor();
   private final Component peakFilterComponent = peakFilter.getCustomEditor();

   public JFind() {
      rank.addActionListener(
         new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               find.setRank(rank.isSelected());
            }
         }
      );

      customPanel.setLayout(new BorderLayout());
      customPanel.add(imageChooser);

      // Zero-width outer edges with 4-pixel gaps between cells. The three columns hold labels, a
      // filling editor column and a trailing label; rows 1 to 9 hold one control each.
      advPanel.setLayout(new TableLayout(
         new double[][] {
            {0, TableLayout.PREFERRED, 4, TableLayout.FILL, 4, TableLayout.PREFERRED, 0},
            {0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4,
                TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 0}
         }
      ));
      advPanel.add(sigmaLabel, "1 1 l c");
      advPanel.add(sigmaComponent, "3 1 f c");
      advPanel.add(minPixelLabel, "1 3 l c");
      advPanel.add(minPixelComponent, "3 3 f c");
      advPanel.add(peakFilterLabel, "1 5 l c");
      advPanel.add(peakFilterComponent, "3 5 f c");
      advPanel.add(ofNineLabel, "5 5 l c");
      // Spans columns 1 through 5 of row 7, so the checkbox text is not squeezed into the label
      // column.
      advPanel.add(rank, "1 7 5 7");
      advPanel.add(filesPresetButton, "1 9 l c");
   }

   public void setStep(DtrekStep step) {
      super.setStep(step);
      // A DtrekStep that is not a Find throws ClassCastException here, after the superclass has
      // already taken it.
      this.find = (Find)step;
      sigma.setValue(find);
      minPixel.setValue(find);
      peakFilter.setValue(find);
      // setSelected fires no ActionEvent, so loading the value does not call find.setRank back.
      rank.setSelected(find.getRank());
   }

   /**
    * Extends the inherited enable toggle to every control in the advanced panel, labels included.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      sigmaComponent.setEnabled(enabled);
      sigmaLabel.setEnabled(enabled);
      minPixelComponent.setEnabled(enabled);
      minPixelLabel.setEnabled(enabled);
      peakFilterComponent.setEnabled(enabled);
      peakFilterLabel.setEnabled(enabled);
      ofNineLabel.setEnabled(enabled);
      rank.setEnabled(enabled);
   }
}
