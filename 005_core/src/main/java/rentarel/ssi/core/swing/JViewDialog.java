/*
 * Shows a JView inside a dialog, taking the title, modality and resizability from the view. The
 * window listener turns a window close into the view's Cancel action. The component listener links
 * the two: showing the view installs its default button on the dialog's root pane, and hiding the
 * view hides the dialog and detaches the listener until the next setVisible(true).
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A JDialog that wraps a JView as its content.
 */
public class JViewDialog extends JDialog {
	final JView view;
	final ComponentListener componentListener = new ComponentAdapter() {
		public void componentShown(ComponentEvent e) {
			viewShown(e);
		}
		public void componentHidden(ComponentEvent e) {
			viewHidden(e);
		}
	};
	final WindowListener windowListener = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			// Closing the window does not hide the dialog here; the view handles Cancel, and
			// hiding the view then closes the dialog through viewHidden.
			view.fireActionPerformed("Cancel", JView.CANCEL_ID);			
		}
	};
	
	
	public JViewDialog(Dialog owner, JView view) {
		super(owner, view.getTitle(), view.isModal());
		this.view = view;
		viewDialogInit();
	}

	public JViewDialog(Frame owner, JView view) {
		super(owner, view.getTitle(), view.isModal());
		this.view = view;
		viewDialogInit();
	}

	public JViewDialog(Dialog owner, JView view, String title) {
		super(owner, title, view.isModal());
		this.view = view;
		viewDialogInit();
	}

	public JViewDialog(Frame owner, JView view, String title) {
		super(owner, title, view.isModal());
		this.view = view;
		viewDialogInit();
	}
	
	public JView getView() {
		return view;
	}

	public void setVisible(boolean b) {
		if (b) {
			view.addComponentListener(componentListener);
			if (!view.isVisible()) {
				view.setVisible(true);
			} else {
				// An already visible view fires no shown event, so one is posted to the event
				// queue so that viewShown still sets the default button.
				ComponentEvent evt = new ComponentEvent(view, ComponentEvent.COMPONENT_SHOWN);
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(evt);
			}
		}
		super.setVisible(b);
	}
	
	private void viewDialogInit() {
		// This runs before the component listener is attached, so it does not trigger viewShown.
		if (!view.isVisible()) {
			view.setVisible(true);
		}
		addWindowListener(windowListener);
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		p.add(view);
		setContentPane(p);
		setResizable(view.isResizable());
	}
	
	private void viewShown(ComponentEvent e) {
		JButton b = view.getDefaultButton();
		getRootPane().setDefaultButton(b);
	}
	
	private void viewHidden(ComponentEvent e) {
		if (isVisible()) {
			setVisible(false);
		}
		// The listener is attached again on each setVisible(true), so it is removed here to avoid
		// adding it twice.
		view.removeComponentListener(componentListener);
	}
	
}
