/*
 * Shows the current job's bean in a property table. setJob passes the job type's bean wrapper and
 * the job's bean to the table model, or passes nulls to clear the table.
 */
package rentarel.ssi.director;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.director.util.BeanWrapper;

public class JJobPropertiesView extends JView {
	private Job job = null;
	private BeanWrapper wrapper = null;
	private Object bean = null;
	private final BeanPropertiesTableModel tableModel = new BeanPropertiesTableModel(this);
	private final JBeanPropertiesTable table = new JBeanPropertiesTable(tableModel);

	public JJobPropertiesView(DirectorModule module) {
		super(new BorderLayout(5, 5), "Job Properties");
		add(new JScrollPane(table));
	}

	public void setJob(Job job) {
		// The wrapper comes from the job's type and the bean from the job itself, so the table
		// edits this job's own settings.
		if (job != null)
			tableModel.setWrapperAndBean(job.getType().getJobBeanWrapper(), job.getJobBean());
		else
			tableModel.setWrapperAndBean(null, null);
	}
}
