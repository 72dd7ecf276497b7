/*
 * A button for the flow bar that can be marked active, which swaps its colours to the
 * look-and-feel's menu selection colours, and whose maximum size has no bound. Every constructor
 * funnels into the text-and-icon one; the Action constructor applies the action afterwards.
 */
package rentarel.ssi.core.swing.flowbar;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

public class JFlowButton extends JButton {


  /**
   * Unbounded maximum size lets layouts that respect maximum sizes stretch the button to fill the
   * space offered.
   */
  protected static final Dimension MAX_SIZE = new Dimension(Integer.MAX_VALUE,
     Integer.MAX_VALUE);


  private boolean active = false;


  public JFlowButton() {
    this(null, null);
  }

  public JFlowButton(String text) {
    this(text, null);
  }

  public JFlowButton(Icon icon) {
    this(null, icon);
  }

  public JFlowButton(Action action) {
    this(null, null);
    setAction(action);
  }

  public JFlowButton(String text, Icon icon) {
    super(text, icon);
  }


  public boolean isActive() {
    return active;
  }


  public void setActive(boolean active) {
    // Returning early when the state is unchanged avoids reapplying the same UIManager colours on
    // repeated selection events.
    if (this.active == active) return;

    this.active = active;
    if (active) {
      setForeground(UIManager.getColor("MenuItem.selectionForeground"));
      setBackground(UIManager.getColor("MenuItem.selectionBackground"));
    } else {
      setForeground(UIManager.getColor("Button.foreground"));
      setBackground(UIManager.getColor("Button.background"));
    }
  }


  public Dimension getMaximumSize() {
    return MAX_SIZE;
  }

}
