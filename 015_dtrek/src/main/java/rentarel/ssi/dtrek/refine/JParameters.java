/*
 * Shows the parameter-selection component of a refine step and keeps it in sync in both
 * directions. setStep listens for the step's "parameters" property and calls modelToGui, which
 * takes the step's Parameters object, swaps its component into paramsPanel and flags an error when
 * nothing is selected. Edits on that component fire ParameterListener, whose parametersChanged
 * either reports the same error or writes the Parameters back to the step.
 */
package rentarel.ssi.dtrek.refine;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.MutableFile;

/**
 * Component for selecting the refinement parameters.
 */
class JParameters extends JValidatingPanel {
	private Refine refine;
	
	/**
	 * Given to Parameters.createAll for the placeholder set built before any step is assigned;
	 * this class never changes it.
	 */
	private final MutableFile header = new MutableFile();
	
	/** Selected refinement parameters. */
	private Parameters parameters;
	private JComponent parametersComponent;
	private final JPanel paramsPanel;
	
    private final ParameterListener parameterListener = new ParameterListener();
    
    /** Constructor. */
    public JParameters() {
    	// The placeholder means parametersComponent is never null, so setEnabled works before
    	// setStep.
    	parameters = Parameters.createAll(header);
        parameters.addActionListener(parameterListener);
        parametersComponent = parameters.getComponent();
        
    	paramsPanel = new JPanel(new GridLayout(1, 1));
    	paramsPanel.add(parametersComponent);
    	
    	setLayout(new TableLayout(
                new double[][] {
                        {5, TableLayout.FILL, 5},
                        {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));
        add(paramsPanel, "1 3 f f");
		
		
		// With no step yet, this only detaches the placeholder and sets parameters to null; its
		// component stays on screen until setStep.
		modelToGui();
	}
    
    private final StepListener stepListener = new StepListener();
	
	/** Sets the refine step this panel is representing. */
	public void setStep(Refine refine) {
		if (this.refine != null)
			this.refine.removePropertyChangeListener("parameters", stepListener);
		this.refine = refine;
		this.refine.addPropertyChangeListener("parameters", stepListener);
		modelToGui();
	}
	
	/** Copies the data from the model to the GUI. */
	private void modelToGui() {
		if (parameters != null) {
			parameters.removeActionListener(parameterListener);
			// Warnings are keyed by the Parameters object, so the old object's error has to be
			// removed before another object takes its place.
			getWarningSupport().remove(parameters);
		}
		if (refine != null) {
			parameters = refine.getParameters();
			parameters.addActionListener(parameterListener);
			parametersComponent = parameters.getComponent();
			paramsPanel.removeAll();
			paramsPanel.add(parametersComponent);
			paramsPanel.revalidate();
			paramsPanel.repaint();
			if (parameters.getCmdLine().length() == 0)
		    	getWarningSupport().putError(parameters, "At least one parameter must be selected");
		} else {
			parameters = null;
		}
	}
	
	@Override
	public void setEnabled(boolean e) {
		super.setEnabled(e);
		parametersComponent.setEnabled(e);
	}
	
	private void parametersChanged() {
		// Clearing first means that choosing a parameter after an empty selection drops the
		// warning; an empty selection is never written to the step.
		getWarningSupport().remove(parameters);
		if (parameters.getCmdLine().length() == 0)
	    	getWarningSupport().putError(parameters, "At least one parameter must be selected");
		else
			refine.setParameters(parameters);
	}
	
	private class StepListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			modelToGui();
		}
	}
	
	private class ParameterListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			parametersChanged();
		}
	}
}
