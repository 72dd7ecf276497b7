/*
 * Advanced Strategy settings: output file, distance and speed sub-panels, rotation axis limits and
 * a scan template editor, plus a schedule editor built when the step has a scan factory. setStep
 * first detaches the listeners from the previous step and schedule, then binds the new step and
 * keeps the template editor and the first scan's template in sync in both directions. Listeners on
 * the limits, the schedule and each inserted scan's rotation axis make checkMinMax re-validate the
 * axis limits, with results going to the shared warningSupport.
 */
package rentarel.ssi.dtrek.strategy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.ScheduleEvent;
import rentarel.ssi.corex.singlextal.ScheduleListener;
import rentarel.ssi.corex.singlextal.swing.JScanTemplateEditor;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.corex.singlextal.swing.JScheduleTablePanel;

@SuppressWarnings("serial")
class JStrategyAdv extends JValidatingPanel {
	/**
	 * Null until a step with a scan factory is bound; checkMinMax does nothing while it is null.
	 */
	private JScheduleEditor scanEditor;
	private JPanel scanPanel = new JPanel(new BorderLayout());
	private final JDistance distance = new JDistance();
	private final JSpeed speed = new JSpeed();
	private final PropertyEditor output = StepPropertyEditorFactory.createComponent("outputFile", warningSupport);
	private final PropertyEditor rotStart = StepPropertyEditorFactory.createComponent("rotMin", warningSupport);
	private final PropertyEditor rotEnd = StepPropertyEditorFactory.createComponent("rotMax", warningSupport);
	private final JScanTemplateEditor template = new JScanTemplateEditor();
	
	private final Component outputComponent = output.getCustomEditor();
	private final Component rotStartComponent = rotStart.getCustomEditor();
	private final Component rotEndComponent = rotEnd.getCustomEditor();
	
	private final JLabel rotStartLabel = new JLabel("Axis min:");
	private final JLabel rotEndLabel = new JLabel("Axis max:");
	private final JLabel outputLabel = new JLabel("Output file:");
	
	private Strategy strategy;
	/**
	 * The scan and listeners currently attached, kept so the next setStep can detach them.
	 */
	private Scan templateScan;
	private PropertyChangeListener templateListener;
	private ScheduleListener scheduleListener;
	
	public JStrategyAdv() {
		// Editing either limit re-validates both against every scan's rotation axis.
		rotStart.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
				checkMinMax();
			}
		});
		rotEnd.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
				checkMinMax();
			}
		});
		template.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ev) {
				// Editor-to-scan half of the template sync: the template is copied to the first
				// scan only when it differs, so the scan's change event reaching templateListener
				// does not loop back. An illegal template leaves the scan as it is and records an
				// error; the earlier error is removed first so a corrected template clears it.
				// Needs a bound step whose schedule holds a scan.
				Schedule sch = strategy.getTemplateSchedule();
				warningSupport.remove(template);
				try {
					if(!sch.get(0).getTemplate().equals(template.getScanTemplate()))
						sch.get(0).setTemplate(template.getScanTemplate());
				} catch(ScanTemplate.FormatException e) {
					warningSupport.putError(template, "Scan template is illegal");
				}
			}
		});
		
		distance.setBorder(BorderFactory.createTitledBorder("Distance"));
		speed.setBorder(BorderFactory.createTitledBorder("Computation speed/accuracy"));
		template.setBorder(BorderFactory.createTitledBorder("Scan template"));
		
		JPanel axisLimitsPanel = new JPanel();
		axisLimitsPanel.setBorder(BorderFactory.createTitledBorder("Rotation axis limits (deg)"));
		axisLimitsPanel.setLayout(new TableLayout(new double[][] {
				{ 0, TableLayout.PREFERRED, 5, .5, 5, TableLayout.PREFERRED, 5, .5, 0 },
				{ 0, TableLayout.PREFERRED, 0 }
			}));
		axisLimitsPanel.add(rotStartLabel, "1 1 l c");
		axisLimitsPanel.add(rotStartComponent, "3 1 f c");
		axisLimitsPanel.add(rotEndLabel, "5 1 l c");
		axisLimitsPanel.add(rotEndComponent, "7 1 f c");
		
		setLayout(new TableLayout(new double[][] {{ 0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0 },
				{ 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
					TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0 }}));
		add(outputLabel, "1 1 l c");
		add(outputComponent, "3 1 f c");
		add(distance, "1 3 3 3");
		add(speed, "1 5 3 5");
		add(axisLimitsPanel, "1 7 3 7");
		add(template, "1 9 3 9");
	}
	
	protected void setStep(Strategy step) {
		// Detach everything tied to the previous step before rebinding, so old steps and schedules
		// stop notifying this panel.
		if(scanEditor != null)
			warningSupport.removeComposite(scanEditor.getWarningSupport());
		if(strategy != null) {
			strategy.removePropertyChangeListener("rotMin", axisListener);
			strategy.removePropertyChangeListener("rotMax", axisListener);
		}
		if(templateScan != null)
			templateScan.removePropertyChangeListener("scanTemplate", templateListener);
		if(scanEditor != null && scheduleListener != null) {
			Schedule old = scanEditor.getSchedule();
			old.removeScheduleListener(scheduleListener);
			for(Iterator it = old.iterator(); it.hasNext();)
				((Scan)it.next()).removePropertyChangeListener("rotAxis", axisListener);
		}
		
		this.strategy = step;
		
		output.setValue(step);
		rotStart.setValue(step);
		rotEnd.setValue(step);
		
		Schedule sch = step.getTemplateSchedule();
		scanPanel.removeAll();
		ScanFactory sf = step.getScanFactory();
		if(sf != null) {
			// Create scan if necessary
			if(sch.size() == 0)
				sch.add(step.getScanFactory().createScan());
			
			// Add editors to panel
			final Scan scan = sch.get(0);
			template.setScanTemplate(scan.getTemplate());
			templateScan = scan;
			templateListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent ev) {
					// Scan-to-editor half of the sync: a template the editor cannot parse counts
					// as null and is overwritten with the scan's template, while an equal one is
					// left alone so the editor is not reset to the same value.
					ScanTemplate sc = null;
					try {
						sc = template.getScanTemplate();
					} catch(ScanTemplate.FormatException e) {
						// Never mind.
					}
					if(sc == null || !sc.equals(scan.getTemplate()))
						template.setScanTemplate(scan.getTemplate());
				}
			};
			scan.addPropertyChangeListener("scanTemplate", templateListener);
			
			// A scan made only to read the crystal and detector goniometer configurations for the
			// table and the scan editor.
			Scan ex = sf.createScan();
			GonioConfig gonioCfg = ex.getCrysGonio().getGonioConfig();
			GonioConfig detCfg = ex.getDetGonio().getGonioConfig();
			JStrategyScheduleTable sTable = new JStrategyScheduleTable(gonioCfg, detCfg);
			JScheduleTablePanel infoTable = new JScheduleTablePanel(sf, sTable);
			scanEditor = new JScheduleEditor(sf, null, new JStrategyScanEditor(gonioCfg, detCfg, step), infoTable);
			scanPanel.add(scanEditor);
			scanPanel.setBorder(BorderFactory.createTitledBorder("Possible result scans"));
			warningSupport.addComposite(scanEditor.getWarningSupport());
			scanEditor.setSchedule(sch);
			step.addPropertyChangeListener("rotMin", axisListener);
			step.addPropertyChangeListener("rotMax", axisListener);
			
			scheduleListener = new ScheduleListener() {
				// Scans get the rotAxis listener as they are inserted and lose it as they are
				// removed, so axis changes on inserted scans re-run the limit check.
				public void scanInserting(ScheduleEvent event) {
					checkMinMax();
					event.getScan().addPropertyChangeListener("rotAxis", axisListener);
				}
				public void scanInserted(ScheduleEvent event) {
					checkMinMax();
				}
				public void scanRemoving(ScheduleEvent event) {
					event.getScan().removePropertyChangeListener("rotAxis", axisListener);
				}
				public void scanRemoved(ScheduleEvent event) {
					checkMinMax();
				}
			};
			scanEditor.getSchedule().addScheduleListener(scheduleListener);
			checkMinMax();
		}
		
		// The sub-panels are bound even when there is no scan factory.
		distance.setStep(step);
		speed.setStep(step);
	}
	
	private final PropertyChangeListener axisListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent ev) {
			// Property changes may arrive on another thread; the check touches Swing state, so it
			// is moved onto the event dispatch thread.
			if(SwingUtilities.isEventDispatchThread())
				checkMinMax();
			else
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						checkMinMax();
					}
				});
		}
	};
	
	private void checkMinMax() {
		if(scanEditor == null)
			return;
		Schedule sch = scanEditor.getSchedule();
		
		// Old errors are cleared first so limits that have become valid lose their warning.
		warningSupport.remove(rotStartComponent);
		warningSupport.remove(rotEndComponent);
		
		Double minDbl = new Double(strategy.getRotMin());
		Double maxDbl = new Double(strategy.getRotMax());
		// Every scan's rotation axis checks both limits; with two scans, a min rejected by either
		// axis puts an error on the min field.
		for(Iterator it = sch.iterator(); it.hasNext();) {
			Scan scan = (Scan)it.next();
			Axis rotAxis = scan.getRotAxis();
			
			String errMsg = rotAxis.getPositionValidator().getValid(minDbl, null);
			if(errMsg != null)
				warningSupport.putError(rotStartComponent, "Axis min is invalid: " + errMsg);
			
			errMsg = rotAxis.getPositionValidator().getValid(maxDbl, null);
			if(errMsg != null)
				warningSupport.putError(rotEndComponent, "Axis max is invalid: " + errMsg);
		}
	}

	/**
	 * Enablement cascades into the distance, speed and template sub-panels.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		this.outputComponent.setEnabled(enabled);
		this.rotStartComponent.setEnabled(enabled);
		this.rotEndComponent.setEnabled(enabled);
		this.rotStartLabel.setEnabled(enabled);
		this.rotEndLabel.setEnabled(enabled);
		this.outputLabel.setEnabled(enabled);
		
		speed.setEnabled(enabled);
		distance.setEnabled(enabled);
		template.setEnabled(enabled);
	}
}
