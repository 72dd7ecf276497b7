package rentarel.ssi.director.util;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
  * A mutable combo box model that stores its items in an ArrayList and can be
  * efficiently populated by calling setArray.
  */
public class ArrayListComboBoxModel extends AbstractListModel implements ComboBoxModel
{
    private Object selection = null;
    
    private ArrayList array = new ArrayList(0);

    public ArrayListComboBoxModel()
    {
        
    }
    
    public ArrayListComboBoxModel(ArrayList array)
    {
        if (array == null) {
            throw new NullPointerException();
        }
        // Kept by reference. Adding to or removing from this list later is not reported to
        // listeners.
        this.array = array;
    }
    
    public void setArray(ArrayList array)
    {
        if (array == null) {
            throw new NullPointerException();
        }
        // Only a different list instance clears the selection and notifies. Passing the same list
        // again after changing it does neither.
        if (this.array != array) {
            this.array = array;
            selection = null;
            // The range -1..-1 is the usual combo box signal that the selection changed, not a
            // range of items.
            fireContentsChanged(this, -1, -1);
        }
    }
    
    public int getSize() 
    {
        return array.size();
    }
    
    public Object getElementAt(int index) 
    {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return array.get(index);
    }
    
    /**
      * Returns the selected item
      */
    public Object getSelectedItem() 
    {
        return selection;
    }
    
    /**
      * Sets the selected item. The implementation of this method should notify 
      * all registered ListDataListeners that the contents have changed.
      */
    public void setSelectedItem(Object selection)
    {
        // Fires only on a real change. Null to null or an equal object is ignored, while a
        // non-null value to null fires.
        if (this.selection != selection && (this.selection == null || !this.selection.equals(selection))) {
            this.selection = selection;
            fireContentsChanged(this, -1, -1);
        }
    }
}
