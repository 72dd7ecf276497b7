package rentarel.ssi.core;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Action;
import javax.swing.JMenuItem;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.OptionSet;

/**
 * Adds additional decorations (such as toolbar/options menus), around visualization.
 * The normal use is to call {@link #createVisualization()}, adding the decorations by ourself, 
 * and then returning {@code decorate(Visualization.createVisualization())}.
 * 
 *
 */
public abstract class VisualizationDecorator implements Visualization {
	/**
	 * The wrapped visualization. Every method here except decorate forwards to it unchanged, so a
	 * subclass only changes the behaviour it overrides.
	 */
	protected final Visualization decoratedVis;
	
	public VisualizationDecorator(Visualization decoratedVis) {
		this.decoratedVis=decoratedVis;		
	}
	
	/**
	 * Returns a {@link Visualization} which decorates {@link #decoratedVis}.
	 * This is normally achieved using {@link #createVisualization()}, 
	 * by adding decorations over it and returning the decorated v.
	 */
	public abstract Visualization decorate(Visualization decoratedVis);

	/**
	 * Being final, this is the one path to a decorated visualization. decorate receives the
	 * wrapped visualization's newly created result, not decoratedVis itself.
	 */
	public final Visualization createVisualization() {
		return decorate(decoratedVis.createVisualization());
	}

	public Frame getParentFrame() {
		return decoratedVis.getParentFrame();
	}

	public JMenuItem add(Action action) {
		return decoratedVis.add(action);
	}

	public JMenuItem add(JMenuItem item, Object constraint) {
		return decoratedVis.add(item, constraint);
	}

	public void remove(JMenuItem item) {
		decoratedVis.remove(item);
	}

	public void addTool(Component c, Object constraint) {
		decoratedVis.addTool(c, constraint);
	}

	public void removeTool(Component c) {
		decoratedVis.removeTool(c);
	}

	public void addOptions(OptionSet options) {
		decoratedVis.addOptions(options);
	}

	public void removeOptions(OptionSet options) {
		decoratedVis.removeOptions(options);
	}

	public void registerView(JView view) {
		decoratedVis.registerView(view);
	}

	public void unregisterView(JView view) {
		decoratedVis.unregisterView(view);
	}

	public boolean showView(JView view) {
		return decoratedVis.showView(view);
	}

	public boolean hideView(JView view) {
		return decoratedVis.hideView(view);
	}

	/**
	 * This only forwards. Decorations a subclass added in decorate are not released here unless
	 * the subclass overrides dispose.
	 */
	public void dispose() {
		decoratedVis.dispose();
	}

	public boolean bringViewToFront(JView view) {
		return decoratedVis.bringViewToFront(view);
	}

	public String[] getRegistered(Object show) {
		return decoratedVis.getRegistered(show);
	}

	public void show(String show, Object o) {
		decoratedVis.show(show, o);
	}	
}
