/*
 * A panel for choosing a font from three single-selection lists (installed families, four styles
 * and preset sizes), with an optional sample label showing the result. The current choice is kept
 * in the font field. Each list's selection listener derives a new font from it and fires
 * SELECTED_FONT_CHANGED_PROPERTY with the old and new values. setSelectedFont loads a font by
 * replacing the field and then selecting the matching list entries. createDialog wraps the panel
 * in a dialog with OK, Cancel and Reset buttons. Reset restores the font that was selected when
 * the dialog was last shown.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JFontChooser extends JPanel{
	public final static String SELECTED_FONT_CHANGED_PROPERTY = "selectedFontChanged";

	final JLabel sample = new JLabel( "The quick brown fox jumps over the lazy dog");

	final static String STYLE_PLAIN = "Plain";
	final static String STYLE_BOLD = "Bold";
	final static String STYLE_ITALIC = "Italic";
	final static String STYLE_BOLD_ITALIC = "Bold Italic";

	final static String[] styles = new String[]{
		STYLE_PLAIN, STYLE_BOLD,  STYLE_ITALIC, STYLE_BOLD_ITALIC
	};

	/**
	 * Read once when the class loads, so fonts installed later do not appear in the list.
	 */
	final static String[] fontFamilies =
	     GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

	/**
	 * Holds every installed family name, so setFontFamily can check whether a name appears exactly
	 * in the list.
	 */
	private final static Map fontFamiliesMap = new HashMap();

	static
	{
		for( int i = 0; i < fontFamilies.length; i++)
			fontFamiliesMap.put( fontFamilies[ i], fontFamilies[ i]);
	}

	/**
	 * Sizes 3 to 23 in steps of 1 (i = 0..20), then 24 to 72 in steps of 3. For example, i = 21
	 * gives 3*1+21 = 24 and i = 37 gives 3*17+21 = 72, making 38 entries.
	 */
	final static String[] sizes = new String[ 38];

	static
	{
		for( int i = 0; i < sizes.length; i++)
		{
			if( i < 21)
				sizes[ i] = Integer.toString( i + 3);
			else
				sizes[ i] = Integer.toString( 3*( i - 20) + 21);
		}
	}

	JList fontFamilyList;
	JList fontStyleList;
	JList fontSizeList;

	final boolean sampleText;

	Font font;

	public JFontChooser(){
		this( new Font( "Monospaced", Font.PLAIN, 12));
	}

	public JFontChooser( Font initialFont){
		this( initialFont, true);
	}
	
	public JFontChooser( Font initialFont, boolean hasSampleText){
		super();
		
		sampleText = hasSampleText;

		initComponents();

		// initialize selections
		setSelectedFont( initialFont);
	}


	private final void initComponents(){
		setLayout( new BorderLayout());

		int e1 = 5;

		double border = e1;
		// Columns: 5-pixel borders and gaps, with the remaining width split 70/20/10 between the
		// family, style and size lists. Rows: a filled middle between 5-pixel borders.
		double[][] size = { {border, 0.7, e1, 0.2, e1, 0.1, border},
				    {border, TableLayout.FILL, border}};
		

		
		JPanel p = new JPanel( new TableLayout( size));

		fontFamilyList = new JList( fontFamilies);
		fontStyleList = new JList( styles)
		{
			public Dimension getPreferredSize(){
				Dimension retVal = super.getPreferredSize();
				// The style and size lists are widened by 1.5 and 2 times their natural width.
				retVal.width *= 1.5;
				return retVal;
			}
		};

		fontSizeList = new JList( sizes) {
			public Dimension getPreferredSize(){
				Dimension retVal = super.getPreferredSize();
				retVal.width *= 2;
				return retVal;
			}
		};

		fontFamilyList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
		fontStyleList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
		fontSizeList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

		fontFamilyList.addListSelectionListener( new ListSelectionListener(){
			public void valueChanged(final ListSelectionEvent evt){
				final HashMap fontAtrMap = new HashMap();
				fontAtrMap.put( TextAttribute.FAMILY, fontFamilyList.getSelectedValue().toString());

				final Font oldFont = font;

				// deriveFont with an attribute map changes only the family and keeps the current
				// style and size.
				font = font.deriveFont( fontAtrMap);

				firePropertyChange( SELECTED_FONT_CHANGED_PROPERTY, oldFont, font);
			}
		});

		fontStyleList.addListSelectionListener( new ListSelectionListener(){
			public void valueChanged(final ListSelectionEvent evt){
				final Object[] selected = fontStyleList.getSelectedValues();

				int newStyle = Font.PLAIN;

				// With single selection there is at most one value; "Plain" and an empty selection
				// both leave Font.PLAIN.
				for( int i = 0; i < selected.length; i++){
					if( selected[ i].equals( STYLE_BOLD))
						newStyle = Font.BOLD;
					else if( selected[ i].equals( STYLE_ITALIC))
						newStyle = Font.ITALIC;
					else if( selected[ i].equals( STYLE_BOLD_ITALIC))
						newStyle = Font.BOLD | Font.ITALIC;
				}

				final Font oldFont = font;

				// The int overload of deriveFont sets the style. The size listener below passes a
				// float, which selects the size overload instead.
				font = font.deriveFont( newStyle);

				firePropertyChange( SELECTED_FONT_CHANGED_PROPERTY, oldFont, font);
			}
		});

		fontSizeList.addListSelectionListener( new ListSelectionListener(){
			public void valueChanged(final ListSelectionEvent evt){
				final float newSize =
					Integer.parseInt( fontSizeList.getSelectedValue().toString());

				final Font oldFont = font;

				font = font.deriveFont( newSize);

				firePropertyChange( SELECTED_FONT_CHANGED_PROPERTY, oldFont, font);
			}
		});

		p.add( new JScrollPane( fontFamilyList),
			"1 1 f f");

		p.add( new JScrollPane( fontStyleList),
			"3 1 f t");

		p.add( new JScrollPane( fontSizeList),
			"5 1 f f");

		add( p);

		// The sample label follows the chooser's own property change events, so it updates on
		// every list change.
		if (sampleText)
		{
			final JPanel south = new JPanel();
			south.add( sample);
			add( south, BorderLayout.SOUTH);

			addPropertyChangeListener( new PropertyChangeListener(){
				public void propertyChange(final PropertyChangeEvent evt){
					if( evt.getPropertyName().equals( SELECTED_FONT_CHANGED_PROPERTY))
						sample.setFont( getSelectedFont());
				}
			});
		}
	}

	public void setSelectedFont( final Font selectedFont){
		// The field must be replaced before the lists are changed, because each selection listener
		// derives from it. Each of the three selections can fire its own property change event.
		this.font = new Font( selectedFont.getAttributes());

		setFontFamily( selectedFont.getFamily());
		setFontSize( selectedFont.getSize());
		setFontStyle( selectedFont.getStyle());
	}

	public Font getSelectedFont(){ return font; }

	private void setFontFamily( String fontFamily){
		if( fontFamiliesMap.get( fontFamily) == null)
			fontFamily = fontFamily.substring( 0, 1).toUpperCase() + fontFamily.substring( 1); // change first letter to upper case

		fontFamilyList.setSelectedValue( fontFamily, true);
	}

	private void setFontSize( final int initialSize){
		fontSizeList.setSelectedValue( Integer.toString( initialSize), true);
	}

	private void setFontStyle( final int initialStyle){
		// Both bits are checked first so that bold italic selects index 3 instead of falling into
		// the italic branch. The indices follow the order of the styles array.
		if( ( initialStyle & ( Font.BOLD | Font.ITALIC)) == ( Font.BOLD | Font.ITALIC))
			fontStyleList.setSelectedIndex( 3); // bold + italic
		else if( ( initialStyle & Font.ITALIC) != 0)
			fontStyleList.setSelectedIndex( 2); // italic
		else if( ( initialStyle & Font.BOLD) != 0)
			fontStyleList.setSelectedIndex( 1); // bold
		else
			fontStyleList.setSelectedIndex( 0); // plain
	}

	public static JDialog createDialog( Component c, String title, boolean modal, 
	                                                                                                                   JFontChooser chooserPane, 
	                                                                                                                   ActionListener okListener, 
	                                                                                                                   ActionListener cancelListener)
	{
		// FontChooserDialog is an inner class, so it has to be created through a chooser instance.
		return chooserPane.new FontChooserDialog( c, title, modal, chooserPane,
		                                                                  okListener, cancelListener);
	}

	class FontChooserDialog extends JDialog
	{
		private Font initialFont;
		private JFontChooser chooserPane;

		public FontChooserDialog( Component c, String title, boolean modal,
			JFontChooser chooserPane,
			ActionListener okListener, ActionListener cancelListener)
		{
			super( JOptionPane.getFrameForComponent( c), title, modal);
			// The listener reads chooserPane only when the dialog is shown, after the field has
			// been assigned below. It records the font that Reset will restore.
			addComponentListener(new ComponentAdapter()
			{
				public void componentShown(ComponentEvent e) {
	    				initialFont = FontChooserDialog.this.chooserPane.getSelectedFont();
				}
			});
			this.chooserPane = chooserPane;

			// The button labels reuse the look-and-feel's colour chooser texts.
			String okString = UIManager.getString( "ColorChooser.okText");
			String cancelString = UIManager.getString( "ColorChooser.cancelText");
			String resetString = UIManager.getString( "ColorChooser.resetText");

			Container contentPane = getContentPane();
			contentPane.setLayout( new BorderLayout());
			contentPane.add( chooserPane, BorderLayout.CENTER);

			/* Create Lower button panel */
			JPanel lowerPanel = new JPanel();
			lowerPanel.setLayout( new FlowLayout( FlowLayout.CENTER));

			/* Create and add the OK button to the lower panel. */
			JButton okButton = new JButton(okString);
			getRootPane().setDefaultButton(okButton);
			okButton.setActionCommand("OK");
			// Each of OK and Cancel runs the caller's listener if one was given, and always hides
			// the dialog.
			if( okListener != null)
				okButton.addActionListener( okListener);
			okButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e)
				{
					setVisible( false);
				}
			});
			lowerPanel.add( okButton);

			/* Create and add cancel button to lower panel. */
			JButton cancelButton = new JButton(cancelString);

			/* ESCAPE is standard for Cancel */
			final AbstractAction cancelKeyListener =
				new AbstractAction()
			{
				// For a key binding the event source is cancelButton, so Escape clicks Cancel and
				// runs the same listeners as a mouse click.
				public void actionPerformed(ActionEvent e)
				{
					((AbstractButton) e.getSource()).doClick();
				}
			};


			KeyStroke escapeKey = KeyStroke.getKeyStroke( '\u001b');
			// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus is in the dialog, not only
			// on the Cancel button.
			InputMap inputMap = cancelButton.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW);
			ActionMap actionMap = cancelButton.getActionMap();

			if( ( inputMap != null) && ( actionMap != null))
			{
				inputMap.put( escapeKey, "cancel");
				actionMap.put("cancel", cancelKeyListener);
			}

			cancelButton.setActionCommand("cancel");
			if( cancelListener != null)
				cancelButton.addActionListener( cancelListener);
			cancelButton.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e)
				{
					setVisible( false);
				}
			});
			lowerPanel.add( cancelButton);

			/* Create and add reset button to lower panel. */
			JButton resetButton = new JButton(resetString);
			resetButton.addActionListener(new ActionListener()
			{
				public void actionPerformed( ActionEvent e)
				{
					reset();
				}
			});
			lowerPanel.add( resetButton);

			contentPane.add( lowerPanel, BorderLayout.SOUTH);
			// Packed and centred on the invoking component before it is returned; the caller makes
			// it visible.
			pack();
			setLocationRelativeTo( c);
		}

		public void reset()
		{
			// Restores the font recorded when the dialog was last shown; any selection-change
			// events fire again.
			chooserPane.setSelectedFont( initialFont);
		}

		class DisposeOnClose extends ComponentAdapter implements Serializable
		{
			public void componentHidden(ComponentEvent e) {
				((Window)e.getComponent()).dispose();
			}
		}


		class Closer extends WindowAdapter implements Serializable
		{
			public void windowClosing(WindowEvent e) {
				Window w = e.getWindow();
				w.setVisible(false);
			}
		}
	}
}
