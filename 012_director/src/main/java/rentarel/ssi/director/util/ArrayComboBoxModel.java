package rentarel.ssi.director.util;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
  * A mutable combo box model that stores its items in an array and can be
  * efficiently populated by calling setArray.
  */
public class ArrayComboBoxModel extends AbstractListModel implements ComboBoxModel
{
    private Object selection = null;
    
    private Object[] array = new Object[0];

    public ArrayComboBoxModel()
    {
        
    }
    
    public ArrayComboBoxModel(Object[] array)
    {
        if (array == null) {
            throw new NullPointerException();
        }
        // Kept by reference. Later changes to the array's contents are not reported to listeners.
        this.array = array;
    }
    
    public void setArray(Object[] array)
    {
        if (array == null) {
            throw new NullPointerException();
        }
        // Only a different array instance clears the selection and notifies. Passing the same
        // array again after changing it does neither.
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
        return array.length;
    }
    
    public Object getElementAt(int index) 
    {
        // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
        return array[index];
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
