/*
 * Lays out a wizard model as a title area, a screen area and a button row, and keeps them in step
 * through a listener on the model. A "currentScreen" event swaps in the new screen, and any other
 * property only refreshes the buttons. Back and Next only move the model, and the event it fires
 * then runs showScreen. Finish and Cancel deactivate the current screen and tell the model, then
 * send a WizardEvent to every screen shown so far and then to the registered listeners.
 */
package rentarel.ssi.core.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import rentarel.ssi.core.util.ListenerList;

/**
 * Shows the screens of a wizard model in a dialog, with Back, Next, Finish and Cancel.
 */
public class JWizard extends JPanel {
	private final WizardModel model;
	private final JPanel titlePanel = new JPanel(new BorderLayout());
	private final JPanel screenPanel = new JPanel(new GridBagLayout());
	private final JButton back = new JButton("< Back");
	private final JButton next = new JButton("Next >");
	private final JButton finish = new JButton("Finish");
	private final JButton cancel = new JButton("Cancel");
	private final ListenerList listeners = new ListenerList();
	/** the screens shown so far, told of the end of the wizard */
	private final Set shown = new LinkedHashSet();
	/**
	 * This stays null until the constructor's showScreen call.
	 */
	private WizardScreen screen = null;

	public JWizard(JDialog dialog, WizardModel model) {
		super(new BorderLayout());
		this.model = model;
		// The reset happens before the listener is added below, so its events are not seen here,
		// and the constructor's own showScreen call displays the first screen.
		model.reset();

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(cancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(new JSeparator(), BorderLayout.NORTH);
		south.add(buttons);
		screenPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		Dimension size = model.getPreferredScreenSize();
		// The extra 10 covers the 5-pixel empty border on each side, so 400x300 becomes 410x310.
		screenPanel.setPreferredSize(new Dimension(size.width + 10, size.height + 10));
		add(titlePanel, BorderLayout.NORTH);
		add(screenPanel, BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);

		back.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JWizard.this.model.prev();
			}
		});
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JWizard.this.model.next();
			}
		});
		finish.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The screen is never null here, because the constructor has already shown one.
				screen.deactivated();
				JWizard.this.model.finish();
				fireWizardEvent(WizardEvent.EVENT_FINISHED);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		// Closing the dialog window is handled the same way as Cancel.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		model.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("currentScreen".equals(evt.getPropertyName())) {
					showScreen();
				} else {
					updateButtons();
				}
			}
		});
		// Pressing Enter triggers Next.
		dialog.getRootPane().setDefaultButton(next);
		showScreen();
	}

	public void addWizardListener(WizardListener listener) {
		listeners.add(listener);
	}

	public void removeWizardListener(WizardListener listener) {
		listeners.remove(listener);
	}

	private void cancel() {
		if (screen != null) {
			screen.deactivated();
		}
		model.cancel();
		fireWizardEvent(WizardEvent.EVENT_CANCELLED);
	}

	private void showScreen() {
		if (screen != null) {
			screen.deactivated();
			// Only the previous screen is removed and the title is cleared, so exactly one screen
			// and one title are shown at a time.
			screenPanel.remove(screen);
			titlePanel.removeAll();
		}
		screen = model.getCurrentScreen();
		// Because this is a set, a screen that is visited again is not added twice. Screens are
		// kept in the order they were first shown, which is the order in which they receive
		// wizardEvent.
		shown.add(screen);
		titlePanel.add(screen.getTitlePanel());
		titlePanel.add(new JSeparator(), BorderLayout.SOUTH);
		GridBagConstraints c = new GridBagConstraints();
		// The weights give the single cell all the space of the panel, and a screen that does not
		// fill it sits at the top left. When neither fill is set, the screen keeps its preferred
		// size.
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		if (screen.isFillHorizontal() && screen.isFillVertical()) {
			c.fill = GridBagConstraints.BOTH;
		} else if (screen.isFillHorizontal()) {
			c.fill = GridBagConstraints.HORIZONTAL;
		} else if (screen.isFillVertical()) {
			c.fill = GridBagConstraints.VERTICAL;
		}
		screenPanel.add(screen, c);
		screen.activated();
		updateButtons();
		revalidate();
		repaint();
	}

	private void updateButtons() {
		back.setEnabled(model.hasPrev() && model.isPrevEnabled());
		next.setEnabled(model.hasNext() && model.isNextEnabled());
		// Finish is enabled only when there is no next step, and it uses the same nextEnabled
		// flag, so input that blocks Next also blocks Finish.
		finish.setEnabled(!model.hasNext() && model.isNextEnabled());
	}

	private void fireWizardEvent(int type) {
		WizardEvent event = new WizardEvent(this, type);
		// Screens are told before the listeners, including screens that were left earlier.
		for (Iterator i = shown.iterator(); i.hasNext();) {
			((WizardScreen) i.next()).wizardEvent(event);
		}
		EventListener[] list = listeners.getListenerList();
		for (int i = 0; i < list.length; i++) {
			((WizardListener) list[i]).wizardEvent(event);
		}
	}
}
