package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The JCompAndHeading combines a component with a JHeadingPanel shown above it, separated by a line.
 * To use simply call the contructor and then setComponent.
 * Additionally, a JCompAndHeading can be placed in a JScrollPane if one wishes the component to be scrollable.
 * Alternatively JCompAndHeadingScrolling can be used which is scrollable.
 */
public class JCompAndHeading extends JPanel {
	/**
	 * One heading per component, so a component shown again keeps its heading and WarningSupport.
	 * Entries are never removed.
	 */
	private final HashMap headings = new HashMap();
	private JHeadingPanel heading;
	private JComponent cur = null;

	public JCompAndHeading() {
		JLine line = new JLine( JLine.HORIZONTAL );
		setLayout( new TableLayout( new double[][] {{5, TableLayout.FILL, 5},
				{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}} ) );
		// Cells "1 1", "1 3" and "1 5" hold the heading, this separator line and the component.
		add( line, "1 3" );
	}
	
	public JCompAndHeading(JComponent jc) {
		this();
		setComponent(jc);
	}
	
	/**
	 * Places <code>comp</code> in the JHeadingPanel, titled from its "title" client property or its name.
	 * If the component has a "warningSupport" client property, the title
	 * in the JHeadingPanel will run on that WarningSupport.
	 */
	public void setComponent( JComponent comp ) {
		Object titleProperty = comp.getClientProperty("title");
		String title = titleProperty == null ? null : titleProperty.toString();
		
		// The name may also be null; the two-argument overload turns it into "".
		if ( title == null ) title = comp.getName();
		setComponent( comp, title );
	}
	
	/**
	 * Places <code>comp</code> in the JHeadingPanel with the Title <code>title</code>.
	 * If the component has a "warningSupport" client property, the title
	 * in the JHeadingPanel will run on that WarningSupport.
	 */
	public void setComponent( JComponent comp, String title ) {
		if ( title == null ) title = "";

		JComponent prevComponent = cur;
		cur = comp;
		// Passing the current component again removes and re-adds it, with the same cached
		// heading. Passing null clears both the component and its heading.
		heading = (JHeadingPanel) headings.get( cur );
		if ( heading == null && cur != null ) {
			WarningSupport warningSupport = (WarningSupport) cur.getClientProperty("warningSupport");
			// Without a "warningSupport" client property, each component gets its own new
			// WarningSupport.
			if (warningSupport == null) warningSupport = new WarningSupport();
			
			heading = new JHeadingPanel( title, warningSupport );
			headings.put( cur, heading );
		}
		
		// The previous heading is taken from the map, because the heading field already points to
		// the new one.
		replaceComponent( prevComponent, (JHeadingPanel) headings.get( prevComponent ), cur, heading );
		revalidate();
		repaint();
	}

	/** Swaps the previous component and its heading for the current ones. */
	protected void replaceComponent( final JComponent prevComponent, final JHeadingPanel prevHeading, final JComponent curComponent, final JHeadingPanel curHeading ) {
		if ( prevComponent != null ) {
			remove( prevComponent );
			remove( prevHeading );
		}
		
		if ( curComponent != null ) {
			add( curComponent, "1 5" );
			add( curHeading, "1 1 f f" );
		}
	}

	/** Opens a modal dialog with OK and Cancel buttons and returns the chosen option. */
	public static int showOkCancel( Component parent, JComponent comp, String title ) {
		// result = JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION

		final JCompAndHeading pnl = new JCompAndHeading();
		pnl.setComponent( comp, title );

		JLine line = new JLine( JLine.HORIZONTAL );
		final JButton ok = new JButton( "OK" );
		final JButton cancel = new JButton( "Cancel" );
		JPanel buttons = new JPanel();
		buttons.add( ok );
		buttons.add( cancel );
		// Registers OK with the heading's WarningSupport. comp must be non-null, or heading is
		// null here.
		pnl.heading.getWarningSupport().addComponent( ok );

		JPanel content = new JPanel();
		content.setLayout( new TableLayout( new double[][] {{0, TableLayout.FILL, 0},
				{0, TableLayout.FILL, 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}} ) );
		content.add( pnl, "1 1" );
		content.add( line, "1 3" );
		content.add( buttons, "1 5" );

		// The parent's window must be a Frame or a Dialog, or the cast below throws.
		Window w = SwingUtilities.getWindowAncestor( parent );
		final JValidatingDlg dlg;
		if ( w instanceof Frame ) {
			dlg = new JValidatingDlg((Frame)w);
		} else {
			dlg = new JValidatingDlg((Dialog)w);
		}
		dlg.getContentPane().setLayout( new BorderLayout() );
		dlg.getContentPane().add( content );
		dlg.pack();
		dlg.setLocationRelativeTo(w);

		ok.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				dlg.result = JOptionPane.OK_OPTION;
				dlg.dispose();
			}
		});

		cancel.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				dlg.result = JOptionPane.CANCEL_OPTION;
				dlg.dispose();
			}
		});
		
		// The dialog is modal, so this blocks until it closes. Closing it from the window frame
		// leaves result at its initial value, JOptionPane.CANCEL_OPTION.
		dlg.setVisible(true);
		return dlg.result;
	}
	
	private static class JValidatingDlg extends JDialog {
		private int result = JOptionPane.CANCEL_OPTION;
		
		private JValidatingDlg(Frame f) {
			super(f, true);
		}
		
		private JValidatingDlg(Dialog d) {
			super(d, true);
		}
	}
}
