/*
 * A panel holding two buttons that move the given AttenuatorState to its IN or OUT position. Both
 * buttons are registered with Status under the "xtal" busy key and with the panel's inherited
 * warning support.
 */
package rentarel.ssi.instrument.swing;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.ButtonSizeGroup;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.instrument.AttenuatorState;

/**
 * Provides buttons for moving the attenuator in and out.
 *
 */
public class JAttenuator extends JValidatingPanel {
	
	public JAttenuator (final AttenuatorState att)
	{
		super("Attenuator");
		// Each button sits in its own JPanel, whose default FlowLayout keeps the button at its
		// preferred size instead of stretching it over its grid cell.
		this.setLayout(new GridLayout (2, 1));
		JButton moveIn = new JButton ("Move in");
		JButton moveOut = new JButton ("Move out");
		ButtonSizeGroup group = new ButtonSizeGroup ();
		group.add(moveIn);
		group.add(moveOut);

		moveIn.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent e)
			{
				att.setPosition(AttenuatorState.Position.IN);
			}
		});
		moveOut.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent e)
			{
				att.setPosition(AttenuatorState.Position.OUT);
			}
		});
		JPanel inPan = new JPanel ();
		inPan.add(moveIn);
		JPanel outPan = new JPanel ();
		outPan.add(moveOut);
		this.add(inPan);
		this.add(outPan);
		Status.addBusyComponent("xtal", moveIn);
		Status.addBusyComponent("xtal", moveOut);
		warningSupport.addComponent(moveIn);
		warningSupport.addComponent(moveOut);
	}

}
