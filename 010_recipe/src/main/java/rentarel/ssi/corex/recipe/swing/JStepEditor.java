/*
 * Builds the parameter editor for one recipe step. It asks BeanInfoFactory for the step class's
 * bean descriptor, creates the declared customizer, hands it the step, and places it under a
 * heading panel titled with the step name. A customizer can share its WarningSupport through the
 * "warningSupport" client property, which this panel adopts and republishes under the same key.
 * The panel also listens to the step's recipe context and shows a pause marker in the heading
 * while the context reports that the step blocks for user input.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.BeanDescriptor;
import java.beans.Customizer;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.BeanInfoFactory;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;

public class JStepEditor extends JPanel implements StepListener {

  private static final URL pauseUrl
          = JStepEditor.class.getResource("/rentarel/ssi/corex/recipe/images/Pause16.gif");
  private static final Icon PAUSE_ICON = new ImageIcon(pauseUrl);
  private final StepWrapper stepWrapper;
  private final JHeadingPanel headingPanel;

  public JStepEditor(final StepWrapper stepWrapper, final boolean editable) {
    this.stepWrapper = stepWrapper;
    final Object recipeStep = stepWrapper.getStep();
    // The customizer class must be a Component that implements Customizer, since the new instance
    // is cast to both.
    final BeanDescriptor descr = BeanInfoFactory.getBeanInfo(recipeStep.getClass()).getBeanDescriptor();
    Component gui = null;
    WarningSupport warningSupport = new WarningSupport();
    if (descr != null) {
      final Class customizerClass = descr.getCustomizerClass();
      if (customizerClass != null) {
        // An instantiation failure only prints the stack trace; gui stays null and the fallback
        // label is used.
        try {
          gui = (Component) customizerClass.newInstance();
          ((Customizer) gui).setObject(recipeStep);
          if (gui instanceof JComponent) {
            final WarningSupport o = (WarningSupport) ((JComponent) gui).getClientProperty("warningSupport");
            if (o != null) {
              warningSupport = o;
            }
          }
        } catch (InstantiationException ex) {
          ex.printStackTrace();
        } catch (IllegalAccessException ex) {
          ex.printStackTrace();
        }
      }
    }
    if (gui == null) {
      gui = new JLabel("This bean does not provide a custom editor");
    }
    stepWrapper.getRecipeContext().addStepListener(this);
    setLayout(new BorderLayout());
    add(gui);
    headingPanel = new JHeadingPanel(recipeStep.toString() + " Parameters",
            warningSupport);
    headingPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
    add(headingPanel, BorderLayout.NORTH);
    putClientProperty("warningSupport", warningSupport);
    // Called with null once headingPanel exists, to show the pause marker for the initial state;
    // the handler never reads its event.
    stepBlocksChanged(null);
  }

  private void stepRunning(StepWrapper stepWrapper) {
  }

  private void stepFinished(StepWrapper stepWrapper) {
  }

  /**
   * Running and finished events are passed to the Swing event thread with invokeLater, and the
   * wrapper is read from the event before queuing.
   */
  public void stepRunning(final StepEvent se) {
    final StepWrapper w = se.getStepWrapper();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        stepRunning(w);
      }
    });
  }

  public void stepFinished(final StepEvent se) {
    final StepWrapper w = se.getStepWrapper();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        stepFinished(w);
      }
    });
  }

  /**
   * The marker is added and removed by its text and icon, so both calls must use the same pair.
   * Unlike the running and finished events, this runs on the calling thread.
   */
  public void stepBlocksChanged(final StepEvent se) {
    if (stepWrapper.getRecipeContext().getStepBlocks(stepWrapper)) {
      headingPanel.addCustom("This step will require user input", PAUSE_ICON);
    } else {
      headingPanel.removeCustom("This step will require user input", PAUSE_ICON);
    }
  }
}
