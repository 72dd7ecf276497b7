/*
 * Loads and displays the IMCA instrument module. Loading opens the instrument server link and
 * falls back to an offline proxy when that fails. It then registers the instrument Tcl commands,
 * builds the Imca instrument and gives those commands its Tcl scan codec. Display adds a Setup
 * menu item and a startup setup dialog, both of which send the pin length script to Tcl. It also
 * adds views for scheduling, collected images, collection state and manual control, all built on
 * the loaded instrument.
 */
package rentarel.ssi.imca;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.adsc.InitModel;
import rentarel.ssi.adsc.swing.JAdvancedAdscScanEditor;
import rentarel.ssi.adsc.swing.JInstrInitPanel;
import rentarel.ssi.adsc.swing.JManualGonio;
import rentarel.ssi.adsc.swing.SetColumn;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.JComponentTreePane;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.Permissions;
import rentarel.ssi.corex.instr.GonioStateMoveAdapter;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.instr.swing.HardwareStateColumn;
import rentarel.ssi.corex.instr.swing.JHardwareStateEditor;
import rentarel.ssi.corex.instr.swing.MoveColumn;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.corex.singlextal.swing.ScanView;
import rentarel.ssi.corex.singlextal.swing.ScheduleTableModel;
import rentarel.ssi.corex.singlextal.swing.collectstate.JState;
import rentarel.ssi.imca.swing.EnergyColumn;
import rentarel.ssi.imca.swing.JSetupView;
import rentarel.ssi.instrument.InstrServerProxy;
import rentarel.ssi.instrument.InstrumentCommand;
import rentarel.ssi.instrument.TclInstrumentModule;
import rentarel.ssi.instrument.swing.DatumColumn;
import rentarel.ssi.instrument.swing.JCollectedImages;
import rentarel.ssi.instrument.swing.JExposeAndRead;
import rentarel.ssi.instrument.swing.JManualDirectBeam;
import rentarel.ssi.instrument.swing.JShutterControl;

public class ImcaModule extends TclInstrumentModule implements Visual {
  private static final Logger LOGGER = Logger.getLogger(ImcaModule.class);

  /**
   * Read once from the IMCA configuration; the same object backs both setup paths in
   * visualizeImpl.
   */
  private final PinLengthInfo pinLength = new PinLengthInfo();
  private Imca imca;

  public ImcaModule() throws RuntimeException {
    super("imca");
  }

  /**
   * init or load the module, do yourself any initialization or loading here
   */
  protected void loadImpl(ModuleContext context) {
    Status.dispatchMessage("Initializing instrument communication...");
    // In offline mode no connection is attempted.
    if (offline) {
      proxy = InstrServerProxy.createOffline();
    }
    else {
      try {
        proxy = InstrServerProxy.createStandaloneReconnect("CCDCommandFinished", "MSCServDetIMCA.configuration");
      }
      catch (IOException e) {
        String message =
          "\n" +
          "Unable to connect to instrument server: "+e.getMessage()+"\n" +
          "If there is another instance of StructureStudio running, then you can ignore this message.\n" +
          "Otherwise, possible courses of action for resolving this error include:\n" + 
          "   Make sure that the instrument server is running on the Cameraman framegrabber.\n";

        LOGGER.error(message, e);
        JOptionPane.showMessageDialog(null, message, "Failure", JOptionPane.ERROR_MESSAGE);
        // A failed connection does not stop loading: after logging and showing the error, the
        // module carries on with an offline proxy.
        proxy = InstrServerProxy.createOffline();
      }
    }
    Status.dispatchMessage("Initializing instrument communication...");

    final InstrumentCommand instrComm = new InstrumentCommand(proxy);
    // One InstrumentCommand object serves both Tcl command names.
    this.tclThread.createCommand("Instrument", instrComm);
    this.tclThread.createCommand("InstrumentInfo", instrComm);

    try {
      imca = new Imca("IMCA", this.proxy, this.tclThread);
    }
    catch (IOException e) {
      LOGGER.error("Error communicating with instrument server." +
        "  Possible causes:\n" +
        "\tServer is in an unstable state", e);
      // Both Imca construction failures abort the load as a ModuleLoadException, because there is
      // no instrument to continue with.
      throw new ModuleLoadException(e);
    }
    catch (TclParseException e) {
      throw new ModuleLoadException(e);
    }
    // The codec comes from the Imca object, so this step must follow its creation.
    instrComm.setCodec(imca.getScanTclCodec());
    this.instrument = imca;
  }

  /**
   * Returns the Imca stored at the end of loadImpl.
   */
  public Instrument getInstrument() {
    return this.instrument;
  }

  /**
   * Reports a standalone server, which matches the createStandaloneReconnect proxy opened in
   * loadImpl.
   */
  protected ServerType getServerType() {
    return STANDALONE;
  }

  @Override
  protected void visualizeImpl(final Visualization vis) {
    // One setup panel is shared by the menu item and the startup dialog, so both show the same
    // panel state.
    final JSetupView init = new JSetupView(pinLength);
    JMenuItem menuItem = new JMenuItem("Setup...");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        Object[] options = {"Setup", "Cancel"};
        int result = JOptionPane.showOptionDialog(vis.getParentFrame(), init, "Setup",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                        null, options, options[0]);
        // With custom options, showOptionDialog returns the index of the chosen button. "Setup" is
        // index 0, equal to OK_OPTION; Cancel gives 1 and closing the window gives CLOSED_OPTION.
        // The script therefore runs only for Setup.
        if (result == JOptionPane.OK_OPTION) {
          tclThread.eval(init.getScript(), ImcaModule.this);
        }
      }
    });
    vis.add(menuItem, "/Instrument.aaa");
    // Queued to run later on the event thread rather than blocking visualizeImpl while the dialog
    // is open.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JButton setupButton = new JButton("Setup");
        JOptionPane pane = new JOptionPane(init, JOptionPane.PLAIN_MESSAGE,
                                           JOptionPane.YES_NO_OPTION, null,
                                           new JComponent[] { setupButton });
        // The dialog is modal, so setVisible(true) below blocks until the Setup button hides it.
        final JDialog dialog = new JDialog(vis.getParentFrame(), "Setup", true);
        setupButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
          }
        });
        dialog.setContentPane(pane);
        // Closing the window does nothing, so the Setup button is the only way out and the script
        // below always runs.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(vis.getParentFrame());
        dialog.setVisible(true);
        // Runs after the modal dialog is dismissed and sends the chosen pin length and Z to Tcl.
        tclThread.eval(init.getScript(), ImcaModule.this);
      }
    });
    super.visualizeImpl(vis);
  }


  public JScheduleEditor createScheduleEditorImpl() {
    return this.imca.createScheduleEditor();
  }

  public ScanView createNonStandardScanParamsEditor() {
    return new JAdvancedAdscScanEditor(imca.getBinModes());
  }

  protected JCollectedImages createCollectedImagesView() {
    JCollectedImages jcollectedImages = new JCollectedImages(3);
    jcollectedImages.setFrequencyVisible(true);
    return jcollectedImages;
  }

  protected JView createCollectionStateView() {
    URL icon = this.getClass().getResource("/rentarel/ssi/instrument/images/CollectState16.gif");
    JView view = new JView("Image Collection State");
    // A missing icon resource only leaves the view without an icon.
    if (icon != null) {
      view.putClientProperty("icon", new ImageIcon(icon));
    }
    final JState collectionStateView = new JState(this.instrument);
    ScheduleTableModel scheduleTableModel = collectionStateView.getScheduleTableModel();
    // Adds an energy column to the schedule table shown in the collection state view.
    scheduleTableModel.addColumn(new EnergyColumn(scheduleTableModel));
    view.add(collectionStateView);
    return view;
  }

  /**
   * Builds a tree of panels for init, goniometer moves, manual goniometer, shutter and
   * expose-and-read, adding direct beam control for administrators.
   */
  protected JView createManualCtrlView() {
    final JShutterControl shutterCtrlEditor = new JShutterControl(imca);
    final JExposeAndRead exposeAndReadEditor = new JExposeAndRead(imca, imca.getBinModes());
    GonioStateMoveAdapter moveAdapter = new GonioStateMoveAdapter(this.imca.getCrysGonio());
    GonioStateMoveAdapter detMoveAdapter = new GonioStateMoveAdapter(this.imca.getDetGonio());
    // Each goniometer gets move, datum and set columns; the crystal and detector lists differ only
    // in the adapter and GonioType they receive.
    HardwareStateColumn[] moveCols = new HardwareStateColumn[] {
      new MoveColumn(moveAdapter),
      new DatumColumn(tclThread, GonioType.CRYSTAL),
      new SetColumn(moveAdapter, tclThread, GonioType.CRYSTAL),
    };
    HardwareStateColumn[] detMoveCols = new HardwareStateColumn[] {
      new MoveColumn(detMoveAdapter),
      new DatumColumn(tclThread, GonioType.DETECTOR),
      new SetColumn(detMoveAdapter, tclThread, GonioType.DETECTOR),
    };
    JValidatingPanel crysGonioPanel = JHardwareStateEditor.getInstance(moveAdapter, moveCols);
    JValidatingPanel detGonioPanel = JHardwareStateEditor.getInstance(detMoveAdapter, detMoveCols);

    detGonioPanel.setBorder(BorderFactory.createTitledBorder("Detector Goniometer"));
    crysGonioPanel.setBorder(BorderFactory.createTitledBorder("Crystal Goniometer"));

    JValidatingPanel moveGonios = new JValidatingPanel("Move Goniometers");
    // Columns are a gap of 5, the filling width and another gap of 5. Rows alternate gaps of 5
    // with preferred-height rows, so cell "1 1" holds the crystal panel and "1 3" holds the
    // detector panel.
    moveGonios.setLayout(new TableLayout(
      new double[][]{{5, TableLayout.FILL, 5},
                     {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}
    ));
    moveGonios.add(crysGonioPanel, "1 1");
    moveGonios.add(detGonioPanel, "1 3");
    // Joins both panels' warning support into the outer panel, so warnings from either goniometer
    // editor reach moveGonios.
    moveGonios.getWarningSupport().addComposite(crysGonioPanel.getWarningSupport());
    moveGonios.getWarningSupport().addComposite(detGonioPanel.getWarningSupport());

    JComponent initView = JInstrInitPanel.createView(new InitModel(), tclThread);

    JManualGonio jManualGonio = new JManualGonio(tclThread);

    final JManualDirectBeam directBeamView = new JManualDirectBeam(imca, tclThread);

    // Wraps a panel in a left-aligned flow layout so it keeps its preferred size. The wrapper
    // copies the panel's name and "title" client property.
    class JFlow extends JPanel {
      public JFlow(JComponent panel) {
        super(new FlowLayout(FlowLayout.LEFT));
        add(panel);
        setName(panel.getName());
        putClientProperty("title", panel.getClientProperty("title"));
      }
    }

    final JComponent[] views = new JComponent[] {
      new JFlow(initView),
      new JFlow(moveGonios),
      new JFlow(jManualGonio),
      new JFlow(shutterCtrlEditor),
      new JFlow(exposeAndReadEditor),
    };
    JComponentTreePane treeView = new JComponentTreePane(views);
    // The direct beam view is added under "Administrator" only for users with the administrators
    // permission.
    if (Permissions.getDefaultInstance().hasPermissions("administrators")) {
      treeView.addComponent(new JFlow(directBeamView), "Administrator");
    }
    // Gives the tree pane the "Instrument Control" node under the application preference root.
    treeView.setPreferences(PrefProfile.applicationRoot().node("Instrument Control"));
    treeView.setValidating(false);
    JView jView = new JView("Instrument Control");
    URL icon = this.getClass().getResource("/rentarel/ssi/instrument/images/InstrCtrl16.gif");
    if (icon != null) {
      jView.putClientProperty("icon", new ImageIcon(icon));
    }
    jView.add(treeView);
    return jView;
  }

}
