package rentarel.ssi.core.swing.splitternest;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JSplitterNest;

public class DropPanelListener extends DropTargetAdapter {

	private final JSplitterNest rootNest;
	private final Component glass;

	/**
	 * Every ancestor is visited and the last nest seen is kept, so rootNest is the outermost nest,
	 * or jsp itself if there is none.
	 */
	public DropPanelListener(JSplitterNest jsp) {
		// get the outermost nest among all ancestors
		JSplitterNest owner = jsp;
		Component parent = jsp;
		while (parent != null) {
			parent = parent.getParent();
			if (parent instanceof JSplitterNest)
				owner = (JSplitterNest) parent;
		}
		rootNest = owner;

		// get the glasspane for this
		glass = jsp.getRootPane().getGlassPane();
	}

	/**
	 * p is in glass pane coordinates. Returns null when no nest is under the point.
	 */
	private JSplitterNest findNest(final Point p) {
		// calculate the point relative to the root nest
		Point rootP = SwingUtilities.convertPoint(glass, p, rootNest);
		// walk up the component hierarchy from the component under the mouse
		// looking for the nest we are over
		Component comp = rootNest.findComponentAt(rootP);
		while (comp != null && !(comp instanceof JSplitterNest))
			comp = comp.getParent();
		return (JSplitterNest) comp;
	}

	private Component findPanel(final Point p) {
		JSplitterNest nest = findNest(p);
		if (nest != null) {
			final Component panel = nest.getPanel();
			if (panel != null) {
				// now to check if we are within its bounds, or not
				// convert our point to a point relative to the component
				Point cp = SwingUtilities.convertPoint(glass, p, panel);
				// A nest can be found while the point lies outside its panel; no drop target is
				// then reported.
				if (panel.contains(cp))
					return panel;
			}
		}
		return null;
	}

	/**
	 * some generic drag event checking. If we are over a valid panel, and the
	 * drag event is valid, say we accept the drag
	 */
	private void drag(final DropTargetDragEvent dtde) {
		Component panel = findPanel(dtde.getLocation());
		if (panel != null) {
			dtde.acceptDrag(dtde.getDropAction());
			final Point p = SwingUtilities.convertPoint(glass, dtde
					.getLocation(), panel);
			// check the bounds
			if (p.x < 20)
				DropState.LEFT.setAsCurrent();
			else if (p.x > panel.getSize().width - 20)
				DropState.RIGHT.setAsCurrent();
			else if (p.y < 20)
				DropState.TOP.setAsCurrent();
			else if (p.y > panel.getSize().height - 20)
				DropState.BOTTOM.setAsCurrent();
			else
				DropState.ADD.setAsCurrent();
		}
		else
			dtde.rejectDrag();
	}

	public void dragEnter(final DropTargetDragEvent dtde) {
		drag(dtde);
	}

	public void dragOver(final DropTargetDragEvent dtde) {
		drag(dtde);
	}

	public void drop(final DropTargetDropEvent dtde) {
		try {
			final Transferable trans = dtde.getTransferable();
			final TransferData data = (TransferData) trans
					.getTransferData(CompTransferable.FLAVOR);
			final Component comp = data.getComponent();
			// first, we need to know the panel we dropped on
			JSplitterNest dropPanel = findNest(dtde.getLocation());
			// With assertions off, a null nest fails on the next dereference.
			assert (dropPanel != null);
			// The drop uses the state left by the last drag call. That state is static and shared
			// by every listener.
			final DropState state = DropState.getCurrent();
			// When moveToLastTab returns true, the component keeps its old parent and the drop is
			// reported as not completed.
			if (state == DropState.ADD && dropPanel.moveToLastTab(comp))
				dtde.dropComplete(false);
			else {
				// recheck that we have the right panel to drop on
				JTabsComponent panel = dropPanel.getPanel();
				// remove the component from its old home
				data.getComponentParent().remove(comp);
				// The nest is re-read after the removal, so the drop goes to whichever nest holds
				// the panel at that point.
				dropPanel = (JSplitterNest) panel.getParent();
				dropPanel.dropComponent(comp, state);
				dtde.dropComplete(true);
			}
			// remove the glass pane
			dropPanel.getRootPane().getGlassPane().setVisible(false);
		}
		catch (final UnsupportedFlavorException e) {
			// Failures are only printed. dropComplete is not called and the glass pane stays
			// visible.
			e.printStackTrace();
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
