package rentarel.ssi.image;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Manages undo and redo actions as well as providing actions to undo and redo.
 */
public class UndoManager
{
    /** The undo action **/
    private final UndoAction undo = new UndoAction();
    
    /** The redo action **/
    private final RedoAction redo = new RedoAction();
    
    /** Constructs a new UndoManager **/
    public UndoManager()
    {
    }
    
    /**
     * Returns an Action that can be used as the undo action.
     * @return An Action that can be used as the undo action.
     */
    public Action getUndoAction()
    {
        return undo;
    }
    
    /**
     * Returns an Action that can be used as the redo action.
     * @return An Action that can be used as the redo action.
     */
    public Action getRedoAction()
    {
        return redo;
    }
    
    /**
     * Adds an undoable action to the UndoManager.
     * @param undoable the Undoable to add.
     */
    public void add(Undoable undoable)
    {
        undo.push(undoable);
        // A new operation discards the redo history, since the undone steps were based on the
        // state before it.
        redo.clear();
    }
    
    private class RedoAction extends BaseAction
    {
        private static final String DESC = "Redo the last undone operation";
        
        public RedoAction()
        {
            putValue(Action.NAME, "Redo");
            putValue(Action.SHORT_DESCRIPTION, DESC);
            putValue(Action.LONG_DESCRIPTION, DESC);
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
            URL url = getClass().getResource("/rentarel/ssi/image/images/Redo.gif");
            putValue(SMALL_ICON, new ImageIcon(url));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The action is enabled only while its stack is non-empty, so pop has an element when
            // triggered from the UI.
            Undoable undoable = pop();
            undoable.redo();
            // Pushing straight onto undo keeps the rest of the redo history; only add clears it.
            undo.push(undoable);
        }
        
        public void setDescription(String description)
        {
            if (description != null)
            {
                putValue(SHORT_DESCRIPTION, "Redo " + description);
                putValue(LONG_DESCRIPTION, "Redo " + description);
            }
            else
            {
                putValue(SHORT_DESCRIPTION, DESC);
                putValue(LONG_DESCRIPTION, DESC);
            }
        }
    }
    
    private class UndoAction extends BaseAction
    {
        private static final String DESC = "Undo the last operation";

        public UndoAction()
        {
            putValue(Action.NAME, "Undo");
            putValue(Action.SHORT_DESCRIPTION, DESC);
            putValue(Action.LONG_DESCRIPTION, DESC);
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_U));
            URL url = getClass().getResource("/rentarel/ssi/image/images/Undo.gif");
            putValue(Action.SMALL_ICON, new ImageIcon(url));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            Undoable undoable = pop();
            undoable.undo();
            // The undone step becomes redoable, and the undo stack's description now names the
            // next older step.
            redo.push(undoable);
        }
        
        public void setDescription(String description)
        {
            if (description != null)
            {
                putValue(SHORT_DESCRIPTION, "Undo " + description);
                putValue(LONG_DESCRIPTION, "Undo " + description);
            }
            else
            {
                putValue(SHORT_DESCRIPTION, DESC);
                putValue(LONG_DESCRIPTION, DESC);
            }
        }
    }
    
    private static abstract class BaseAction extends AbstractAction
    {
        /** Holds the Undoables of this action, most recent last. */
        private List undoStack = new LinkedList();
                
        public BaseAction()
        {
            // Disabled until the first push, so an empty stack is never popped through the action.
            setEnabled(false);
        }

        /** Adds an Undoable to the stack. */
        public void push(Undoable undoable)
        {
            undoStack.add(undoable);
            setEnabled(true);
            setDescription(undoable.getDescription());
        }
        
        /** Removes and returns the Undoable from the top of the stack. */
        public Undoable pop()
        {
            // Throws if the stack is empty. Callers rely on the enabled state to prevent that.
            Undoable undoable = (Undoable) undoStack.remove(undoStack.size() - 1);
            if (undoStack.size() == 0)
            {
                setEnabled(false);
                setDescription(null);
            }
            else
            {
                // The tooltip names the new top, e.g. "Undo Crop" when its description is "Crop".
                setDescription(((Undoable) undoStack.get(undoStack.size() - 1)).getDescription());
            }
            return undoable;
        }
        
        /** Clears the stack. */
        public void clear()
        {
            undoStack.clear();
            setEnabled(false);
            setDescription(null);
        }

        /**
         * Null restores the default text. Otherwise the description is prefixed with "Undo " or
         * "Redo ".
         */
        protected abstract void setDescription(String description);
    }
}
