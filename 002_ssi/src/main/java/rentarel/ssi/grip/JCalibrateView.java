/*
 * Runs a dialog that calibrates instrument centering in two tabs: an orientation diagram and a
 * two-step microns-to-pixels procedure. Each time the dialog is shown, revert copies the
 * instrument's phi offset, stage offset, per-camera offsets and phi orientation into the diagram,
 * so edits start from live values. Ok writes the diagram back into the instrument and every
 * camera, then saves the configurations. The calibration buttons act on the instrument's current
 * camera. They are enabled from "Point" property events passed to propertyChange.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.grip.configure.OrientationScreen;

public class JCalibrateView extends JView implements ActionListener, PropertyChangeListener {
	public static int SET_BEAM1_CENTER_ID = 0;
	public static int SET_CONVERSION_RATIO_ID2 = 1;
	public static int SET_REFERENCE_POINT_ID2 = 2;
	
	private final Instrument inst;
	
	final JButton refPointButton = new JButton("Set Reference Point");
	final JButton conversionRatioButton = new JButton("Set Conversion Ratio");
	final OrientationScreen diagram = new OrientationScreen();
	final JButton okButton = new JButton("Ok");
	final JButton cancelButton = new JButton("Cancel");
	
	public JCalibrateView(Instrument inst) {
		super(new BorderLayout(5,5), "calibrate", "Calibrate Centering");
		this.inst = inst;
		
		// The Enter key is routed to Ok, which is why both calibration buttons below are marked
		// not default-capable.
		setResizable(false);
		setDefaultButton(okButton);
		
		JTabbedPane tabs = new JTabbedPane();
	
		diagram.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		tabs.add("Instrument Orientation", diagram);
		
		// Columns are a 10-pixel margin, the instruction label, a 15-pixel gap, the button and a
		// 10-pixel margin. Rows are step 1, a 10-pixel gap and step 2, so "1, 2" places the second
		// label in the third row.
		JPanel p = new JPanel(new TableLayout(new double[][] {{10,TableLayout.PREFERRED,15,TableLayout.PREFERRED,10},
				{TableLayout.PREFERRED,10,TableLayout.PREFERRED}}));
		p.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		refPointButton.setDefaultCapable(false);
		refPointButton.addActionListener(this);
		// Both calibration buttons stay disabled until propertyChange sees a marked point.
		refPointButton.setEnabled(false);
		
		conversionRatioButton.setDefaultCapable(false);
		conversionRatioButton.addActionListener(this);
		conversionRatioButton.setEnabled(false);
		
		p.add(new JLabel("<html>1. Place a reference point on the Crystal<br>View at a point that can be found again."), "1, 0");
		p.add(refPointButton, "3, 0, f, t");
		
		p.add(new JLabel("<html>2. Move the XYZ stage so the Crystal View<br>is displaced along its X and Y axes, and<br>mark the point again."), "1, 2");
		p.add(conversionRatioButton, "3, 2, f, t");
		
		tabs.add("Microns to Pixels Conversion", p);
		
		okButton.setDefaultCapable(true);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		JPanel p1 = new JPanel(new BorderLayout());
		p1.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		// Zero columns lets the single row grow, so Ok and Cancel get equal widths.
		JPanel p2 = new JPanel(new GridLayout(1,0,5,5));
		p2.add(okButton);
		p2.add(cancelButton);
		p1.add(p2, BorderLayout.EAST);
		
		add(tabs);
		add(p1, BorderLayout.SOUTH);
		
		// Reloading on every show discards unsaved diagram edits from an earlier cancelled
		// session.
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				revert();
			}
		});
	}
	
	public void revert() {
		diagram.setPhiOffset(inst.getPhiOffset());
		diagram.setStageOffset(inst.getStageOffset());
		for (int i=0; i<inst.getCameraCount(); i++) {
			diagram.setCameraOffset(i, inst.getCamera(i).getCameraOffset());
		}
		diagram.setPhiOrientation(inst.getPhiOrientation());
	}
	
	/** Handles events from the Ok, Cancel, Set Reference Point and Set Conversion Ratio buttons. */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			inst.setPhiOffset(diagram.getPhiOffset());
			inst.setStageOffset(diagram.getStageOffset());
			inst.setPhiOrientation(diagram.getPhiOrientation());
			// Camera offsets are indexed the same way in the diagram and the instrument, from 0 to
			// getCameraCount()-1.
			for (int i=0; i<inst.getCameraCount(); i++) {
				inst.getCamera(i).setCameraOffset(diagram.getCameraOffset(i));
			}
						
			// The values are already applied in memory before saving, so a failed save still
			// leaves them active. The dialog closes either way.
			try {
				inst.saveConfiguration();
				for (int i=0; i<inst.getCameraCount(); i++) inst.getCamera(i).saveConfiguration();
			} catch (IOException ex) {
				showSaveError(ex);
			}

			setVisible(false);
		}
		else if (e.getSource() == cancelButton) {
			setVisible(false);
		}
		else if (e.getSource() == refPointButton) {
			inst.getCurrentCamera().savePoint();
		}
		else if (e.getSource() == conversionRatioButton) {
			Camera selectedCamera = inst.getCurrentCamera();
			// Once the ratio is calibrated, the saved point and the current point are cleared.
			// This disables the conversion button again on the next "Point" event, and the new
			// ratio is then persisted.
			selectedCamera.calibrateMicronsPerPixel(selectedCamera.getId());
			selectedCamera.clearPoints();
			try {
				selectedCamera.saveConfiguration();
			} catch (IOException ex) {
				showSaveError(ex);
			}
		}
	}
	
	private void showSaveError(Exception ex) {
		// The exception message is embedded in HTML, so it is rendered as markup inside the
		// warning.
		JOptionPane.showMessageDialog(
			this, 
			"<html>" + ex.getMessage() + "<br><br>The changes will remain in effect until the application is closed." ,
			"Error Saving Configuration",
			JOptionPane.WARNING_MESSAGE
		);	
	}
	
	/** Enables the calibration buttons according to the points marked on the camera. */
	public void propertyChange(PropertyChangeEvent ev) {
		if (ev.getPropertyName().equals("Point")) {
			Camera cam = (Camera)ev.getSource();
			refPointButton.setEnabled(cam.getPoint() != null);
			// Step 2 needs both the saved reference point and a newly marked point. For example,
			// after savePoint with no new click, getPoint is null and the button stays off.
			conversionRatioButton.setEnabled(cam.getSavedPoint() != null && cam.getPoint() != null); 
		}
	}
}
