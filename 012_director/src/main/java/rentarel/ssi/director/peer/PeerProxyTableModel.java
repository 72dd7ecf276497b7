/*
 * Table model that shows one row per peer, with columns for address, name, a combined state string
 * and status. Rows live in a list that is filled from the PeerManager's iterator at construction.
 * After that, PeerListener callbacks keep the list in step, and each callback fires the matching
 * table event. A peer's row index is its position in the list, found with indexOf.
 */
package rentarel.ssi.director.peer;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * Implements a TableModel view of peers.
 */

public class PeerProxyTableModel extends AbstractTableModel implements PeerListener {

    private static final int ADDRESS_COLUMN = 0;
    private static final int NAME_COLUMN = 1;
    private static final int STATE_COLUMN = 2;
    private static final int STATUS_COLUMN = 3;
    
    private static final String[] COLUMN_NAMES = new String[] {"Address", "Name", "State", "Status"};

    /**
     * Row order is insertion order; indexOf looks peers up with equals.
     */
    private final ArrayList peerList = new ArrayList();
    
    public PeerProxyTableModel(PeerManager manager) {
        
        // Prepopulate from the peer manager
        Iterator peerIterator = manager.getPeerIterator();
        while (peerIterator.hasNext()) {
            Peer peer = (Peer)peerIterator.next();
            peerList.add(peer);
        }
        // After the initial copy, the list changes only through the callbacks below.
        manager.addPeerManagerListener(this);
    }
    
    public void peerAdded(Peer peer) {
        // The size before adding is the new row's index, e.g. with 3 rows the new peer becomes row
        // 3.
        int size = peerList.size();
        peerList.add(peer);
        fireTableRowsInserted(size, size);
    }
    
    public void peerRemoved(Peer peer) {
        int indexOf = peerList.indexOf(peer);
        // The assert only runs with assertions enabled; the if keeps an unknown peer from firing
        // an event for row -1.
        assert (indexOf != -1);
        if (indexOf != -1) {
            peerList.remove(indexOf);
            fireTableRowsDeleted(indexOf, indexOf);
        }
    }
    
    public void peerUpdated(Peer peer, String property) {
        int indexOf = peerList.indexOf(peer);
        assert (indexOf != -1);
        if (indexOf != -1) {
            // The whole row is refreshed whatever property changed.
            fireTableRowsUpdated(indexOf, indexOf);
        }
    }
    
    public int getColumnCount() {
        // Must match the length of COLUMN_NAMES, which getColumnName indexes directly.
        return 4;
    }

    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }
    
    public int getRowCount() {
        return peerList.size();
    }

    public Object getValueAt(int row, int column) {
        Peer peer = (Peer)peerList.get(row);
        switch (column) {
            case ADDRESS_COLUMN: {
                return peer.getAddress();
            }
            case NAME_COLUMN: {
                return peer.getName();
            }
            case STATUS_COLUMN: {
                return peer.getStatus();
            }
            // Joins three flags, e.g. a connected, serving, idle peer shows "ONLINE / SERVING /
            // READY".
            case STATE_COLUMN: {
                StringBuffer buffer = new StringBuffer();
                buffer.append(peer.isConnected() ? "ONLINE" : "OFFLINE");
                buffer.append(" / ");
                buffer.append(peer.isServing() ? "SERVING" : "STANDALONE");
                buffer.append(" / ");
                buffer.append(peer.isBusy() ? "BUSY" : "READY");
                return buffer.toString();
            }
        }
        // A column outside 0 to 3 yields null.
        return null;
    }

}
