package rentarel.ssi.core.swing;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * This class provides a convenient implementation of a <code>ComboBoxModel</code>, which allows for
 * recording and display of previous values in combo box.
 * 
 * <p>
 * The data model can be connected to a storage of a given length to store the history, which is loaded on 
 * construction.  Default storage changes can be copied to the storage at will if an alternative implementation
 * of automatically updating the storage is desired.
 */
public class HistoryComboBoxModel extends AbstractListModel implements ComboBoxModel {
	private static final int DEFAULT_HISTORY_LENGTH = 20;
	private final ArrayList history = new ArrayList();
	private final Preferences prefs;
	private boolean autoRecordHistory = true;
	private int historyLength;
	private Object selectedItem = null;

	/**
	 * Constructs a <code>HistoryComboBoxModel</code> backed by a <code>Preferences</code> node with a name 
	 * <code>name</code> and <code>DEFAULT_HISTORY_LENGTH</code> elements.
	 */
	public HistoryComboBoxModel( String name ) {
		this(Preferences.userNodeForPackage(HistoryComboBoxModel.class).node(name));
	}
	
	/**
	 * Constructs a <code>HistoryComboBoxModel</code> backed by a <code>Preferences</code> node with a name
	 * <code>name</code> and a <code>storageLength</code> of elements.
	 */
	public HistoryComboBoxModel( String name, int storageLength ) {
		this(Preferences.userNodeForPackage(HistoryComboBoxModel.class).node(name), storageLength);
	}
	
	/** 
	 * Constructs a <code>HistoryComboBoxModel</code> backed by a <code>Preferences</code> node 
	 * and <code>DEFAULT_HISTORY_LENGTH</code> elements.
	 */
	public HistoryComboBoxModel( Preferences prefsNode ) {
		this( prefsNode, DEFAULT_HISTORY_LENGTH );
	}
        
	/**
	 * Constructs a <code>HistoryComboBoxModel</code> connected to <code>prefsNode</code> and a <code>storageLength</code> 
	 * of elements.
	 */
	public HistoryComboBoxModel( Preferences prefsNode, int storageLength ) {
		// History lives in the child node "historyText" under the keys text0, text1, and so on.
		// Index 0 is the most recent entry.
		prefs = prefsNode.node("historyText");
		historyLength = storageLength;

      		// Reads only keys below storageLength. Missing or blank values and duplicates are
      		// skipped, so gaps in the stored keys close up.
      		for ( int i = 0; i < storageLength; i++ ) {
         		String elem = prefs.get( "text" + i, null );
         		if ( elem != null && elem.trim().length() != 0 ) {
         			if (!history.contains( elem )) history.add( elem );
         		}
      		}

      		if ( history.size() > 0 ) selectedItem = history.get( 0 );
   	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem( Object obj ) {
		// Only Strings or null are accepted. A selection is trimmed before comparing, so " a" and
		// "a" count as the same entry.
		if ( obj != null && !(obj instanceof String)) throw new IllegalArgumentException();
		
		String newSelection = (String) obj;

		if (newSelection != null) newSelection = newSelection.trim();
		
		// Re-selecting the current item does nothing, so no event fires and nothing is written.
		if ( (selectedItem != null && !selectedItem.equals( newSelection )) ||
				(selectedItem == null && newSelection != null)) {
			selectedItem = newSelection;
			// if the element exists, remove it
			history.remove( newSelection );
			history.add( 0, newSelection );
			while ( history.size() > Math.max( historyLength, 0 ) ) history.remove( history.size() - 1 );
			if (autoRecordHistory) recordHistory();
			// The indices -1, -1 report a change to the selection rather than to a particular
			// range of rows.
			fireContentsChanged( this, -1, -1 );
		}
	}

	public int getSize() {
		return history.size();
	}

	public Object getElementAt( int i ) {
		return history.get(i);
	}

	public boolean getAutoRecordHistory() {
		return autoRecordHistory;
	}

	public void setAutoRecordHistory( boolean newSetting ) {
		autoRecordHistory = newSetting;
	}

	public void recordHistory() {
		int i = 0;
		for ( ; i < history.size(); i++ ) {
			Object obj = history.get(i);
			// A null entry is stored as "", which the constructor skips when loading.
			String item = (obj == null ? "" : obj.toString());
			prefs.put( "text" + i, item );
		}
		// Deletes the key just past the last entry, so one stale value beyond the current size is
		// not reloaded.
		prefs.remove( "text" + i );
	}

	/**
	 * Replaces the current selected item with <code>obj</code>, if <code>obj</code>
	 * is not equal to the currently selected item.
	 */
	public void replaceSelectedItem( Object obj ) {
		if ( obj != null && !(obj instanceof String) ) throw new IllegalArgumentException();
		
		if ( (selectedItem != null && !selectedItem.equals( obj )) ||
				(selectedItem == null && obj != null)) {
			// Unlike setSelectedItem, the old selection is dropped from the history here and the
			// new value is not trimmed.
			history.remove( selectedItem );
			selectedItem = obj;

			history.remove( obj );
			history.add( 0, obj );
			if ( autoRecordHistory ) recordHistory();
			fireContentsChanged( this, -1, -1 );
		}
	}
}
