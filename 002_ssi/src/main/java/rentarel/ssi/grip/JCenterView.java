package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;

/** 
 * Switches between automatic centering and manual centering of the sample.
 */
public class JCenterView extends JView implements ActionListener, PropertyChangeListener {
	public static final int CLOSE_ID = 0;
	public static final int AUTO_CENTER_ID = 8;
	public static final int MANUAL_CENTER_ID = 9;
	
	/** Size constant used for the table layout rows and columns. */
	private static final double FIT = TableLayout.PREFERRED;
	/** The number of ticks on the slider. */
	private static final int SLIDER_TICKS = 1000;
	/** The number of divisions between the minimum and maximum computed values. */
	private static final int SLIDER_GRANULARITY = 100;
	
	/** Automatic centering is selected by default. */
	private static final boolean DEFAULT_AUTO = true;
	
	private static final boolean USE_PHI_ADJUSTMENT_BORDER = false;
	
	private static final int X = 0, Y = 1, Z = 2;
	
	private final Instrument inst;
	
	final JRadioButton autoRadio = new JRadioButton("Automatic Centering", DEFAULT_AUTO);
	final JRadioButton manualRadio = new JRadioButton("Manual Centering", !DEFAULT_AUTO);
	final JGonioControlPanel manualPanel;
	
	final JButton centerButton = new JButton("Center");
	final JButton closeButton = new JButton("Close");
	final JButton moveButton = new JButton("Move");
	final JButton homeAllButton = new JButton("Home All");
	
	final ActionListener radioListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			updateState();
		}
	};
	
	/** Builds the view and connects all events. */
	public JCenterView(Instrument inst) {
		// One column with five rows: the auto radio, the manual radio, the manual panel, a
		// 20-pixel gap, then Center/Close.
		super(new TableLayout(new double[][] {{FIT},{FIT,FIT,FIT,20,FIT}}), "Center");
		setResizable(false);
		setDefaultButton(centerButton);
		this.inst = inst;
		
		// Create the manual adjust view.
		manualPanel = new JGonioControlPanel(inst);
		
		// Connect all of the event listeners.
		centerButton.addActionListener(this);
		closeButton.addActionListener(this);
		moveButton.addActionListener(this);
		homeAllButton.addActionListener(this);
		
		// Add a button group for the two radio buttons
		ButtonGroup group = new ButtonGroup();
		group.add(autoRadio);
		group.add(manualRadio);
		autoRadio.addActionListener(radioListener);
		manualRadio.addActionListener(radioListener);
		
		// Add to the layout.
		add(autoRadio, "0, 0");
		add(manualRadio, "0, 1");
		
		manualPanel.setBorder(null);
		JPanel homeAllPanel = new JPanel(new BorderLayout(5,5));
		JPanel buttonPanel = new JPanel(new GridLayout(1,0,5,5));
		buttonPanel.add(moveButton);
		buttonPanel.add(homeAllButton);
		homeAllPanel.add(buttonPanel, BorderLayout.EAST);
		
		JPanel manualPanel_ = new JPanel(new BorderLayout(5,15));
		manualPanel_.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Manually center the sample"),
			BorderFactory.createEmptyBorder(0,5,5,5)
		));
		manualPanel_.add(manualPanel);
		manualPanel_.add(homeAllPanel, BorderLayout.SOUTH);
		
		add(manualPanel_, "0, 2");
		
		// homeAllPanel is reused here for the bottom Center/Close row. The Move/Home All panel is
		// already added above.
		homeAllPanel = new JPanel(new GridLayout(1,0,5,5));
		homeAllPanel.add(centerButton);
		homeAllPanel.add(closeButton);
		add(homeAllPanel, "0, 4");
		
		// Update the components.
		updateState();

		// Listen for busy state and current camera changes.
		inst.addPropertyChangeListener("busy", this);
		// The view updates its enabled state from the instrument's busy flag and current camera.
		inst.addPropertyChangeListener("currentCamera", this);
	}
	
	/** Executes the selected command. */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == centerButton) {
			// Auto centering hides the view before running. Manual centering uses the current
			// camera's marked point. updateState keeps Center disabled in manual mode when there
			// is no camera.
			int id = autoRadio.isSelected() ? AUTO_CENTER_ID : MANUAL_CENTER_ID;
			if (id == AUTO_CENTER_ID) {
				setVisible(false);
				inst.center();
			} else {
				inst.getCurrentCamera().centerOnPoint();
			}
		} else if (ev.getSource() == closeButton) {
			setVisible(false);
		} else if (ev.getSource() == moveButton) {
			// The stage and phi targets come from the manual panel. Images are refreshed
			// afterwards only when auto refresh is on.
			inst.moveIfNeeded(manualPanel.getStageX(), manualPanel.getStageY(), manualPanel.getStageZ(), manualPanel.getPhi());
			if (manualPanel.isAutoRefresh()) inst.refreshImages();
		} else if (ev.getSource() == homeAllButton) {
			// Homing is followed by moving phi to zero.
			inst.homeAllAxes();
			inst.movePhi(0);
			if (manualPanel.isAutoRefresh()) inst.refreshImages();
		}
	}
	
	/** Updates the form components when the current camera or the busy state changes. */
	public void propertyChange(PropertyChangeEvent ev) {
		// Both properties lead to the same state refresh.
		if (ev.getPropertyName().equals("currentCamera")) {
			updateState();
		} else if (ev.getPropertyName().equals("busy")) {
			updateState();
		}
	}
	
	private void updateState() {
		boolean auto = autoRadio.isSelected();
		boolean busy = inst.isBusy();
		boolean hasCamera = inst.getCurrentCamera() != null;
		// Nothing runs while busy. Center in manual mode also needs a current camera.
		centerButton.setEnabled(!busy && (auto || hasCamera));
		moveButton.setEnabled(!busy && !auto);
		homeAllButton.setEnabled(!busy && !auto);
		// The manual panel follows only the mode, not the busy flag.
		manualPanel.setEnabled(!auto);
	}
}
