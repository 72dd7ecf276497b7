/*
 * Provides the customizer panel for a CollectStep: setObject binds a name field, the step's own
 * schedule editor and an Options popup menu to the step's properties, writing each edit back at
 * once. A Strategy settings dialog shows a template scan editor built from the step's template
 * scan. That editor sits in a single panel field, which setObject refills and each dialog reuses.
 * The warning supports of the schedule editor and of the template scan editor are merged into the
 * panel's own warning support, and the previous ones are removed whenever setObject runs again.
 */
package rentarel.ssi.instrument;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JMenuButton;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.corex.singlextal.swing.ScanView;

/**
 * Customizer for a <code>CollectStep</code>.
 */
public class JCollectStep extends JValidatingPanel
  implements Customizer {

  /**
   * Step being edited; the listeners made in setObject read this field at event time rather than
   * holding their own copy.
   */
  private CollectStep    collectStep;
  private JScheduleEditor editor;
  /**
   * Warning supports currently merged into warningSupport, kept so the next setObject call can
   * remove them before adding their replacements.
   */
  private WarningSupport ws;
  private WarningSupport tws;

  /**
   * Created once for the panel's lifetime; setObject swaps its contents and every strategy
   * settings dialog adds this same panel to its content pane.
   */
  private final JPanel templateScanPanel = new JPanel(new BorderLayout());

  public JCollectStep() {
    super();
    setLayout(new BorderLayout());
  }

  /**
   * Rebuilds the whole panel for the given bean, which must be a CollectStep or the cast throws
   * ClassCastException; a second call replaces the earlier components and warnings.
   */
  public void setObject(Object bean) {
    collectStep = (CollectStep) bean;

    final JTextField name = new JTextField(collectStep.getName());
    // Fixes the preferred width at 150 pixels while keeping the field's natural height.
    name.setPreferredSize(new Dimension(150, name.getPreferredSize().height));
    name.setText(collectStep.getName());
    // All three document events copy the full text into the step, so the name is stored on every
    // keystroke rather than on commit.
    name.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      public void changedUpdate(DocumentEvent e) {
        changed();
      }

      private void changed() {
        collectStep.setName(name.getText());
      }
    });

    JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    namePanel.add(new JLabel("Name:"));
    namePanel.add(name);

    editor = collectStep.createScheduleEditor();

    // Detaches the previous schedule editor's warnings so repeated calls do not leave stale
    // warnings merged in.
    if (ws != null) {
      warningSupport.removeComposite(ws);
    }

    ws = editor.getWarningSupport();
    warningSupport.addComposite(ws);

    JPopupMenu pmenu = new JPopupMenu();
    JMenuButton optionsButton = new JMenuButton(pmenu);
    optionsButton.setText("Options");
    optionsButton.setSimple(true);

    final JCheckBoxMenuItem prompt = new JCheckBoxMenuItem("Prompt");
    prompt.setToolTipText("Prompt user for confirmation");
    prompt.setSelected(collectStep.getPrompt());
    prompt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        collectStep.setPrompt(prompt.isSelected());
      }
    });
    pmenu.add(prompt);

    final JCheckBoxMenuItem autoNumber = new JCheckBoxMenuItem("Auto number");
    autoNumber.setToolTipText(
      "Automatically set the start number as to reduce the possibility of image overwrites");
    autoNumber.setSelected(collectStep.getAutoNumber());
    autoNumber.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        collectStep.setAutoNumber(autoNumber.isSelected());
      }
    });
    pmenu.add(autoNumber);

    final JCheckBoxMenuItem spawn = new JCheckBoxMenuItem("Continue");
    spawn.setToolTipText("Continue with next step after first image is collected");
    spawn.setSelected(collectStep.getSpawn());
    spawn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        collectStep.setSpawn(spawn.isSelected());
      }
    });
    pmenu.add(spawn);

    final JMenuItem strategySettings = new JMenuItem("Strategy settings...");
    strategySettings.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showStrategySettings();
      }
    });

    final JCheckBoxMenuItem strategy = new JCheckBoxMenuItem("Strategy");
    strategy.setToolTipText("Load strategy results after strategy is run");
    strategy.setSelected(collectStep.getUseStrategy());
    strategy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        collectStep.setUseStrategy(strategy.isSelected());
        // Strategy settings can only be opened while the Strategy option is ticked.
        strategySettings.setEnabled(strategy.isSelected());
      }
    });

    // Sets the starting enabled state from the stored flag, since the listener above only runs on
    // user clicks.
    strategySettings.setEnabled(strategy.isSelected());


    pmenu.add(strategy);
    pmenu.add(strategySettings);

    // The options menu button is placed in the schedule editor's toolbar rather than in this
    // panel's own layout.
    editor.addToToolBar(optionsButton);

    // Clears the components of any earlier setObject call before the new ones are added.
    removeAll();

    add(namePanel, BorderLayout.NORTH);
    // With no constraint, BorderLayout places the schedule editor in the center region.
    add(editor);

    // handle template scan editor
    JComponent editor = createTemplateScanEditor();
    if (tws != null) {
      warningSupport.removeComposite(tws);
    }

    // The template editor exposes its warnings through a client property; when absent, tws stays
    // null and nothing is merged, after the old one was already removed.
    tws =  (WarningSupport) editor.getClientProperty("warningSupport");
    if (tws != null) {
      warningSupport.addComposite(tws);
    }

    templateScanPanel.removeAll();
    templateScanPanel.add(editor);
  }

  /**
   * Opens a non-modal dialog, owned by this panel's window, around the shared template scan panel;
   * Close disposes the dialog but not the panel.
   */
  private void showStrategySettings() {
    Window window = SwingUtilities.windowForComponent(this);
    final JDialog dialog;
    if (window instanceof Frame) {
      dialog = new JDialog((Frame) window, "Strategy Settings", false);
    } else {
      dialog = new JDialog((Dialog) window, "Strategy Settings", false);
    }
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    JButton close = new JButton("Close");
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.dispose();
      }
    });

    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    bottom.add(close);

    dialog.getContentPane().setLayout(new BorderLayout());
    // Adding the shared panel here takes it out of any earlier dialog, since a Swing component has
    // only one parent.
    dialog.getContentPane().add(templateScanPanel);
    dialog.getContentPane().add(bottom, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(window);
    dialog.setVisible(true);
  }

  /**
   * Builds the non-standard scan parameter editor from the static module, binds it to a workspace
   * over the step's template scan and returns its component.
   */
  private JComponent createTemplateScanEditor() {
    Scan scan = collectStep.getTemplateScan();
    collectStep.getNonStandardKeys();

    ScanView scanView = CollectStep.module.createNonStandardScanParamsEditor();

    scanView.setModel(new ScanWorkspace(scan));
    return scanView.getComponent();

  }

}
