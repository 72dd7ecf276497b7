/*
 * Status bar with a left-aligned message in the centre area, which takes the spare width, and a
 * client count pinned to the east edge, each in its own lowered bevel box; the setters replace the
 * label texts.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JStatusPanel extends JPanel {
	JLabel message = new JLabel("Ready");
	JLabel connections = new JLabel("Clients: 0");
	
	public JStatusPanel(){
		super(new BorderLayout());
		JPanel msgpanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
		msgpanel.setBorder(BorderFactory.createLoweredBevelBorder());
		msgpanel.add(message);
		
		JPanel connectsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
		connectsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		connectsPanel.add(connections);
		
		this.add(msgpanel);
		this.add(connectsPanel, BorderLayout.EAST);			
	}
	
	public void setMessage(String msg){
		message.setText(msg);
	}
	
	public void setConnectionCount(int count){
		// Uses the same "Clients: n" form as the initial label text.
		connections.setText("Clients: " + count);
	}
}
