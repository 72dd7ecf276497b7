package rentarel.ssi.image.tools;

import javax.swing.Action;

import rentarel.ssi.image.UndoManager;

/**
 * Implements an undo tool.
 */
public class Undo extends AbstractImageTool {

    private final UndoManager undoManager;


    /**
     * Creates the undo tool.
     * @param undoManager the undo manager
     */
    public Undo(UndoManager undoManager) {
        this.undoManager = undoManager;
    }


    /**
     * Returns the Undo action.
     */
    public Action getAction() {
        // Delegates to the manager's action; this tool adds no behaviour of its own.
        return undoManager.getUndoAction();
    }

    /**
     * Returns the type of this tool.
     */
    public ToolType getType() { return ToolType.MODELESS; }
}
