package rentarel.ssi.core.swing;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The JCompAndHeadingScrolling adds the ability to scroll the component.
 * To use simply call the contructor and then setComponent.
 */
public class JCompAndHeadingScrolling extends JCompAndHeading {
	private final JScrollPane scrollPane;
	/** The default panel given to the JScrollPane when no component is active. */
	private final JPanel defaultPanel = new JPanel();
	
	public JCompAndHeadingScrolling() {
		scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		scrollPane.setViewportView(defaultPanel);
		// The scroll pane stays in the component cell for good. Components are shown as its view
		// and never added directly.
		add( scrollPane, "1 5" );
	}
	
	/** Shows the current component in the scroll pane and swaps the headings. */
	protected void replaceComponent( final JComponent prevComponent, final JHeadingPanel prevHeading, final JComponent curComponent, final JHeadingPanel curHeading ) {
		if ( prevComponent != null ) {
			// Falls back to the empty panel only when clearing. Otherwise the next setViewportView
			// replaces the old view.
			if ( curComponent == null ) scrollPane.setViewportView( defaultPanel );
			remove( prevHeading );
		}

		if ( curComponent != null ) {
			scrollPane.setViewportView( curComponent );
			// A 1x1 minimum lets the layout shrink the pane below the component's own size and
			// leave the rest to scrolling.
			scrollPane.setMinimumSize( new Dimension( 1, 1 ) );
			add( curHeading, "1 1 f f" );
		}
	}
}
