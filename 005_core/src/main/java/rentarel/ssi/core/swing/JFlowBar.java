/*
 * Builds a side panel that shows a FlowBarModel's step tree, with a "Continuous" toggle and
 * run/stop buttons on top and a scrolled step view below. The constructor wires the controls to
 * the model, then calls createStepsPanel on the model's root. createStepsPanel walks a node's
 * children in order. Leaf steps become renderer components, with JFlowStateButtons between them,
 * and steps that name a branch are added with an index pair. Non-leaf children become bordered,
 * collapsible panels built by recursing into the same method. Run calls the model's start(); the
 * toggle flips the model's continuous flag.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import rentarel.ssi.core.step.Scenario;
import rentarel.ssi.core.swing.flowbar.DefaultFlowBarModel;
import rentarel.ssi.core.swing.flowbar.FlowBarLayout;
import rentarel.ssi.core.swing.flowbar.FlowBarModel;
import rentarel.ssi.core.swing.flowbar.JExpandButton;
import rentarel.ssi.core.swing.flowbar.JFlowBrancher;
import rentarel.ssi.core.swing.flowbar.JStepPanel;
import rentarel.ssi.core.swing.flowbar.StepNode;

public class JFlowBar extends JView{
    /**
     * Icons that a JFlowStateButton shows for a step's CONTINUE and STOP flow states.
     */
    protected static final ImageIcon CONTINUE_ICON = new ImageIcon(ClassLoader.getSystemResource("images/FlowDownArrow.gif"));
    protected static final ImageIcon STOP_ICON     = new ImageIcon(ClassLoader.getSystemResource("images/FlowStop.gif"));

    /**
     * Icons for the run and stop buttons, which are visible only in continuous mode.
     */
    protected static final ImageIcon PLAY_RUN_ICON = new ImageIcon(ClassLoader.getSystemResource("images/PlayNormal.gif"));
    protected static final ImageIcon PLAY_STOP_ICON = new ImageIcon(ClassLoader.getSystemResource("images/StopNormal.gif"));

    JComponent stepComp = null;
    private Scenario scenario;
    private final FlowBarModel model;

    // components
    JToggleButton continuousMode = new JToggleButton("Continuous");
    JButton runButton = new JButton(PLAY_RUN_ICON);
    JButton stopButton = new JButton(PLAY_STOP_ICON);
    JPanel playButtons = new JPanel(new GridLayout(1, 0));
    JScrollPane scrollPanel
        = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * Wraps the scenario in a DefaultFlowBarModel so both constructors build the UI from a model.
     */
    public JFlowBar(Scenario scenario) {
        this(new DefaultFlowBarModel(scenario));
    }

    public JFlowBar(FlowBarModel model) {
        super(new BorderLayout(5, 5), model.getRoot().getName());
        this.model = model;

          // Empty top inset of 5 pixels, with none at the sides or bottom.
          setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
          setPreferredPosition(BorderLayout.WEST);
        // add controls
        runButton.setMargin(new Insets(1, 1, 1, 1));
        runButton.setBorderPainted(false);
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                getModel().start();
            }
        });

        stopButton.setMargin(new Insets(1, 1, 1, 1));
        stopButton.setEnabled(false);
        stopButton.setBorderPainted(false);

        playButtons.add(runButton);
        playButtons.add(stopButton);
        // Hidden at first; the continuous toggle's listener shows this panel only while the model
        // reports continuous mode.
        playButtons.setVisible(false);

        continuousMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                FlowBarModel model = getModel();
                // Flips the model's flag instead of reading the toggle's selected state, then sets
                // the play buttons' visibility from the model's new value.
                model.setContinuous(!model.isContinuous());
                playButtons.setVisible(model.isContinuous());
            }
        });

        // In TableLayout, the center column takes the toggle's preferred width and the two 0.5
        // columns split what is left, which centers the toggle. The "2, 0, r, c" constraint
        // right-aligns the play buttons in the right-hand column.
        JPanel controlsPanel = new JPanel(new TableLayout(new double[][]{{0.5,TableLayout.PREFERRED,0.5},
                {TableLayout.PREFERRED}}));
        controlsPanel.add(continuousMode, "1, 0");
        controlsPanel.add(playButtons, "2, 0, r, c");
        add(controlsPanel, BorderLayout.NORTH);

        // The whole step tree is built once here, so a change to the model's tree structure after
        // construction is not reflected in this view.
        JPanel stepsRoot = createStepsPanel(model.getRoot());
        stepsRoot.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        scrollPanel.setViewportView(stepsRoot);
        add(scrollPanel, BorderLayout.CENTER);
    }

    public FlowBarModel getModel() {
        return model;
    }

    /**
     * Factory for each leaf step's component; subclasses can override it to render steps
     * differently.
     */
    public JComponent getStepRendererComponent(StepNode step) {
        return new JStepPanel(step);
    }

    /**
     * Returns a three-column panel with left and right branch gutters and a central column of the
     * node's children. Only the right-hand brancher is passed to FlowBarLayout. The left-hand one
     * is simply placed in column 0.
     */
    protected JPanel createStepsPanel(StepNode node) {
        JPanel result = new JPanel(new TableLayout(new double[][]{{0.5,TableLayout.PREFERRED,0.5},
                {TableLayout.PREFERRED}}));
        JFlowBrancher leftBrancher = new JFlowBrancher(SwingConstants.LEFT);
        JFlowBrancher rightBrancher = new JFlowBrancher(SwingConstants.RIGHT);

        JPanel centralPanel = new JPanel(new FlowBarLayout(rightBrancher));

        for (int i = 0; i < node.getChildCount(); i++) {
            StepNode step = node.getChildAt(i);
            if (step.isLeaf()) {
                JComponent comp = getStepRendererComponent(step);
                StepNode branch = step.getBranch();
                if (branch != null) {
                    // A connector pair is only used when both the step's and the branch's getIndex
                    // differ from -1; otherwise the component is added without a constraint.
                    int branchI = branch.getIndex();
                    int iStep = step.getIndex();
                    if ((branchI != -1) && (iStep != -1))
                        centralPanel.add(comp, new int[]{ iStep, branchI }); // add with connector
                    else
                        centralPanel.add(comp);
                } else {
                    // no branch
                    centralPanel.add(comp);
                }
                // Adds a state button after each leaf that is not the node's last child. For
                // example, children [leaf, leaf, group] get buttons after both leaves, while
                // [group, leaf] gets none.
                if (i < (node.getChildCount() - 1))
                    centralPanel.add(new JFlowStateButton(step));
            } else {
                // A non-leaf child becomes a bordered panel: an expand button on top and its
                // recursively built steps below. Clicking the button toggles the steps' visibility
                // and sets the button's expanded look to match.
                JPanel branchPanel = new JPanel(new BorderLayout());
                final JPanel stepsPanel = createStepsPanel(step);
                final JExpandButton expandButton = new JExpandButton(step.getName());
                expandButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        stepsPanel.setVisible(!stepsPanel.isVisible());
                        expandButton.setExpanded(stepsPanel.isVisible());
                    }
                });
                branchPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                                                                                                                                 BorderFactory.createEmptyBorder(3, 3, 3, 3)));
                branchPanel.add(expandButton, BorderLayout.NORTH);
                branchPanel.add(stepsPanel, BorderLayout.CENTER);
                branchPanel.setAlignmentX(CENTER_ALIGNMENT);
                centralPanel.add(branchPanel);
            }
        }

        // Columns 0 and 2 hold the branchers and column 1 the steps, using the same
        // 0.5/PREFERRED/0.5 split as the controls row.
        result.add(leftBrancher, "0, 0");
        result.add(rightBrancher, "2, 0");
        result.add(centralPanel, "1, 0");
        return result;
    }

    /**
     * Button placed between two leaf steps; its icon shows the preceding step's flow state, and
     * clicking it advances that state.
     */
    protected class JFlowStateButton extends JButton {
        private final StepNode stepNode;
        public JFlowStateButton(StepNode stepNode) {
            super();
            this.stepNode = stepNode;
            setBorder(null);
            setAlignmentX(CENTER_ALIGNMENT);
            // Sets the first icon before any click, so the button shows the node's current state
            // as soon as it is built.
            updateState();
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    JFlowStateButton.this.stepNode.nextFlowState();
                    updateState();
                }
            });
        }
        /**
         * Only CONTINUE and STOP are mapped; for any other state the icon stays as it was.
         */
        public void updateState() {
            switch(stepNode.getFlowState()) {
                case StepNode.CONTINUE:
                    setIcon(CONTINUE_ICON);
                    break;
                case StepNode.STOP:
                    setIcon(STOP_ICON);
                    break;
            }
        }
    }

}
