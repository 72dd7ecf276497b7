package rentarel.ssi.director.peer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.table.SmartTableColumnModel;
import rentarel.ssi.director.DirectorModule;

/**
 * Displays the view for peer control and insight. For the local peer, the only
 * options are to connect and accept work, and disconnect and stop accepting
 * work. For remote peers, the status is displayed.
 */
public class JPeerView extends JView implements ActionListener, PeerListener {
	private final JButton pauseButton = new JButton("Pause");
	private final JButton estopButton = new JButton("Emergency Stop");
	private final JLabel status = new JLabel();
	private final JButton connectButton = new JButton("Go into Server Mode");
	private final JButton disconnectButton = new JButton("Go into Standalone Mode");
	private final PeerManager peerManager;
	
	/**
	 * Creates a JPeerView.
	 * 
	 * @param module The Module
	 * @param peerManager The PeerManager for the view
	 */
	public JPeerView(DirectorModule module, PeerManager peerManager) {
		// A null layout goes to the superclass because the TableLayout is set on the next
		// statement.
		super((LayoutManager) null, "Peer Control");
		this.peerManager = peerManager;
		// One column. Rows 2 and 4 hold the local and remote peer boxes, as the add constraints
		// below name them. Rows 1 and 3 are 5-unit spacers.
		setLayout(new TableLayout(new double[][] {
				{ TableLayout.FILL },
				{ TableLayout.PREFERRED,5.0,TableLayout.PREFERRED, 5.0, TableLayout.FILL }
		}));
		
		
		pauseButton.addActionListener(this);
		estopButton.addActionListener(this);
		
		// Local peer
		Peer localPeer = peerManager.getLocalPeer();
		
		status.setText("<HTML><B>" + localPeer.getStatus() + "</B></HTML>");
			
		// Exactly one of the mode buttons is enabled, mirroring isServing. peerUpdated keeps them
		// in step on "serving" events.
		connectButton.setEnabled(!localPeer.isServing());
		disconnectButton.setEnabled(localPeer.isServing());
		connectButton.addActionListener(this);
		disconnectButton.addActionListener(this);
		
		Box localPeerBox = Box.createHorizontalBox();
		localPeerBox.setBorder(BorderFactory.createTitledBorder("Local Peer"));
		
		JPanel row1 = new JPanel(new GridLayout(1, 0, 5, 5));
		row1.add(connectButton);
		row1.add(disconnectButton);
		row1.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createTitledBorder("Peer Mode"),
							BorderFactory.createEmptyBorder(2, 5, 5, 5)));
		
		
		localPeerBox.add(new JLabel("Status:  "));
		localPeerBox.add(status);
		localPeerBox.add(Box.createHorizontalGlue());
		localPeerBox.add(row1);
		
		// Remote peer
		JPanel remotePeerBox = new JPanel(new BorderLayout(5, 5));
		remotePeerBox.setBorder(BorderFactory.createTitledBorder("Remote Peers"));
		
		PeerProxyTableModel model = new PeerProxyTableModel(peerManager);
		SmartTableColumnModel columnModel = new SmartTableColumnModel("PeerView");
		// One TableColumn per model column. Each column's model index and header come straight
		// from the model.
		for (int i = 0; i < model.getColumnCount(); ++i) {
			TableColumn col = new TableColumn(i);
			col.setHeaderValue(model.getColumnName(i));
			columnModel.addColumn(col);
		}
		JTable table = new JTable(model, columnModel);
		
		remotePeerBox.add(new JScrollPane(table), BorderLayout.CENTER);
		
		// Put it all together
		add(localPeerBox, "0 2 f f");
		add(remotePeerBox, "0 4 f f");
		
		// Registers last, so callbacks arrive only after the view's controls are fully built.
		peerManager.addPeerManagerListener(this);
	}

	/** Handles button actions by passing them on to the peer manager. */
	public void actionPerformed(ActionEvent evt) {
		// Buttons are told apart by identity. startServing and stopServing throw
		// IllegalStateException when the local peer is already in the requested mode.
		if (evt.getSource() == pauseButton)
			peerManager.pauseSystem();
		else if (evt.getSource() == estopButton)
			peerManager.estopSystem();
		else {
			// Handle status changes.
			if (evt.getSource() == connectButton)
				peerManager.getLocalPeer().startServing();
			else if (evt.getSource() == disconnectButton)
				peerManager.getLocalPeer().stopServing();
		}
	}

	/** Callback triggered if a new peer is added. */
	public void peerAdded(Peer peer) {
	}

	/** Callback triggered if a peer is removed. */
	public void peerRemoved(Peer peer) {
	}

	/**
	 * Updates the display when the peer is updated.
	 */
	public void peerUpdated(Peer peer, String property) {
		// Only local peer updates change these controls. Other peers' updates are ignored by this
		// method.
		if (peer instanceof LocalPeer) {
			// These property names match the ones LocalPeer fires through
			// PeerManager.firePeerUpdated.
			if (property.equals("serving")) {
				connectButton.setEnabled(!peer.isServing());
				disconnectButton.setEnabled(peer.isServing());
			} else if (property.equals("status"))
				status.setText("<HTML><B>" + 
						peerManager.getLocalPeer().getStatus() +
						"</B></HTML>");
		} 
		
	}

}
