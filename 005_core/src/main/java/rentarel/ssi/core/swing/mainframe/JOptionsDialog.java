package rentarel.ssi.core.swing.mainframe;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JMultiViewPanel;
import rentarel.ssi.core.swing.OptionSet;

/**
 * A generic option dialog which accepts any number of option sets.
 * These sets are stacked in a multi-view panel.
 */
public class JOptionsDialog extends JDialog implements ActionListener {
	
	private static final String DEFAULT_TITLE = "Options";
	
	private final JMultiViewPanel tabs = new JMultiViewPanel(JMultiViewPanel.TOP);
	private final JButton ok = new JButton("OK");
	private final JButton cancel = new JButton("Cancel");
	/**
	 * Sets are saved in the order they were added.
	 */
	private final LinkedList optionSetList = new LinkedList();
	
	public JOptionsDialog(Dialog parent) {
		// The dialog is modal.
		super(parent, DEFAULT_TITLE, true);
		init();
	}
	public JOptionsDialog(Frame parent) {
		super(parent, DEFAULT_TITLE, true);
		init();
	}

	/**
	 * Tells how many option panes have been added.
	 * @return  the count of option panes.
	 */
	public int getOptionsCount() {
		return tabs.getComponentCount();
	}
	
	public void addOptions(OptionSet set) {
		optionSetList.addLast(set);
		JComponent c = set.getComponent();
		c.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		tabs.add(set.getName(), c);
	}
	public void removeOptions(OptionSet set) {
		optionSetList.remove(set);
		tabs.remove(set.getComponent());
	}

	/**
	 * Sets are saved in the order they were added. The first exception stops the loop, selects
	 * that set's tab, shows its message and leaves the dialog open. Sets saved before it stay
	 * saved.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			// Save everything, receiving any errors as dialog messages
			OptionSet optionSet = null;
			try {
				for (Iterator i = optionSetList.iterator(); i.hasNext();) {
					 optionSet = (OptionSet) i.next();
					optionSet.save();
				}
			}
			catch (Exception savingError) {
				// Only the loop assigns optionSet, so an exception caught here means at least one
				// set was reached.
				assert optionSet != null;
				tabs.setSelectedComponent(optionSet.getComponent());
				JOptionPane.showMessageDialog(
					getParent(),
					savingError.getMessage(),
					optionSet.getName(),
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			setVisible(false);
		}
		else if (e.getSource() == cancel) {
			setVisible(false);
		}
	}
	
	/**
	 * Makes sure all options restore their changes.
	 */
	public void restoreAllOptions() {
		for (Iterator i = optionSetList.iterator(); i.hasNext();) {
			((OptionSet)i.next()).restore();
		}
	}
	/**
	 * Makes sure all options restore their changes before this
	 * dialog is shown.  This
	 * allows them to initialize themselves with the new selections.
	 * <br> This calls <code>super.setVisible()</code> to do the work.
	 */
	public void setVisible(boolean state) {
		// Restoring before each show resets the panes to the stored values. This drops edits left
		// over from a cancelled visit.
		if (state) restoreAllOptions();
		super.setVisible(state);
	}
	
	private final void init() {
		
		ok.addActionListener(this);
		cancel.addActionListener(this);
		
		setResizable(false);
		
		JPanel p = new JPanel(new GridLayout(1,0,5,5));
		p.add(ok);
		p.add(cancel);
		JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		eastPanel.add(p);
		
		JPanel contentPanel = new JPanel(new BorderLayout(5,5));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		contentPanel.add(tabs);
		contentPanel.add(eastPanel, BorderLayout.SOUTH);
		setContentPane(contentPanel);
	}
	
}
