/*
 * Builds the job-control panel, with a toolbar on top and the job queue view above a job editor
 * below it. The toggle buttons start from, and then set, the JobController's stop-after-step and
 * dismount-at-end flags, and the start and stop buttons run actions on the same controller. A
 * status label appears only while the controller's status is non-null. A queue listener keeps the
 * editor on the selected job and moves that job's warnings into the editor heading. The view also
 * receives the queue's table events and revalidates the queue view only when the row count
 * changes.
 */
package rentarel.ssi.director;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.ThinBevelBorder;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.director.action.StartAction;
import rentarel.ssi.director.action.StopAction;
import rentarel.ssi.director.event.JobQueueAdapter;

public class JAutomaticModeView extends JView implements ActionListener, TableModelListener
{
	private final JobController jc;
	/**
	 * Collects the selected job's warnings for the Job Editor heading by holding that job's own
	 * WarningSupport as a composite.
	 */
	private final WarningSupport ws = new WarningSupport();
	private final JJobQueueView jobQueueView;
	private final JJobEditorView jobEditorView;
	private final JButton startButton;
	private final JButton stopButton;
	private final JToggleButton stopAfterStepToggle = new JToggleButton("Stop After Step");
	private final JToggleButton dismountToggle = new JToggleButton("Dismount At End");
	private final JLabel status = new JLabel();
	private final JPanel statusPanel;
	/**
	 * Row count seen at the last table event, starting at 0, so cell edits that keep the count the
	 * same skip the revalidate.
	 */
	private int prevRowCount = 0;

	public JAutomaticModeView(DirectorModule directorModule, final Visualization parent)
	{
		super((LayoutManager)null, "Job Control");
		jc = directorModule.getJobController();
		setIcon(DirectorModule.JOB_ICON);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setLayout(new BorderLayout(5, 5));
		startButton = new JButton(new StartAction(jc));
		stopButton = new JButton(new StopAction(jc));
		stopAfterStepToggle.setSelected(jc.getStopAfterStep());
		dismountToggle.setSelected(jc.getDismountAtEnd());
		stopAfterStepToggle.setToolTipText("Stop after the current step");
		dismountToggle.setToolTipText("Dismount the last sample after all jobs are complete");
		stopAfterStepToggle.addActionListener(this);
		dismountToggle.addActionListener(this);

		final JobQueue jq = jc.getJobQueue();
		jobQueueView = new JJobQueueView(directorModule, parent);
		jobEditorView = new JJobEditorView(directorModule, parent.getParentFrame());
		jq.addJobQueueListener(new JobQueueAdapter()
		{
			public void onSelectionChanged(JobQueue jq, Job oldSelection, Job newSelection)
			{
				jobEditorView.setJob(newSelection);
				// Removing the old job's warnings before adding the new one leaves only the
				// selected job's warnings in the heading.
				if (oldSelection != null) ws.removeComposite(oldSelection.getWarningSupport());
				if (newSelection != null) ws.addComposite(newSelection.getWarningSupport());
			}
		});

		// Selects the first job when the queue is not empty.
		if (jq.getRowCount() > 0)
			jq.setSelectedRow(0);

		jq.addTableModelListener(this);
		JTitledToolbarPanel jobQueueViewPanel = new JTitledToolbarPanel(jobQueueView);
		JPanel jobEditorViewPanel = new JPanel(new BorderLayout(0, 0));
		jobEditorViewPanel.add(new JHeadingPanel("Job Editor", ws, true), BorderLayout.NORTH);
		jobEditorViewPanel.add(jobEditorView);
		JPanel middlePanel = new JPanel(new BorderLayout(5, 10));
		middlePanel.add(jobQueueViewPanel, BorderLayout.NORTH);
		middlePanel.add(jobEditorViewPanel);
		// statusPanel is assigned a few lines below, and this listener dereferences it only when a
		// status event arrives.
		jc.addPropertyChangeListener("status", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e)
			{
				if (jc.getStatus() == null)
					statusPanel.setVisible(false);
				else
				{
					statusPanel.setVisible(true);
					status.setText(jc.getStatus());
				}
			}
		});
		// Ten-pixel margins left and right around a filling middle column and a single filling
		// row; the label goes in column 1, row 0, left-aligned and vertically centred.
		statusPanel = new JPanel(new TableLayout(new double[][] { { 10, TableLayout.FILL, 10 },
				{ TableLayout.FILL } } ));
		statusPanel.setVisible(false);
		statusPanel.setBorder(new ThinBevelBorder(1));
		statusPanel.add(status, "1, 0, l, c");

		JToolBar toolbar = new JToolBar("Job Control Toolbar");
		toolbar.add(startButton);
		toolbar.add(stopButton);
		toolbar.addSeparator();
		// Replaces the tooltip set earlier in the constructor.
		stopAfterStepToggle.setToolTipText("Stop after the current job Step");
		stopAfterStepToggle.setMargin(new Insets(2, 5, 2, 5));
		// Caps the toggle at its minimum width and at the start button's height, so the toolbar
		// layout cannot stretch it.
		stopAfterStepToggle.setMaximumSize(new Dimension(stopAfterStepToggle.getMinimumSize().width, startButton.getMaximumSize().height));
		toolbar.add(stopAfterStepToggle);
		toolbar.addSeparator();
		dismountToggle.setMargin(new Insets(2, 5, 2, 5));
		dismountToggle.setMaximumSize(new Dimension(dismountToggle.getMinimumSize().width, startButton.getMaximumSize().height));
		toolbar.add(dismountToggle);
		toolbar.addSeparator();
		toolbar.add(statusPanel);
		add(toolbar, BorderLayout.NORTH);
		add(middlePanel);
	}

	public void actionPerformed(ActionEvent e)
	{
		// One listener serves both toggles, and the event source decides which controller flag
		// changes.
		if (e.getSource() == stopAfterStepToggle)
			jc.setStopAfterStep(stopAfterStepToggle.isSelected());
		else if (e.getSource() == dismountToggle)
			jc.setDismountAtEnd(dismountToggle.isSelected());
	}

	public void tableChanged(TableModelEvent e)
	{
		int newRowCount = jc.getJobQueue().getRowCount();
		if (newRowCount != prevRowCount)
		{
			jobQueueView.revalidate();
			prevRowCount = newRowCount;
		}
	}
}
