/*
 * Shows a modal About box with a message, an optional icon to its left and an Ok button. Enter,
 * Escape and the button all hide it through one shared action, and the static helpers then dispose
 * it.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class JAboutDialog extends JDialog
{
	/**
	 * Because the dialog is modal, setVisible blocks until it is hidden, so dispose runs only
	 * after the user closes it.
	 */
	public static void showAboutDialog(final Frame owner, final String title, final String version,
                final Icon icon)
	{
		final JAboutDialog dialog = new JAboutDialog(owner, title, version, icon);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.dispose();
	}

	public static void showAboutDialog(final Frame owner, final String title, final String version)
	{
		final JAboutDialog dialog = new JAboutDialog(owner, title, version, null);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.dispose();
	}

	public JAboutDialog(final Frame owner, final String title, final String message, final Icon icon)
	{
		// The title gets an "About " prefix, and the final true makes the dialog modal.
		super(owner, "About " + title, true);

		setResizable(false);

		final AbstractAction action = new AbstractAction("Ok")
                {
                        public void actionPerformed(final ActionEvent e)
                        {
                                setVisible(false);
                        }
                };

		final JButton okButton = new JButton(action);
		// As the default button, Ok is triggered by Enter anywhere in the dialog.
		getRootPane().setDefaultButton(okButton);

		final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape is bound for the whole focused window to the same action as Ok, so both simply
		// hide the dialog.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "EscapeKey");
		getRootPane().getActionMap().put("EscapeKey", action);
		final JPanel contentPane = new JPanel(new BorderLayout(10, 10));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel(message));
		// The message sits in the centre; the icon, when given, goes on the west side.
		if (icon != null) contentPane.add(new JLabel(icon), BorderLayout.WEST);
		final JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(contentPane);
	}
}
