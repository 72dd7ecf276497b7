package rentarel.ssi.corex.serialio.configure;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.wizard.WizardEvent;
import rentarel.ssi.core.wizard.WizardScreen;

	/**
	 * This class presents the user with a small UI to choose a serial port and hands the resulting port ID to
	 * <code>commitSerialPort</code>. If <code>WINDOWS</code> is true a list of COMx ports will be listed. If <code>WINDOWS</code> is false,
	 * a list of regular ports and an option to use Edgeport USB ports will be given. A manual configuration option is always given.
	 */
	public abstract class SerialPortScreen extends WizardScreen implements ActionListener {
		
		/**
		 * Serial ports numbers from 1 to 8.
		 */
		private static final Integer[] PORT_ARRAY = {
			new Integer(1), new Integer(2), new Integer(3), new Integer(4),
			new Integer(5), new Integer(6), new Integer(7), new Integer(8)
		};
		
		/**
		 * Window's serial port ID's.
		 */
		private static final String[] WINDOWS_PORTS = {
			"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8"
		};
		
		/**
		 * Unix's / Linux's / OSX's serial port ID's.
		 */
		private static final String[] REGULAR_PORTS = {
			"/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3",
			"/dev/ttyS4", "/dev/ttyS5", "/dev/ttyS6", "/dev/ttyS7"
		};
		
		/**
		 * Edgeport's serial port ID's.
		 */
		private static final String[] EDGEPORT_PORTS = {
			"/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyUSB2", "/dev/ttyUSB3",
			"/dev/ttyUSB4", "/dev/ttyUSB5", "/dev/ttyUSB6", "/dev/ttyUSB7"
		};
		
		/**
		 * A flag telling if we are running on Windows or not. 
		 */
		protected static final boolean WINDOWS = System.getProperty("os.name").indexOf("Win") != -1;
				
		/**
		 * The text name of this device.
		 */
		private final String deviceName;
		
		/**
		 * List of serial number options.
		 */
		private final JComboBox serialPortNumber = new JComboBox(PORT_ARRAY);
		
		/**
		 * The check box asking if the device is on a Edgeport.
		 */ 
		private final JCheckBox useUsbPort = new JCheckBox("Connected to a USB serial port hub (EdgePort)?");
		
		/**
		 * The check for manual serial ID entry.
		 */
		private final JCheckBox useCustomPort = new JCheckBox("Enter serial port ID manually");
		
		/**
		 * The edit box for the serial ID name.
		 */
		private final JTextField serialPortID = new JTextField(20);
		
		/**
		 * Constructor.
		 * @param deviceName the display name of this device.
		 * @param portId the default serial port ID.
		 */
		public SerialPortScreen(String deviceName, String portId) {
			this(deviceName, portId, null);
		}// constructor
		
		/**
		 * Constructor.
		 * @param deviceName the display name of this device.
		 * @param portId the default serial port ID.
		 * @param note an optional note about this serial port.
		 */
		public SerialPortScreen(String deviceName, String portId, String note) {
			// Create the layout.
			super(new TableLayout(new double[][] {
				{TableLayout.PREFERRED, 5, TableLayout.FILL},
				{TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10,
				 TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 15, TableLayout.PREFERRED,}
			}));
			this.deviceName = deviceName;
			
			// Populate the UI.
			add(new JLabel("What serial port is the " + deviceName + " connected to?"), "0 0 2 0");
			// Controls go on the even rows. The odd rows of the layout are spacers between them.
			add(new JLabel("Serial port number:"), "0 2");
			add(this.serialPortNumber, "2 2 l f");
			// On Windows the USB box is never shown and stays unselected. createPortString ignores
			// it there anyway.
			if(WINDOWS == false)
				add(useUsbPort, "0 4 2 4");
			add(useCustomPort, "0 6 2 6");
			add(new JLabel("Serial port ID:"), "0 8");
			add(serialPortID, "2 8");
			if(note != null) {
				JTextPane txt = new JTextPane();
				txt.setText(note);
				// The note pane takes the screen's background and has no border, so it reads as a
				// label.
				txt.setBackground(getBackground());
				txt.setBorder(null);
				add(txt, "0 10 2 10");
			}
			
			// Set the values.
			serialPortID.setText(portId);
			// Manual entry is the default. It is cleared only when portId exactly matches a known
			// port ID, so a null or unknown ID stays in the text field as custom text.
			useCustomPort.setSelected(true);
			if(WINDOWS) {
				for(int i = 0; i < WINDOWS_PORTS.length; i++) {
					if(WINDOWS_PORTS[i].equals(portId)) {
						serialPortNumber.setSelectedIndex(i);
						useCustomPort.setSelected(false);
						break;
					}// if
				}// for
			}// if
			else {
				boolean found = false;
				for(int i = 0; i < REGULAR_PORTS.length; i++) {
					if(REGULAR_PORTS[i].equals(portId)) {
						serialPortNumber.setSelectedIndex(i);
						useUsbPort.setSelected(false);
						useCustomPort.setSelected(false);
						found = true;
						break;
					}// if
				}// for
				// Regular ports are checked first. The Edgeport list is searched only when no
				// regular port matched.
				if(found == false) {
					for(int i = 0; i < EDGEPORT_PORTS.length; i++) {
						if(EDGEPORT_PORTS[i].equals(portId)) {
							serialPortNumber.setSelectedIndex(i);
							useUsbPort.setSelected(true);
							useCustomPort.setSelected(false);
							break;
						}// if
					}// for
				}// if
			}// else
			
			// Listen to events.
			serialPortNumber.addActionListener(this);
			useUsbPort.addActionListener(this);
			useCustomPort.addActionListener(this);
			// This is called once here, because the setSelected calls above ran before any
			// listener was attached and did not enable or disable the controls.
			updateUseCustom();
		}// constructor
		
		/**
		 * Method called when the wizard is finished. Port IDs will be in the form:<br>
		 * "COMx" (Windows)<br>
		 * "/dev/ttySx" (Regular Linux port)<br>
		 * "/dev/ttyUSBx" (Linux Edgeport)<br>
		 * or the text entered manually.
		 * @param portId the portId created from the options selected.
		 */
		protected abstract void commitSerialPort(String portId);
		
		/**
		 * Returns the title of this screen, it will be "deviceName Serial Port".
		 */
		public String getTitle() {
			return deviceName + " Serial Port";
		}// getTitle
		
		/**
		 * We do not support horizontal fill.
		 */
		public boolean isFillHorizontal() { return false; }
		
		/**
		 * We do not support vertical fill.
		 */
		public boolean isFillVertical() { return false; }
		
		/**
		 * The user hit the finish button.
		 */
		public final void wizardEvent(WizardEvent event) {
			// Only the finish event commits a port. All other wizard events are ignored.
			if(event.getType() == WizardEvent.EVENT_FINISHED) {
				finish();
			}// if
		}// wizardEvent
		
		/**
		 * Commits the serial port ID chosen by the user.
		 */
		protected void finish() {
			if (useCustomPort.isSelected()) {
                // The typed text is committed as is, with no check, so it may be empty.
                commitSerialPort(serialPortID.getText());
            } else {
                commitSerialPort(createPortString(serialPortNumber.getSelectedIndex(), useUsbPort.isSelected()));
            }
		}// finish
		
		/**
		 * A list or check box has been clicked. This will update the serial port text box with
		 * the correct serial port ID.
		 */
		public void actionPerformed(ActionEvent e) {
			// If Use Custom Port is selected or unselected, we have to enable and disable some
			// controls.
			if (e.getSource() == useCustomPort) {
				updateUseCustom();
				// Toggling manual entry either way replaces the text with the ID generated from
				// the list, so anything typed earlier is lost.
				updateSerialPortID();
			} 
			// Serial port number changed.
			else if(e.getSource() == serialPortNumber) {
				updateSerialPortID();
			}// else
			// If Use USB Port is changed, we have to update the serial port id text box.
			else if(e.getSource() == useUsbPort) {
				updateSerialPortID();
			}// else
		}// actionPerformed
		
		/**
		 * Updates the text fields based on the use custom port check box.
		 */
		private void updateUseCustom() {
			boolean on = useCustomPort.isSelected();
			serialPortNumber.setEnabled(!on);
			useUsbPort.setEnabled(!on);
			serialPortID.setEnabled(on);
			serialPortID.setEditable(on);
		}// updateUseCustom
		
		/**
		 * Updates the serial port ID based on the portid options.
		 */
		private void updateSerialPortID() {
			serialPortID.setText(createPortString(serialPortNumber.getSelectedIndex(), useUsbPort.isSelected()));
		}// updateSerialPortID
		
		/**
		 * Figures out the correct string to use for this serial port.
		 */
		private String createPortString(int port, boolean usb) {
			// The combo index (0-7) is used directly as an array index, so each ID array must stay
			// the same length as PORT_ARRAY. Example: choosing 3 gives index 2, which is "COM3" on
			// Windows, "/dev/ttyS2" for a regular port or "/dev/ttyUSB2" for Edgeport.
			if(WINDOWS)
				return WINDOWS_PORTS[port];
			if(usb)
				return EDGEPORT_PORTS[port];
			else
				return REGULAR_PORTS[port];
		}// createPortString
	}// SerialPortScreen
