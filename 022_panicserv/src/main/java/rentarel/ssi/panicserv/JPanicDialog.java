package rentarel.ssi.panicserv;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.EventListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.BevelBorder;
import javax.swing.event.EventListenerList;

/**
 * Window that contains the "Panic" button
 */
public class JPanicDialog extends JDialog {

  /** Event generated when user presses the "Stop" button */
  public static final int STOP_EVENT = 1;

  /** Event generated when user resets the "Stop" button */
  public static final int RESET_EVENT = 2;

  /** Image of stop sign */
  static final ImageIcon PANIC_STOP_ICON = 
      new ImageIcon(JPanicDialog.class.getResource("/images/panic_stop.gif"));

  /** Image of flashing stop sign with "reset" text */
  private static final URL PANIC_RESET_URL =
      JPanicDialog.class.getResource("/images/panic_reset_flashing.gif");

  /** Image of "off" stop sign */
  static final ImageIcon PANIC_OFF_ICON = 
      new ImageIcon(JPanicDialog.class.getResource("/images/panic_off.gif"));

  private static final String PREF_X = "x";
  private static final String PREF_Y = "y";

  /** Tolerance (in pixels) with which we will snap to edge of screen */
  public static final int SNAP_TOLERANCE = 7;
  //--------------------------------------------------------------------------
  //  INSTANCE VARIABLES
  //--------------------------------------------------------------------------

  /** Where we keep our persistent settings */
  private final Preferences prefs;

  /** Panic button */
  private final JToggleButton stopButton;

  /** List of listeners who want to know when the stop button is pressed */
  private final EventListenerList listeners = new EventListenerList();

  /** ImageIcon for reset button (animated GIF). */
  private final ImageIcon resetIcon = new ImageIcon(PANIC_RESET_URL);
  
  /** Point where the mouse was pressed, used while dragging the window */
  private Point dragPoint=null;

  //--------------------------------------------------------------------------
  //  MAIN
  //--------------------------------------------------------------------------

  /**
   * Entry point to run this as a standalone program
   */
  public static void main(String[] args) {
    JPanicDialog dlg = new JPanicDialog();
    dlg.pack();
    dlg.setVisible(true);
  }

  //---------------------------------------------------------------------------
  //  CONSTRUCTION / INITIALIZATION
  //---------------------------------------------------------------------------
  /**
   * Create new panic dialog with button in it
   */
  public JPanicDialog() {
    super();
    setTitle(PanicServer.LONG_APP_NAME);
    // Must run before the dialog becomes displayable (pack or setVisible), or Swing throws
    // IllegalComponentStateException. With no title bar, the window is moved only by the mouse
    // listeners added below.
    setUndecorated(true);
    
    // Where we keep our persistent settings
    this.prefs = Preferences.userRoot().node("rentarel/ssi/panicserv");

    // Setup panel with a border
    JPanel content = new JPanel(new BorderLayout(5,5));
    content.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createBevelBorder(BevelBorder.RAISED),
      BorderFactory.createEmptyBorder(5,5,5,5)));
    setContentPane(content);

    // Panic button
    this.stopButton = new JToggleButton(PANIC_STOP_ICON);
    // The stop-sign icon is the whole visual, so border, margin and focus ring are stripped.
    // Because the button is not focusable, clicking it never takes keyboard focus.
    this.stopButton.setBorderPainted(false);
    this.stopButton.setMargin(new Insets(1,1,1,1));
    this.stopButton.setFocusPainted(false);
    this.stopButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    this.stopButton.setFocusable(false);
    this.stopButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A toggle button flips its selection before action listeners run, so isSelected() is the
        // new state. Selected means the emergency stop is active.
        if (stopButton.isSelected()) {
          	stopButton.setIcon(resetIcon);
          	firePanicEvent(STOP_EVENT);
          }
        else {
          // A reset must be confirmed, and the icon and RESET_EVENT change only on "Yes". On "No"
          // the button stays pressed, so the next click asks again.
          if(confirmResetWithUser()) {
            stopButton.setIcon(PANIC_STOP_ICON);
            firePanicEvent(RESET_EVENT);
          } else {
            stopButton.setSelected(true);
          }
        }
      }
    });
    content.add(this.stopButton);

    // Force button to redraw when image on reset button changes,
    // so the flashing GIF is animated
    this.resetIcon.setImageObserver(new ImageObserver() {
      public boolean imageUpdate(Image img, int infoflags,
                         int x, int y, int width, int height)
      {
        stopButton.repaint(); return true;
      }
    });
    
    addMouseListener(new MouseAdapter() {
    	public void mousePressed(MouseEvent e) {
    		// Stores the grab point in window coordinates, for left-button presses only. Drag
    		// events are measured against it.
    		if ((! e.isPopupTrigger()) && e.getButton() == MouseEvent.BUTTON1) {
    			dragPoint=e.getPoint();
    		}
    	}
    	public void mouseReleased(MouseEvent e) {
    		if ((e.isPopupTrigger())) {
    		}
    	}
    });
    
    addMouseMotionListener(new MouseMotionAdapter() {
    	public void mouseDragged(MouseEvent e) {
    		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
    			Point loc=getLocation();
    			// Moves the window by the cursor's offset from the grab point. Pressed at (10,10)
    			// and dragged to (15,12), the window moves by (5,2), so the grab point stays under
    			// the cursor.
    			loc.translate(e.getX()-dragPoint.x, e.getY()-dragPoint.y);
    			// Goes through the overridden setLocation(Point), so a dragged window snaps to the
    			// screen edges.
    			setLocation(loc);
    		}
    	}
    });
  }

  //---------------------------------------------------------------------------
  //  EXTERNAL METHODS
  //---------------------------------------------------------------------------

  /**
   * Layout and position dialog
   */
  public void pack() {
    // Standard layout behavior
    super.pack();

    // Put widget in last saved screen position
    setLocation(this.prefs.getInt(PREF_X ,getX()), this.prefs.getInt(PREF_Y, getY()));
  }

  //---------------------------------------------------------------------------

  /**
   * Save screen position for next time we start the widget.
   */
  public void close() {
    // Only persists the position. The window is neither hidden nor disposed here.
    Rectangle bounds = getBounds();
    this.prefs.putInt(PREF_X, bounds.x);
    this.prefs.putInt(PREF_Y, bounds.y);
  }

  //---------------------------------------------------------------------------

  /**
   * Set window position, and "snap" to part of screen
   */
  public void setLocation(Point position) {
    // Snaps to an edge within SNAP_TOLERANCE pixels. With a 1280-wide screen and a 100-wide
    // window, x=5 becomes 0 (5-7<=0), and x=1175 becomes 1180 (1175+100+7>=1280). The left and top
    // checks win, so a window larger than the screen lands at 0. The passed Point is modified in
    // place.
    Rectangle myBounds = getBounds();
    Dimension screenSize = getToolkit().getScreenSize();

    if ((position.x - SNAP_TOLERANCE) <= 0) {
      position.x = 0;
    }
    else if ((position.x + myBounds.width + SNAP_TOLERANCE) >= screenSize.width) {
      position.x = screenSize.width - myBounds.width;
    }

    if ((position.y - SNAP_TOLERANCE) <= 0) {
      position.y = 0;
    }
    else if ((position.y + myBounds.height + SNAP_TOLERANCE) >= screenSize.height) {
      position.y = screenSize.height - myBounds.height;
    }
    
    // Calls super to avoid recursing into this override.
    super.setLocation(position);
  }

  //---------------------------------------------------------------------------

  /**
   * @see EventListenerList#add(Class, EventListener)
   */
  public void addActionListener(ActionListener listener) {
    this.listeners.add(ActionListener.class, listener);
  }

  //---------------------------------------------------------------------------

  /**
   * @see EventListenerList#remove(Class, EventListener)
   */
  public void removeActionListener(ActionListener listener) {
    this.listeners.remove(ActionListener.class, listener);
  }

  //---------------------------------------------------------------------------
  //  INTERNAL METHODS
  //---------------------------------------------------------------------------

  /**
   * Notify listeners that user pressed "panic" button
   */
  private void firePanicEvent(int type) {
    // getListeners returns an array copy, so listeners added or removed during dispatch do not
    // affect this round.
    EventListener[] listenerList = this.listeners.getListeners(ActionListener.class);
    // The event id carries STOP_EVENT or RESET_EVENT. The command string is always empty.
    ActionEvent e = new ActionEvent(this, type, "");
    for (int i=0; i<listenerList.length; i++) {
      ((ActionListener)listenerList[i]).actionPerformed(e);
    }
  }

  //---------------------------------------------------------------------------

  /**
   * Ensure that user wants to RESET emergency stop button.
   */
  private boolean confirmResetWithUser() {
    int response = JOptionPane.showConfirmDialog(this, 
                           "Are you sure you want to clear the Emergency Stop condition?",
                           "Confirm Reset", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    // Closing the prompt without answering gives CLOSED_OPTION, which counts as "No".
    return response == JOptionPane.YES_OPTION; 
  }

}
