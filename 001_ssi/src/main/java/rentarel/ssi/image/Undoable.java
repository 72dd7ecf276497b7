package rentarel.ssi.image;

/**
 * Provides a way to allow operations to be undone and redone.
 */
public interface Undoable
{
    /** Undoes the action. */
    public void undo();
    
    /** Redoes the action. */
    public void redo();

    /** Returns a description of the undoable action. */
    public String getDescription();
}
