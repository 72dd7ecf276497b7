package rentarel.ssi.hardware.camera;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.wizard.WizardEvent;
import rentarel.ssi.core.wizard.WizardScreen;

/**
 * A configuration screen for determining if this setup uses a single or dual camera
 * and for configuring the parameters to communicate with the CameraMan software.
 * 
 *
 */
public class CameraManClientConfigScreen extends WizardScreen
  implements ActionListener, DocumentListener {

  /**
   * The address of this CameraMan software
   */
  JTextField address = new JTextField(20);
  
  /** 
   * The port used to connect to the CameraMan software. 
   */
  JTextField port = new JIntegerField(5);
  
  /**
   * Used to indicate that the system has only one camera.
   */
  JRadioButton oneCamera = new JRadioButton("1");

  /**
   * Used to indicate that the system has two cameras.
   */
  JRadioButton twoCamera = new JRadioButton("2");
  
  /**
   * Indicates that this is version 1 of CameraMan.
   */
  JRadioButton versionOne = new JRadioButton("1");

  /**
   * Indicates that this is version 2 of CameraMan (with stage and robot).
   */
  JRadioButton versionTwo = new JRadioButton("2");
  
  /** Selected if zoom & focus hardware is available. */
  JCheckBox zoom;
  
  public CameraManClientConfigScreen() {
    // Even columns and rows hold components, and odd ones are spacers of 5, 10 or 2. For example,
    // "0 2 4 2" spans columns 0 to 4 of row 2.
    super(new TableLayout(new double[][] {
        {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED},
        {TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
         10, TableLayout.PREFERRED}
          }));
    
    // Add the address field
    add(new JLabel("IP Address:"), "0 0 4 0");
    add(address, "0 2 4 2");
    // The port label and field take column 6, to the right of the address span.
    add(new JLabel("Port:"), "6 0");
    add(port, "6 2");
    
    // Add a button group to select 1/2 camera systems
    ButtonGroup cameras = new ButtonGroup();
    // The group makes one and two cameras exclusive, and the version buttons are grouped the same
    // way below.
    cameras.add(oneCamera);
    cameras.add(twoCamera);
    add(new JLabel("Number of cameras:"), "0 4");
    add(oneCamera, "2 4");
    add(twoCamera, "4 4");
    
    // Add the zoom checkbox
    zoom = new JCheckBox("Zoom & focus hardware available?");
    add(zoom, "0 6 6 6");
    
    // Add a button group to select the CameraMan version
    ButtonGroup versions = new ButtonGroup();
    versions.add(versionOne);
    versions.add(versionTwo);
    add(new JLabel("CameraMan version:"), "0 8");
    add(versionOne, "2 8");
    add(versionTwo, "4 8");
    
    // Values are loaded before the listeners are added, so filling the fields here triggers no
    // checkInput() calls.
    revert();
    
    // Add listeners
    address.getDocument().addDocumentListener(this);
    // The zoom box gets no listener because it never affects whether Next is enabled.
    port.getDocument().addDocumentListener(this);
    oneCamera.addActionListener(this);
    twoCamera.addActionListener(this);
    versionOne.addActionListener(this);
    versionTwo.addActionListener(this);
    
  } //end constructor
  
  /* (non-Javadoc)
   * @see rentarel.ssi.core.wizard.WizardScreen#revert()
   */
  public void revert() {
    
    final Configuration config = ActorUtils.getConfiguration();
    // These defaults only fill the form. finish() writes them back, so accepting the screen
    // unchanged stores them.
    address.setText(config.get("CameraManAddress", "192.168.0.21"));
    port.setText(config.get("CameraManPort", "10000"));
    zoom.setSelected(config.getBoolean("zoomEnabled", false));
    
    // Any count above 1 shows as two cameras, and 0 or less shows as one. finish() stores only 1
    // or 2, so a stored 3 becomes 2.
    if (config.getInt("cameraCount", 1) > 1) {
      twoCamera.setSelected(true);
    } else {
      oneCamera.setSelected(true);
    } //end if
    
    // Any version above 1 shows as version 2, and finish() stores only 1 or 2.
    if (config.getInt("CameraManVersion", 1) > 1) {
      versionTwo.setSelected(true);
    } else {
      versionOne.setSelected(true);
    } //end if
    
  } //end revert()
  
  /* (non-Javadoc)
   * @see rentarel.ssi.core.wizard.WizardScreen#activated()
   */
  public void activated() {
    // Next is re-evaluated each time the screen is shown, not only on edits.
    checkInput();
  } //end activated()
  
  /* (non-Javadoc)
   * @see rentarel.ssi.core.wizard.WizardScreen#getTitle()
   */
  public String getTitle() {
    return "CameraMan";
  } //end getTitle()

  /* (non-Javadoc)
   * @see rentarel.ssi.core.wizard.WizardScreen#isFillHorizontal()
   */
  public boolean isFillHorizontal() {
    return false;
  } //end isFillHorizontal()

  /* (non-Javadoc)
   * @see rentarel.ssi.core.wizard.WizardScreen#isFillVertical()
   */
  public boolean isFillVertical() {
    return false;
  } //end isFillVertical()

  /* (non-Javadoc)
   * @see rentarel.ssi.core.wizard.WizardScreen#wizardEvent(
   *   rentarel.ssi.core.wizard.WizardEvent)
   */
  public void wizardEvent(final WizardEvent e) {
    // Nothing is done for any wizard event, including EVENT_FINISHED.
    if (e.getType() == WizardEvent.EVENT_FINISHED) { }
  } //end wizardEvent()

  /* (non-Javadoc)
   * @see rentarel.ssi.core.wizard.WizardScreen#finish()
   */
  protected void finish() {
    final Configuration config = ActorUtils.getConfiguration();
    
    // Save the configuration parameters
    config.setInt("cameraCount", oneCamera.isSelected() ? 1 : 2);
    config.setBoolean("zoomEnabled", zoom.isSelected());
    config.set("CameraManAddress",address.getText());
    
    // Save the port
    try {
      // If the text does not parse, CameraManPort keeps its previously stored value.
      config.setInt("CameraManPort", Integer.parseInt(port.getText()));
    } catch (Exception ex) {
      // This should never happen, because a valid port is required at this point
    } //end catch

    config.setInt("CameraManVersion", versionOne.isSelected() ? 1 : 2);
    
    // Version 2 uses its own factories for CameraMan, stage and robot
    if (versionTwo.isSelected()) {
      // Only version 2 writes the factory names. Choosing version 1 leaves any entries from an
      // earlier version-2 save in place.
      config.set("cameraManFactory","rentarel.ssi.hardware.camera.CameraManFactory");
      config.set("stageFactory","rentarel.ssi.hardware.camera.StageFactory");
      config.set("robotFactory","rentarel.ssi.hardware.camera.RobotFactory");
    }
  } //end finish()

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(
   *   java.awt.event.ActionEvent)
   */
  public void actionPerformed(final ActionEvent e) {
    checkInput();
  } //end actionPerformed()

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#changedUpdate(
   *   javax.swing.event.DocumentEvent)
   */
  public void changedUpdate(final DocumentEvent e) {
    // All three document callbacks revalidate, so any edit to the address or port updates Next.
    checkInput();
  } //end changedUpdate()

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#insertUpdate(
   *   javax.swing.event.DocumentEvent)
   */
  public void insertUpdate(final DocumentEvent e) {
    checkInput();
  } //end insertUpdate()

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#removeUpdate(
   *   javax.swing.event.DocumentEvent)
   */
  public void removeUpdate(final DocumentEvent e) {
    checkInput();
  } //end removeUpdate()
  
  /**
   * Enables the next button if the input is valid
   *
   */
  private void checkInput() {
    
    // The port must be valid before the next button can be enabled
    boolean portValid = false;
    // Whitespace-only text counts as empty. Any parseable int passes, for example -1 or 70000; no
    // range is checked.
    final String portText = port.getText().trim();
    if (portText.length() > 0) {
      try {
        Integer.parseInt(portText);
        portValid = true;
      } catch (Exception ex) {
        // This is an invalid port, do nothing
      } //end catch
    } //end if

    // Next is enabled only when all four conditions hold. After revert() one button in each group
    // is always selected.
    getWizardModel().setNextEnabled(
        portValid
        && address.getText().trim().length() != 0
        && (oneCamera.isSelected() || twoCamera.isSelected())
        && (versionOne.isSelected() || versionTwo.isSelected()));
  } //end checkInput()

} //end CameraManClientConfigScreen
