/*
 * Configures which sub-steps the ranker runs. Find, index and refine each get a run checkbox, a
 * "Use custom" checkbox and a Parameters button, and a last row opens the rank parameters. The
 * Find, Index and Refine editors are bound to the step's own sub-objects and shown in message
 * dialogs, and their warnings and the rank panel's are merged into this panel's. Every checkbox
 * writes to the step immediately and then calls updateEnabled, so setStep must run before any
 * click.
 */
package rentarel.ssi.dtrek.ranker;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.find.JFind;
import rentarel.ssi.dtrek.index.JIndex;
import rentarel.ssi.dtrek.refine.JRefine;

public class JSteps extends JValidatingPanel {

  private Ranker ranker;

  private final JCheckBox find = new JCheckBox("Find spots");
  private final JCheckBox index = new JCheckBox("Index");
  private final JCheckBox refine = new JCheckBox("Refine");
  private final JButton findParams = new JButton("Parameters...");
  private final JButton indexParams = new JButton("Parameters...");
  private final JButton refineParams = new JButton("Parameters...");
  private final JButton rankParams = new JButton("Parameters...");
  /**
   * Each child editor is built once and reused, so every Parameters dialog shows the same panel
   * instance each time it opens.
   */
  private final JFind jfind = new JFind();
  private final JIndex jindex = new JIndex();
  private final JRefine jrefine = new JRefine();
  private final JRankParams jrank = new JRankParams();
  /**
   * A checked box means custom parameters, while the step stores the inverse. For example,
   * checking useFindDefaults sets the step's useFindDefaults to false.
   */
  private final JCheckBox useFindDefaults = new JCheckBox("Use custom");
  private final JCheckBox useIndexDefaults = new JCheckBox("Use custom");
  private final JCheckBox useRefineDefaults = new JCheckBox("Use custom");

  private final JPanel findPanel = new JPanel();
  private final JPanel indexPanel = new JPanel();
  private final JPanel refinePanel = new JPanel();


  public JSteps() {
    warningSupport.addComposite(jfind.getWarningSupport());
    warningSupport.addComposite(jindex.getWarningSupport());
    warningSupport.addComposite(jrefine.getWarningSupport());
    warningSupport.addComposite(jrank.getWarningSupport());
    find.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        updateFind();
      }
    });
    index.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        updateIndex();
      }
    });
    refine.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        updateRefine();
      }
    });
    useFindDefaults.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The step receives the negation of the box: selecting "Use custom" tells the step to stop
        // using its defaults.
        ranker.setUseFindDefaults(!useFindDefaults.isSelected());
        updateEnabled();
      }
    });
    useIndexDefaults.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        ranker.setUseIndexDefaults(!useIndexDefaults.isSelected());
        updateEnabled();
      }
    });
    useRefineDefaults.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        ranker.setUseRefineDefaults(!useRefineDefaults.isSelected());
        updateEnabled();
      }
    });

    // Each advanced panel is wrapped once in its own BorderLayout panel, and that wrapper is what
    // the matching Parameters dialog displays.
    findPanel.setLayout(new BorderLayout(4,10));
    indexPanel.setLayout(new BorderLayout(4,10));
    refinePanel.setLayout(new BorderLayout(4,10));
    findPanel.add(jfind.getAdvancedPanel());
    indexPanel.add(jindex.getAdvancedPanel());
    refinePanel.add(jrefine.getAdvancedPanel());
    findParams.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The dialog is modal with a plain message type and no icon, so it shows only the panel
        // and an OK button.
        JOptionPane.showMessageDialog(getParentWindow(), findPanel, "Find Parameters", JOptionPane.PLAIN_MESSAGE, null);
      }
    });
    indexParams.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(getParentWindow(), indexPanel, "Index Parameters", JOptionPane.PLAIN_MESSAGE, null);
      }
    });
    refineParams.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(getParentWindow(), refinePanel, "Refine Parameters", JOptionPane.PLAIN_MESSAGE, null);
      }
    });
    rankParams.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(getParentWindow(), jrank, "Rank Parameters", JOptionPane.PLAIN_MESSAGE, null);
      }
    });

    // The three content columns are the run checkbox, the custom checkbox and the button. Rows 1,
    // 3, 5 and 7 are find, index, refine and rank, and the rank row leaves column 3 empty.
    setLayout(new TableLayout(new double[][]{{4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,0,TableLayout.PREFERRED,4},
        {4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4,TableLayout.PREFERRED,4}}));
    add(find,"1 1 l c");
    add(useFindDefaults,"3 1 l c");
    add(findParams,"5 1 l c");
    add(index,"1 3 l c");
    add(useIndexDefaults,"3 3 l c");
    add(indexParams,"5 3 l c");
    add(refine,"1 5 l c");
    add(useRefineDefaults,"3 5 l c");
    add(refineParams,"5 5 l c");
    add(new JLabel("Rank"),"1 7 l c");
    add(rankParams,"5 7 l c");
  }

  private Window getParentWindow() {
    return SwingUtilities.windowForComponent(this);
  }

  protected void setStep(DtrekStep camera) {
    ranker = (Ranker)camera;
    find.setSelected(ranker.getDoFind());
    index.setSelected(ranker.getDoIndex());
    refine.setSelected(ranker.getDoRefine());
    // The custom boxes show the negation of the stored defaults flags, matching the inverted
    // writes made by their listeners.
    useFindDefaults.setSelected(!ranker.getUseFindDefaults());
    useIndexDefaults.setSelected(!ranker.getUseIndexDefaults());
    useRefineDefaults.setSelected(!ranker.getUseRefineDefaults());
    jfind.setObject(ranker.getFind());
    jindex.setObject(ranker.getIndex());
    jrefine.setObject(ranker.getRefine());
    // jrank is given the whole ranker rather than a sub-object, because its editors read the
    // ranker's own properties.
    jrank.setStep(ranker);
    updateEnabled();
  }

  private void updateFind() {
    ranker.setDoFind(find.isSelected());
    updateEnabled();
  }

  private void updateIndex() {
    ranker.setDoIndex(index.isSelected());
    updateEnabled();
  }

  private void updateRefine() {
    ranker.setDoRefine(refine.isSelected());
    updateEnabled();
  }

  private void updateEnabled() {
    // A Parameters button is live only when its step runs and custom is chosen. For example, find
    // on with custom off leaves findParams disabled. Turning find off disables its custom box as
    // well but keeps that box's checked state.
    findParams.setEnabled(find.isSelected() && useFindDefaults.isSelected());
    useFindDefaults.setEnabled(find.isSelected());
    indexParams.setEnabled(index.isSelected() && useIndexDefaults.isSelected());
    useIndexDefaults.setEnabled(index.isSelected());
    refineParams.setEnabled(refine.isSelected() && useRefineDefaults.isSelected());
    useRefineDefaults.setEnabled(refine.isSelected());
    // The child editors follow only the custom boxes, not the run boxes, so an editor stays
    // enabled while its step is off if custom remains checked. The rank button is never disabled
    // here.
    jfind.setEnabled(useFindDefaults.isSelected());
    jindex.setEnabled(useIndexDefaults.isSelected());
    jrefine.setEnabled(useRefineDefaults.isSelected());
  }

}
