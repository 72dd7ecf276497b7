/*
 * Builds the editing panel for a refine step, which refines from either images or a reflection
 * file. Radio buttons switch the step's reflection source, and updateSourceGui then shows either
 * the image chooser or the reflection-file chooser. The advanced panel holds the sigma and cycle
 * editors, the X, Y and rotation rejection limits, the nested JParameters and the ranking
 * checkbox. setStep binds everything to a Refine model and must come before any user interaction,
 * because the listeners write straight to the refine field. Finished processes reported through
 * DtrekStep.PROXY refresh the reflection-file list.
 */
package rentarel.ssi.dtrek.refine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JFileList;
import rentarel.ssi.dtrek.swing.JImageStep;

/**
 * Graphical user interface for the refine step.
 */
public class JRefine extends JImageStep implements DtrekListener {
    /** Refine model. */
    private Refine refine;
    
    /** Sub-panel containing source-dependent UI components. */
    private final JPanel sourcePanel;
    
    /** Use images for refinement. */
    private final JRadioButton imagesRadio;
    
    /** Use a reflection file for refinement. */
    private final JRadioButton reflnFileRadio;
    
    /** Reflection file. */
    private final JFileList reflnFileChooser;
    
    /** Current working directory. */
    private final MutableDirectory processingDir = new MutableDirectory();
    
    /** Refinement parameters. */
    private final JParameters parameters;
    
    /** Sigma. */
    private final PropertyEditor sigma = StepPropertyEditorFactory.createComponent("sigma", warningSupport);
    
    /** Number of cycles. */
    private final PropertyEditor numCycles = StepPropertyEditorFactory.createComponent("numCycles", warningSupport);
    
    /** X discrepancy. */
    private final PropertyEditor xDist = StepPropertyEditorFactory.createComponent("XDist", warningSupport);
    
    /** Y discrepancy. */
    private final PropertyEditor yDist = StepPropertyEditorFactory.createComponent("YDist", warningSupport);
    
    /** rotation discrepancy. */
    private final PropertyEditor rotDist = StepPropertyEditorFactory.createComponent("rotDist", warningSupport);
    
    /** Ranking info option. */
    private final JCheckBox rank = new JCheckBox("Get ranking info");
    
    /**
     * Shared word in the three rejection-limit labels, giving for example "Max X delta:".
     */
    private static final String delta = "delta";
            
    /** XDist label. */
    private final JLabel xDistLabel = new JLabel("Max X " + delta + ":");
    
    /** XDist component. */
    private final Component xDistComponent = xDist.getCustomEditor();
    
    /** XDist units. */
    private final JLabel xDistUnitsLabel = new JLabel(Units.MM.toString());
    
    /** YDist label. */
    private final JLabel yDistLabel = new JLabel("Max Y " + delta + ":");
    
    /** YDist component. */
    private final Component yDistComponent = yDist.getCustomEditor();
    
    /** YDist units. */
    private final JLabel yDistUnitsLabel = new JLabel(Units.MM.toString());
    
    /** rotDist label. */
    private final JLabel rotDistLabel = new JLabel("Max rot " + delta + ":");
    
    /** rotDist component. */
    private final Component rotDistComponent = rotDist.getCustomEditor();
    
    /** rotDist units. */
    private final JLabel rotDistUnitsLabel = new JLabel(Units.DEGREES.toString());
    
    /** Sigma label. */
    private final JLabel sigmaLabel = new JLabel("I/sigma:");
    
    /** Sigma component. */
    private final Component sigmaComponent = sigma.getCustomEditor();
    
    /** Num cycles label. */
    private final JLabel numCyclesLabel = new JLabel("Cycles:");
    
    /** Num cycles component. */
    private final Component numCyclesComponent = numCycles.getCustomEditor();
    
    /** Parameter listener. */
    private final ActionListener paramsListener = new ActionListener() {
        // Registered on the current step's Parameters in setStep, so each change to the parameter
        // selection rebuilds the command line through the inherited updateCmdLine.
        public void actionPerformed(ActionEvent e) {
            updateCmdLine();
        }
    };
    
    /**
     * Constructor.
     */
    public JRefine() {
        super();
        
        imagesRadio = new JRadioButton("Use images");
        reflnFileRadio = new JRadioButton("Use reflection file");
        
        // The group makes the two source radios mutually exclusive; which one is selected is then
        // driven by updateSourceGui.
        ButtonGroup g = new ButtonGroup();
        g.add(imagesRadio);
        g.add(reflnFileRadio);
        
        // Writes the checkbox state straight into the model on every click; setStep copies it back
        // the other way.
        rank.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		refine.setRank(rank.isSelected());
        	}
        });
        
        imagesRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The model is updated first because updateSourceGui reads the source back from
                // refine to choose which chooser to show.
                refine.setReflectionSource(ReflectionSource.IMAGES);
                updateSourceGui();
            }
        });
        
        reflnFileRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refine.setReflectionSource(ReflectionSource.REFLECTION_FILE);
                updateSourceGui();
            }
        });
        
        // Holds exactly one child at a time, either reflnFileChooser or the inherited
        // imageChooser.
        sourcePanel = new JPanel(new BorderLayout());
        
        // Reflection file chooser
        reflnFileChooser = JFileList.createRefln(processingDir);
        // Each change in the file list's selection is pushed to the model through
        // reflnFileGuiChanged.
        reflnFileChooser.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                reflnFileGuiChanged();
            }
        });
        reflnFileGuiChanged();
        
        // Main layout
        customPanel.setLayout(new TableLayout(
                new double[][] {
                        {0, TableLayout.FILL, 0},
                        {0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4,
                            TableLayout.FILL, 0}}));
        // Layout puts the reflection-file radio on row 1, the images radio on row 3 and the source
        // panel on row 5, which takes all remaining height.
        customPanel.add(reflnFileRadio, "1 1 l c");
        customPanel.add(imagesRadio, "1 3 l c");
        customPanel.add(sourcePanel, "1 5 f f");
        
        // Rejection limits
        JPanel p = new JPanel();
        // A three-by-three grid: label, stretching editor, then units label for X, Y and rotation,
        // with the editors taking the free width.
        p.setLayout(new TableLayout(
                new double[][] {
                        {5, TableLayout.PREFERRED, 4, TableLayout.FILL, 4, TableLayout.PREFERRED, 5},
                        {5, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 5}})); 
        p.add(xDistLabel, "1 1 l c");
        p.add(xDistComponent, "3 1 f c");
        p.add(xDistUnitsLabel, "5 1 l c");
        p.add(yDistLabel, "1 3 l c");
        p.add(yDistComponent, "3 3 f c");
        p.add(yDistUnitsLabel, "5 3 l c");
        p.add(rotDistLabel, "1 5 l c");
        p.add(rotDistComponent, "3 5 f c");
        p.add(rotDistUnitsLabel, "5 5 l c");
        p.setBorder(BorderFactory.createTitledBorder("Rejection limits (obs - calc)"));
        
        // sigma and convergence cycles
        JPanel sigmaPanel = new JPanel();
        // The two 0.5 columns split the width left after the labels evenly between the sigma and
        // cycle editors.
        sigmaPanel.setLayout(new TableLayout(
                new double[][] {
                        {0, TableLayout.PREFERRED, 4, 0.5, 4, TableLayout.PREFERRED, 4, 0.5, 0},
                        {0, TableLayout.PREFERRED, 0}}));
        sigmaPanel.add(sigmaLabel, "1 1 l c");
        sigmaPanel.add(sigmaComponent, "3 1 f c");
        sigmaPanel.add(numCyclesLabel, "5 1 l c");
        sigmaPanel.add(numCyclesComponent, "7 1 f c");
        
        parameters = new JParameters();
        // Joining JParameters' warnings into this step's warnings makes its "At least one
        // parameter must be selected" error count as an error of this step.
        warningSupport.addComposite(parameters.getWarningSupport());
        parameters.setBorder(BorderFactory.createTitledBorder("Parameters"));
        
        // Advanced options
        advPanel.setLayout(new TableLayout(
                new double[][] {
                        {0, TableLayout.FILL, 0},
                        {0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4,
                            TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 0}}));
        advPanel.add(sigmaPanel, "1 1 f f");
        advPanel.add(p, "1 3 f f");
        advPanel.add(parameters, "1 5 f f");
        advPanel.add(rank, "1 7 l f");
        advPanel.add(filesPresetButton, "1 9 l c");

        // Registered through the weak variant so that processFinished can refresh the
        // reflection-file list.
        DtrekStep.PROXY.addDtrekListenerWeak(this);
    }
    
    /** Called when the reflection file on the GUI changes. */
    private void reflnFileGuiChanged() {
        File f = reflnFileChooser.getSelectedFile();
        // Only a non-null selection reaches the model, so clearing the chooser leaves the step's
        // previous reflection file in place.
        if (f != null)
            refine.setReflectionFile(f);
    }
    
    /** Displays the correct GUI based on the value of the reflection source. */
    private void updateSourceGui() {
        // Swapping children after the panel is shown needs revalidate and repaint; the matching
        // radio is also selected so that source changes made in setStep show on the buttons.
        sourcePanel.removeAll();
        if (refine.getReflectionSource() == ReflectionSource.REFLECTION_FILE) {
            sourcePanel.add(reflnFileChooser);
            reflnFileRadio.setSelected(true);
        } else {
            sourcePanel.add(imageChooser);
            imagesRadio.setSelected(true);
        }
        sourcePanel.revalidate();
        sourcePanel.repaint();
    }
    
    /**
     * Sets the model.
     * @param step A refine step
     */
    @Override
    public void setStep(DtrekStep step) {
        // The superclass is bound first; the listener is then moved from the previous step's
        // Parameters to the new one, so edits to an old step no longer rebuild this command line.
        super.setStep(step);

        if (refine != null)
            refine.getParameters().removeActionListener(paramsListener);
        // Throws ClassCastException if the step is not a Refine.
        refine = (Refine)step;

        refine.getParameters().addActionListener(paramsListener);
        
        // Cascading model updates
        processingDirectoryChanged();
        updateSourceGui();

        // Rebuilds the nested panel around this step's own Parameters object.
        parameters.setStep(refine);

        reflnFileChooser.setSelectedFile(refine.getReflectionFile());
        // Each editor receives the whole step as its value; the editor factory was given the
        // property name each one edits.
        sigma.setValue(refine);
        xDist.setValue(refine);
        yDist.setValue(refine);
        rotDist.setValue(refine);
        numCycles.setValue(refine);
        rank.setSelected(refine.getRank());
    }
    
    @Override
    protected void processingDirectoryChanged() {
        super.processingDirectoryChanged();

        // A step with no processing directory leaves processingDir pointing at the previous
        // directory.
        if (refine.getProcessingDirectory() != null)
            processingDir.set(refine.getProcessingDirectory().getAbsoluteDirectory());
    }

    /**
     * Nothing to do when a process starts.
     */
    public final void processStarted(DtrekEvent e) {
    }
    
    public final void processFinished(DtrekEvent e) {
        // Re-reads the reflection-file list each time a process finishes.
        reflnFileChooser.refresh();
    }

    @Override
    public void setEnabled(boolean e) {
        // Swing does not pass setEnabled on to child components, so each control, label and units
        // label is switched on its own.
        super.setEnabled(e);
        imagesRadio.setEnabled(e);
        reflnFileRadio.setEnabled(e);
        reflnFileChooser.setEnabled(e);
        
        parameters.setEnabled(e);
        
        xDistLabel.setEnabled(e);
        xDistComponent.setEnabled(e);
        xDistUnitsLabel.setEnabled(e);
        
        yDistLabel.setEnabled(e);
        yDistComponent.setEnabled(e);
        yDistUnitsLabel.setEnabled(e);
        
        rotDistLabel.setEnabled(e);
        rotDistComponent.setEnabled(e);
        rotDistUnitsLabel.setEnabled(e);
        
        sigmaLabel.setEnabled(e);
        sigmaComponent.setEnabled(e);
        
        numCyclesLabel.setEnabled(e);
        numCyclesComponent.setEnabled(e);
        
        rank.setEnabled(e);
    }
}
