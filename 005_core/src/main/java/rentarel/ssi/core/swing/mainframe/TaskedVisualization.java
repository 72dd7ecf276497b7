/*
 * Decorates a Visualization so that each JView registered through it is also registered with a
 * JTaskedMainPane and gets a menu item that shows it in a task. vs and items track these views, so
 * unregistering or disposing removes both.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.VisualizationSupport;
import rentarel.ssi.core.swing.JView;

public class TaskedVisualization extends VisualizationDecorator {

	protected final JTaskedMainPane mainPane;

	protected final VisualizationSupport vs = new VisualizationSupport();

	/**
	 * Maps each registered view to its menu item, so unregisterView can find the item to remove.
	 */
	private final Map items = new HashMap();

	public TaskedVisualization(JTaskedMainPane mainPane, Visualization visualization) {
		super(visualization);
		this.mainPane = mainPane;
	}

	public Visualization decorate(Visualization visualization) {
		return new TaskedVisualization(mainPane, visualization);
	}

	public void registerView(final JView view) {
		// A view the pane already holds gets no second menu item.
		if (!mainPane.containsView(view)) {
			mainPane.registerView(view);
			JMenuItem item = new JMenuItem(view.getTitle(), view.getIcon());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent event) {
					mainPane.showViewInTask(view);
				}
			});
			add(item, "Window.a/Show View.alpha");
			items.put(view, item);
			vs.add(view);
		}
	}

	public void unregisterView(JView view) {
		// Only a view the pane reports as removed leaves vs and loses its item.
		if (mainPane.unregisterView(view)) {
			vs.remove(view);
			JMenuItem item = (JMenuItem) items.remove(view);
			if (item != null)
				remove(item);
		}
	}

	public void dispose() {
		// Works on a snapshot because unregisterView removes entries from vs during the loop.
		Object[] objects = vs.toArray();
		for (int i = 0; i < objects.length; i++)
			unregisterView((JView) objects[i]);
		decoratedVis.dispose();
	}

}
