/*
 * Panel view that tracks validation errors through a WarningSupport and shows the result both as a
 * "valid" client property and as an icon. The constructor publishes the support object as a client
 * property. A change listener then recomputes validity on each warning change and swaps between a
 * blank placeholder icon and the error icon.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JValidatingPanel extends JView {
	/**
	 * Zero-sized placeholder shown while there are no errors; as its own instance it can be told
	 * apart by identity.
	 */
	private static final Icon DEFAULT_ICON = new Icon() {
		public int getIconHeight() {
			return 0;
		}
		public int getIconWidth() {
			return 0;
		}
		public void paintIcon(Component c, Graphics g, int x, int y) {}
	};
	private static final Icon ERROR_ICON = new ImageIcon(JValidatingPanel.class.getResource("/images/Error16.gif"));
	
	protected final WarningSupport warningSupport = new WarningSupport();
	
	public JValidatingPanel() {
		this(null);
	}
	
	public JValidatingPanel(String title) {
		this(title, title);
	}
	
	/**
	 * Create a new JValidatingPanel with the supplied settings
	 * 
	 * @param title  @see JView#getTitle()
	 * @param id The id passed on to <code>JView</code>
	 */
	public JValidatingPanel(String title, String id) {
		super(title, id);
		putClientProperty("warningSupport", warningSupport);
		putClientProperty("valid", Boolean.TRUE);		
		setIcon(DEFAULT_ICON);
		warningSupport.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Boolean valid = !warningSupport.hasErrors();
				putClientProperty("valid", valid);
				if (valid) {
					// Icons are compared by identity, so an icon a caller sets through setIcon is
					// not replaced here.
					if (getIcon() == ERROR_ICON) {
						setIcon(DEFAULT_ICON);
					}
				} else {
					if (getIcon() == DEFAULT_ICON) {
						setIcon(ERROR_ICON);
					}
				}
			}
		});
		// Any change event for this property throws, so the published object stays the one
		// getWarningSupport returns.
		addPropertyChangeListener("warningSupport", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				throw new RuntimeException("The warningSupport property should never be changed on a JValidatingPanel");
			}
		});
		setLayout(new BorderLayout());
	}

	/** 
	 * Expose the icon setter.
	 */
	@Override
	public void setIcon(Icon icon) {
		super.setIcon(icon);
	}

	/**
	 * Get the warning support for this panel. 
	 */
	public WarningSupport getWarningSupport() {
		return warningSupport;
	}
}
