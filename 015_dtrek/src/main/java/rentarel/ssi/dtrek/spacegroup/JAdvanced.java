/*
 * Panel that edits a space group check step's centricity and tolerance. The combo box writes each
 * selection straight back into the step through setCentricity. The tolerance control comes from a
 * property editor built for the "tolerance" property and tied to this panel's warning support.
 * setStep must be called before the user touches the combo box, because its listener uses the
 * stored step.
 */
package rentarel.ssi.dtrek.spacegroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.crystal.Centricity;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JAdvanced extends JValidatingPanel
{
	// GUI
	private final JComboBox centricity;
	private final PropertyEditor tolerance;
	private final Component toleranceComponent;
	
	// Data
	private SpaceGroupCheck sg;
	
	/**
	 * Constructor.
	 */
	public JAdvanced()
	{
		super();
		this.centricity = new JComboBox(new Object[] {Centricity.CENTROSYMMETRIC, Centricity.NON_CENTROSYMMETRIC});
		centricity.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				sg.setCentricity((Centricity)centricity.getSelectedItem());
			}
		});
		// The editor reports validation problems through the inherited warningSupport, so they
		// reach any panel that composes this panel's warnings.
		this.tolerance = StepPropertyEditorFactory.createComponent("tolerance", warningSupport);

		this.toleranceComponent = tolerance.getCustomEditor();

		// Columns and rows 1 and 3 hold the labels and fields, with 5.0 spacers at index 2 between
		// them; the add constraints below refer to these indices.
		setLayout(new TableLayout(new double[][] {
				{0.0, TableLayout.PREFERRED, 5.0,  TableLayout.FILL, 0.0},
				{0.0, TableLayout.PREFERRED, 5.0,  TableLayout.PREFERRED, 0.0}
				}));
		add(new JLabel("Centricity:"), "1 1 l c");
		add(centricity, "3 1 f c");
		add(new JLabel("Tolerance:"), "1 3 l c");
		add(toleranceComponent, "3 3 f c");
	}
	
	/**
	 * Set to the step to edit.
	 * @param aSg SpaceGroupCheck
	 */
	protected void setStep(SpaceGroupCheck aSg)
	{
		this.sg = aSg;
		// sg is assigned first because selecting an item can fire the combo box's action listener,
		// which writes the value back into sg.
		centricity.setSelectedItem(sg.getCentricity());
		tolerance.setValue(sg);
	}
}
