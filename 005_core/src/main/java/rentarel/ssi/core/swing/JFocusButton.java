/*
 * A JButton that uses the look-and-feel's menu item selection colours while it has keyboard focus
 * and restores the normal menu item colours when focus leaves. Its maximum size is unbounded, so
 * layouts that honour maximum size can stretch it.
 */
package rentarel.ssi.core.swing;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

/**
 * Button that takes the menu item selection colours while it has the focus.
 */
public class JFocusButton extends JButton{
    /**
     * Shared unbounded size returned by getMaximumSize.
     */
    protected static final Dimension MAX_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

	public JFocusButton(){
		this( null, null);
	}

        public JFocusButton(String text) {
    		this( text, null);
        }

        public JFocusButton(Icon icon) {
    		this( null, icon);
        }

	/**
	 * setAction runs after construction, so the text and icon come from the Action.
	 */
	public JFocusButton(Action a){
	    this(null, null);
	    setAction(a);
	}


	public JFocusButton(String text, Icon icon){
		super( text, icon);

		// Colours are fetched from UIManager at each focus change, so a look-and-feel switch after
		// construction is picked up.
		addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
				setForeground(
					UIManager.getColor("MenuItem.selectionForeground"));
				setBackground(
					UIManager.getColor("MenuItem.selectionBackground"));
			}


			public void focusLost(FocusEvent e){
				setForeground(
					UIManager.getColor("MenuItem.foreground"));
				setBackground(
					UIManager.getColor("MenuItem.background"));
			}
		});
	}

        public Dimension getMaximumSize() {
          return MAX_SIZE;
      }

}
