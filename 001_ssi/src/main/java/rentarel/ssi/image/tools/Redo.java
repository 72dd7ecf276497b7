package rentarel.ssi.image.tools;

import javax.swing.Action;

import rentarel.ssi.image.UndoManager;

/**
 * Modeless tool whose action is the redo action of the undo manager passed to its constructor; the
 * tool adds no behaviour of its own.
 */
public class Redo extends AbstractImageTool {
    private final UndoManager undoManager;

    public Redo(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    @Override
    public Action getAction() {
        return undoManager.getRedoAction();
    }

    @Override
    public ToolType getType() {
        return ToolType.MODELESS;
    }
}
