/*
 * Builds the editor panel for an Integrate step. The image chooser and the mask editor go into the
 * main custom panel, and eight bordered sub-panels fill a two-column grid in the advanced panel.
 * Every sub-panel's warnings are merged into this panel's warningSupport. setStep hands the same
 * step to all nine sub-panels after the base class has taken it, and setEnabled fans out to them
 * the same way.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.BorderLayout;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JImageStep;
import rentarel.ssi.dtrek.swing.SwingUtils;

//------------------------------------------------------------------------------
public class JIntegrate extends JImageStep {
	
	private Integrate integrate;

	private final JMask mask = new JMask();
	private final JWindow window = new JWindow();
	private final JImagesPerBatch imagesPerBatch = new JImagesPerBatch();
	private final JExtra extra = new JExtra();
	private final JProfit profit = new JProfit();
	private final JMosaicityModel mosaicityModel = new JMosaicityModel();
	private final JOverlap overlap = new JOverlap();
	private final JPrerefine prerefine = new JPrerefine();
	private final JIceRings iceRings = new JIceRings();

	//------------------------------------------------------------------------------
	public JIntegrate() {
		// Adding each child's support as a composite gathers warnings from any sub-panel into the
		// warnings of the whole step editor.
		warningSupport.addComposite(mask.getWarningSupport());
		warningSupport.addComposite(window.getWarningSupport());
		warningSupport.addComposite(imagesPerBatch.getWarningSupport());
		warningSupport.addComposite(extra.getWarningSupport());
		warningSupport.addComposite(profit.getWarningSupport());
		warningSupport.addComposite(mosaicityModel.getWarningSupport());
		warningSupport.addComposite(overlap.getWarningSupport());
		warningSupport.addComposite(prerefine.getWarningSupport());
		warningSupport.addComposite(iceRings.getWarningSupport());

		// The Integrate step may use images that do not form one contiguous run.
		imageChooser.setOnlyContiguousImages(false);
	
		customPanel.setLayout(new BorderLayout());
		// Added with no constraint, the chooser takes BorderLayout's center and grows; the mask
		// row sits below it.
		customPanel.add(imageChooser);
		customPanel.add(mask, BorderLayout.SOUTH);

		SwingUtils.setBorder(window, "Window box");
		SwingUtils.setBorder(imagesPerBatch, "Images per batch");
		SwingUtils.setBorder(profit, "Profile analysis");
		SwingUtils.setBorder(extra, "");
		SwingUtils.setBorder(mosaicityModel, "Mosaicity model");
		SwingUtils.setBorder(overlap, "Overlaps");
		SwingUtils.setBorder(prerefine, "Pre-refinement");
		SwingUtils.setBorder(iceRings, "Ice rings (" + Units.ANGSTROMS.toString() + ")");
		
		// Two columns of 0.5 each split the width evenly, and four preferred-height rows hold the
		// eight sub-panels in pairs.
		advPanel.setLayout(new TableLayout(new double[][] {
			{0, 0.5, 5, 0.5, 0}, 
			{0, 
				TableLayout.PREFERRED, 5, 
				TableLayout.PREFERRED, 5, 
				TableLayout.PREFERRED, 5, 
				TableLayout.PREFERRED, 0},
		}));
		advPanel.add(profit, "1 1 f f");
		advPanel.add(extra, "3 1 f f");
		advPanel.add(imagesPerBatch, "1 3 f f");
		advPanel.add(mosaicityModel, "3 3 f f");
		advPanel.add(prerefine, "1 5 f f");
		advPanel.add(overlap, "3 5 f f");
		advPanel.add(window, "1 7 f f");		
		advPanel.add(iceRings, "3 7 f f");		
	}
	
	//------------------------------------------------------------------------------
	protected void setStep(DtrekStep step) {
		super.setStep(step);
		// The cast throws ClassCastException for any other step type; the base class has already
		// taken the step.
		integrate = (Integrate)step;
		mask.setStep(integrate);
		window.setStep(integrate);
		imagesPerBatch.setStep(integrate);
		extra.setStep(integrate);
		profit.setStep(integrate);
		mosaicityModel.setStep(integrate);
		overlap.setStep(integrate);
		prerefine.setStep(integrate);
		iceRings.setStep(integrate);
	}
	
	//------------------------------------------------------------------------------
	public void setEnabled(boolean ena) {
		super.setEnabled(ena);
		mask.setEnabled(ena);
		window.setEnabled(ena);
		imagesPerBatch.setEnabled(ena);
		extra.setEnabled(ena);
		profit.setEnabled(ena);
		mosaicityModel.setEnabled(ena);
		overlap.setEnabled(ena);
		prerefine.setEnabled(ena);
		iceRings.setEnabled(ena);
	}
}
