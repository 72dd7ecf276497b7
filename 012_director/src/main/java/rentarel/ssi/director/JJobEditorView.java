/*
 * Presents one job in three tabs: its steps, its bean properties, and a sorting tab that holds the
 * follow-up job panel. setJob passes the same job to all three views so the tabs stay in step.
 * Only the steps tab gets a toolbar, taken from that view's client property.
 */
package rentarel.ssi.director;

import java.awt.Frame;

import javax.swing.JScrollPane;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TitledTabbedPane;
import rentarel.ssi.core.swing.toolbar.ToolBarOrganizer;

public class JJobEditorView extends JView {
	private final JJobView jobStepsView;
	private final JJobPropertiesView jobPropertiesView;
	private final JPostJobPanel followUpJobPanel;

	public JJobEditorView(DirectorModule module, Frame parent) {
		super("Job Editor");

		jobStepsView = new JJobView(module, parent);
		jobPropertiesView = new JJobPropertiesView(module);
		followUpJobPanel = new JPostJobPanel(module);

    // With horizontal scrolling turned off, the panel's width follows the tab and only vertical
    // scrolling appears.
    JScrollPane jscrollpane = new JScrollPane(followUpJobPanel,
                                              JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                              JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                                              );

		TitledTabbedPane tabbedPane = new TitledTabbedPane();
		// The steps view supplies its toolbar organizer through the "flexibleToolBar" client
		// property, so this tab's toolbar belongs to that view.
		ToolBarOrganizer toolBarOrganizer = (ToolBarOrganizer)jobStepsView.getClientProperty("flexibleToolBar"); 
		tabbedPane.addTab("Steps", null, jobStepsView, toolBarOrganizer);
		tabbedPane.addTab("Properties", null, jobPropertiesView, null);
		tabbedPane.addTab("Sorting", null, jscrollpane, null);
		add(tabbedPane.getContents());
	}

	/**
	 * Null is passed on unchanged, so each view handles the no-job case itself.
	 */
	public void setJob(Job job) {
		jobStepsView.setJob(job);
		jobPropertiesView.setJob(job);
		followUpJobPanel.setJob(job);
	}
}
