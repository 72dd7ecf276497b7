/*
 * Wraps a Visualization so that views are placed in a JMDIMainPane. Views whose preferred position
 * is one of the four BorderLayout edges are docked there. All other views open as internal frames
 * built from the view's title, window flags and icon. A VisualizationSupport records which views
 * this layer has shown, so hideView acts only on recorded views and dispose handles this layer
 * before the wrapped visualization.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.VisualizationSupport;
import rentarel.ssi.core.swing.JView;

/**
 * A MDIVisualization decorates Visualization objects to show views
 * in a JMDIMainPane.
 */
public class MDIVisualization extends VisualizationDecorator
{
    protected final JMDIMainPane pane;
    protected final VisualizationSupport vs = new VisualizationSupport();
    

    public MDIVisualization(Visualization decoratedVis, JMDIMainPane pane)
    {
        super(decoratedVis);
        this.pane = pane;
    }
    
    /**
     * The new decorator wraps the given visualization but shares this decorator's pane.
     */
    public Visualization decorate(Visualization visualization)
    {
        return new MDIVisualization(visualization, pane);
    }
    
    /**
     * Shows the view docked at its preferred border position, or
     * otherwise as an internal frame.
     */
    public boolean showView(JView view)
    {
        // A null preferred position would throw NullPointerException at the first equals call.
        Object position = view.getPreferredPosition();
        if (position.equals(BorderLayout.NORTH))
            showDockedView(view, position);
        else
        if (position.equals(BorderLayout.SOUTH))
            showDockedView(view, position);
        else
        if (position.equals(BorderLayout.EAST))
            showDockedView(view, position);
        else
        if (position.equals(BorderLayout.WEST))
            showDockedView(view, position);
        else
            showInternalFrame(view);
        
        // The view is placed on the pane before it is recorded, and the result of recording is
        // what the caller gets back.
        return vs.add(view);
    }

    public boolean hideView(JView view)
    {
        if (vs.remove(view))
        {
            // pane.hideView is tried first for an internal frame; a false result means the view
            // was not a frame, so the docked removal is tried.
            if (!pane.hideView(view))
                pane.hideDockedView(view);

            return true;
        }
            
        return false;
    }

    public void dispose()
    {
        // This layer's recorded views are handed over first, and then the wrapped visualization is
        // disposed.
        vs.dispose(this);
        decoratedVis.dispose();
    }
    
    private void showDockedView(JComponent view, Object position)
    {
        pane.showDockedView(view, position);
    }

    private void showInternalFrame(JView view)
    {
        pane.showView(
            view,
            view.getTitle(),
            view.isResizable(),
            view.isClosable(),
            view.isMaximizable(),
            view.isMinimizable(),
            view.getIcon());
    }
}
