/*
 * A title bar panel painted with a gradient, holding a label and a toolbar with maximize or
 * restore and close buttons. Clicking either window button, or double-clicking the bar with the
 * first mouse button, toggles which of the two is shown and sends a "maximize" ActionEvent to the
 * max listeners. The close button stays hidden until setLocked(false), and close listeners are
 * attached directly to it. The size is fixed at the preferred size measured in the constructor.
 */
package rentarel.ssi.core.swing.splitternest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.EventListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.ListenerList;

public class JTitlePane extends JPanel {
	/**
	 * Active internal-frame title colours from the current look and feel; the gradient runs from
	 * titleBackground to the panel background.
	 */
	private static final Color titleBackground = UIManager.getColor("InternalFrame.activeTitleBackground");
	private static final Color titleForeground = UIManager.getColor("InternalFrame.activeTitleForeground");
     
	private static final Icon CLOSE_ICON;
	private static final Icon MAX_ICON;
	private static final Icon RESTORE_ICON;
	static {
		URL url = JTitlePane.class.getResource("/rentarel/ssi/core/swing/splitternest/images/Close11x10.gif");
		CLOSE_ICON = new ImageIcon(url);
		url = JTitlePane.class.getResource("/rentarel/ssi/core/swing/splitternest/images/Maximize11x10.gif");
		MAX_ICON = new ImageIcon(url);
		url = JTitlePane.class.getResource("/rentarel/ssi/core/swing/splitternest/images/RestoreDown11x10.gif");
		RESTORE_ICON = new ImageIcon(url);
	}
	
	private final JLabel label;
	private final JToolBar toolBar;
	private final JButton closeButton;
	private final JButton maxButton;
	private final JButton restoreButton;
	private boolean locked = true;
	private final ListenerList maxListeners;
	
	public JTitlePane(String title, Icon icon, boolean closable) {
		this.label = new JLabel(title, icon, SwingConstants.RIGHT);
		label.setFont(UIManager.getFont("InternalFrame.titleFont"));
		label.setForeground(titleForeground);
		
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setOpaque(false);
		
		closeButton = new JButton(CLOSE_ICON);
		closeButton.setOpaque(false);
		closeButton.setMargin(new Insets(0, 0, 0, 0));
		// Margin is zero, so the preferred size is just the icon plus the border insets: an icon
		// of width w with left and right insets of 2 gives w + 4.
		Insets in = closeButton.getBorder().getBorderInsets(closeButton);
		int width = CLOSE_ICON.getIconWidth() + in.left + in.right;
		int height = CLOSE_ICON.getIconHeight() + in.top + in.bottom;
		closeButton.setPreferredSize(new Dimension(width, height));
		
		maxButton = new JButton(MAX_ICON);
		maxButton.setOpaque(false);
		maxButton.setMargin(new Insets(0, 0, 0, 0));
		in = maxButton.getBorder().getBorderInsets(maxButton);
		width = MAX_ICON.getIconWidth() + in.left + in.right;
		height = MAX_ICON.getIconHeight() + in.top + in.bottom;
		maxButton.setPreferredSize(new Dimension(width, height));
		maxButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				max();
			}
		});
		
		restoreButton = new JButton(RESTORE_ICON);
		restoreButton.setOpaque(false);
		restoreButton.setMargin(new Insets(0, 0, 0, 0));
		in = restoreButton.getBorder().getBorderInsets(restoreButton);
		width = RESTORE_ICON.getIconWidth() + in.left + in.right;
		height = RESTORE_ICON.getIconHeight() + in.top + in.bottom;
		restoreButton.setPreferredSize(new Dimension(width, height));
		restoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				max();
			}
		});
		
		toolBar.add(maxButton);
		toolBar.add(closeButton);
		
		maxListeners = new ListenerList();
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
					max();
				}
			}
		});
		
		// Columns are buffer, a filling label column, buffer, a toolbar column fixed at the
		// toolbar's current preferred width with both buttons present, and buffer; rows are
		// buffer, fill, buffer.
		final int buffer = 2;
		setLayout(new TableLayout(new double[][] { { buffer, TableLayout.FILL, buffer,
				toolBar.getPreferredSize().width, buffer },
				{ buffer, TableLayout.FILL, buffer } }));
		
		add(label, "1 1 l c");
		add(toolBar, "3 1 r c");
		
		// Pins the size to the preferred size computed from the layout above.
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
		
		// Hidden to match the initial locked state.
		closeButton.setVisible(false);
	}
	
	/**
	 * Adding the buttons moves them out of toolBar, since a Swing component has only one parent;
	 * max() finds whichever bar holds them.
	 */
	JToolBar createToolBar() {
		JToolBar tb = new JToolBar();
		tb.add(maxButton);
		tb.add(closeButton);
		
		return tb;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * repaint follows revalidate because the button may change after the pane is shown.
	 */
	public void setLocked(boolean lck) {
		locked = lck;
		
		closeButton.setVisible(!lck);
		
		revalidate();
		repaint(); //In case this is being called after its initialization
	}
	
	public void setTitle(String title) {
		label.setText(title);
	}
	
	public void setIcon(Icon icon) {
		label.setIcon(icon);
	}
	
	/**
	 * Fills the visible area after the default painting, with the gradient running diagonally from
	 * the top-left corner to the bottom-right corner.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		GradientPaint p = new GradientPaint(0, 0, titleBackground, 
				                                getWidth(), getHeight(),
												getBackground());
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(p);
		Rectangle r = getVisibleRect();
		g2.fillRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Uses whichever button is currently in a toolbar to find that bar, then swaps the one at
	 * index 0: max becomes restore, restore becomes max.
	 */
	private void max() {
		JToolBar bar = (JToolBar) (maxButton.getParent() != null ? maxButton.getParent() : restoreButton.getParent());
		if (bar.getComponent(0) == maxButton) {
			bar.remove(maxButton);
			
			bar.add(restoreButton, 0);
		} else {
			bar.remove(restoreButton);
			
			bar.add(maxButton, 0);
		}
		
		bar.revalidate();
		
		fireMax();
	}
	
	public void addCloseListener(ActionListener listener) {
		closeButton.addActionListener(listener);
	}
	
	public void removeCloseListener(ActionListener listener) {
		closeButton.removeActionListener(listener);
	}
	
	public void addMaxListener(ActionListener listener) {
		maxListeners.add(listener);
	}
	
	public void removeMaxListener(ActionListener listener) {
		maxListeners.remove(listener);
	}
	
	/**
	 * One event is shared by all listeners, each cast to ActionListener.
	 */
	private void fireMax() {
		EventListener[] listeners = maxListeners.getListenerList();
		ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "maximize");

		for (int i = 0; i < listeners.length; ++i) {
			((ActionListener) listeners[i]).actionPerformed(evt);
		}
	}
}
