/*
 * A "Font" button whose own font is the chosen value; clicking it opens a JFontChooser dialog with
 * the button's font preselected. OK applies the chooser's font to the button, and the dialog is
 * disposed once it is hidden. The overridden setFont keeps the chooser in step with the button, so
 * listeners can watch the standard "font" property named by FONT_CHANGE_PROPERTY.
 */
package rentarel.ssi.core.swing;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JDialog;

public class JFontButton extends JButton{

	public final static String FONT_CHANGE_PROPERTY = "font";
	final boolean modal;
	final JFontChooser chooser;

	public JFontButton(Font initialSelection){
		this( initialSelection, true);
	}

	public JFontButton(Font initialSelection, boolean modalDlg){
		this( initialSelection, modalDlg, new JFontChooser( initialSelection));
	}

	public JFontButton(Font initialSelection, boolean modalDlg, final JFontChooser chooser){
		super( "Font");

		modal = modalDlg;
		this.chooser = chooser;

		addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				// Loads the button's current font so the dialog opens on it, not on a choice made
				// earlier.
				chooser.setSelectedFont( JFontButton.this.getFont());

				final JDialog dlg = JFontChooser.createDialog( JFontButton.this, "Font",
					modal, chooser,
					new ActionListener(){
						public void actionPerformed(ActionEvent evt){
							// The comparison is by reference, so the font is set only when the
							// chooser holds a different Font object.
							if(getFont() != chooser.getSelectedFont()){
								setFont(chooser.getSelectedFont());
							}
						}
					},
					null);

				// Each click builds a new dialog, and hiding it disposes it, so dialogs do not
				// pile up.
				dlg.addComponentListener(new ComponentAdapter(){
					public void componentHidden(ComponentEvent e){
						dlg.dispose();
					}
				});
				dlg.setVisible( true);
			}
		});

		setFont( initialSelection);
	}

	public void setFont( Font font){
		// Reference check; passing the font already set does nothing and does not touch the
		// chooser.
		if( font != getFont()){
			super.setFont( font);
			// chooser is still null while the JButton constructor sets the default font
			if(chooser != null){
				chooser.setSelectedFont(font);
			}
		}
	}
}
