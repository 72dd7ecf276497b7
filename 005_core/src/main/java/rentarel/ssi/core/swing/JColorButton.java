/*
 * A button whose icon is a rectangle filled with its current color. Clicking it loads that color
 * into the chooser, opens a chooser dialog, and on OK stores the picked color and rebuilds the
 * icon. setColor updates the field, the icon and the chooser together so they stay in step.
 */
package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;

/**
 * A button that displays and changes colors.
 */

public class JColorButton extends JButton {
    Color color;
    final boolean f_modal;
    final JColorChooser f_chooser;
    
    public JColorButton( Color c ) {
        this( c, true );
    }
    
    public JColorButton( Color c, boolean modal ) {
        this( c, modal, new JColorChooser( c ) );
    }

    public JColorButton( Color c, boolean modal, JColorChooser chooser ) {
        super( new ColorIcon( c ) );
        color = c;
        f_modal = modal;
        f_chooser = chooser;
        
        setMargin( new Insets( 2, 2, 2, 2 ) );
        addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                // The chooser is reset here because a cancelled dialog can leave an unaccepted
                // color in it.
                f_chooser.setColor( color );
                JDialog dlg = JColorChooser.createDialog( JColorButton.this, "Color", f_modal, f_chooser, new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        // Runs only on OK, since the cancel listener is null, so Cancel keeps the
                        // old color.
                        color = f_chooser.getColor();
                        setIcon( new ColorIcon( color ) );
                    }
                }, null );
                // When modal, this blocks until the dialog closes.
                dlg.setVisible( true );
            }
        });
    }

    public void setColor( Color c ) {
        color = c;
        setIcon(new ColorIcon(color));
        f_chooser.setColor( color );
    }

    public Color getColor() {
        return color;
    }

    private static class ColorIcon implements Icon {
        final Color color;
        final int width;
        final int height;

        public ColorIcon(Color c) {
            // The default icon is 30 by 10 pixels.
            this(c, 30, 10);
        }
        
        public ColorIcon(Color c, int w, int h) {
            color = c;
            width = w;
            height = h;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
        }

        public int getIconWidth() {
            return width;
        }

        public int getIconHeight() {
            return height;
        }
    }
}
