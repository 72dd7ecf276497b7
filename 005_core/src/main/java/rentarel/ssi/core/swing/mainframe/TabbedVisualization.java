/*
 * Wraps a Visualization so that views appear as tabs of a JMultiViewPanel, each named after its
 * view. A VisualizationSupport records which views have been added.
 */
package rentarel.ssi.core.swing.mainframe;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.VisualizationSupport;
import rentarel.ssi.core.swing.JMultiViewPanel;
import rentarel.ssi.core.swing.JView;

/**
 * The TabbedVisualization enables views to be shown in a JMultiViewPanel.
 */
public class TabbedVisualization extends VisualizationDecorator
{
    protected final JMultiViewPanel pane;
    private final VisualizationSupport vs = new VisualizationSupport();

    public TabbedVisualization(Visualization decoratedVis, JMultiViewPanel pane)
    {
        super(decoratedVis);
        this.pane = pane;
    }

    public Visualization decorate(Visualization decoratedVis)
    {
        return new TabbedVisualization(decoratedVis, pane);
    }

    public boolean showView(JView view)
    {
        if (vs.add(view))
        {
            // The first show adds a tab under the view's name and returns true.
            pane.add(view.getName(), view);
            return true;
        }

        // Showing a view that is already recorded only brings its tab to the front and returns
        // false.
        pane.setSelectedComponent(view);
        return false;
    }

    public boolean hideView(JView view)
    {
        // Only a recorded view is removed from the panel.
        if (vs.remove(view))
        {
            pane.remove(view);
            return true;
        }
        return false;
    }

    public void dispose()
    {
        // This layer is disposed first, then the wrapped visualization.
        vs.dispose(this);
        decoratedVis.dispose();
    }
}
