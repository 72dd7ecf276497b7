/*
 * Shows status events in a single row of five cells: a bold message, a server label, a timed
 * progress bar, a shutter icon and an activity icon. The panel registers itself with Status when
 * it is built and changes these cells as events arrive. Timed work, the "server" busy reason and
 * all other busy reasons each keep their own nesting counter. Only the first start changes the
 * display, and only the stop that brings the counter back to zero reverts it. The "shutter" reason
 * is not counted and simply shows or hides its icon.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.event.StatusListener;
import rentarel.ssi.core.swing.JTimedProgressBar;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.ThinBevelBorder;

/**
 * A JStatusPanel is a panel which displays status that is set by
 * the <code>setStatus</code> method.
 */
public class JStatusPanel extends JPanel
    implements StatusListener
{
    private static final int PROGRESS_DELAY = 125;
    private static final int HEIGHT = 32;
    private static final int CELL_SPACING = 2;

    private static final ImageIcon ACTIVE_ICON =
        new ImageIcon(JStatusPanel.class.getResource("/images/ActiveStatus32.gif"));
    private static final ImageIcon INACTIVE_ICON =
        new ImageIcon(JStatusPanel.class.getResource("/images/InactiveStatus32.gif"));
    private static final ImageIcon SHUTTER_ICON =
        new ImageIcon(JStatusPanel.class.getResource("/images/Shutter32.gif"));
    
    private final JLabel status = new JLabel("");
    private final JLabel server = new JLabel("", SwingConstants.CENTER);
    private final JLabel active = new JLabel(INACTIVE_ICON);
    private final JLabel shutter = new JLabel(SHUTTER_ICON);

    private final JTimedProgressBar progress = new JTimedProgressBar(SwingConstants.HORIZONTAL, PROGRESS_DELAY);

    private int timedCount = 0;
    private int busyCount = 0;
    private int serverBusyCount = 0;

    /**
     * Creates a default status view which is initially empty.
     */
    public JStatusPanel()
    {
        // Columns are: message filling the leftover width, server 70, progress bar at preferred
        // width, shutter 32, activity HEIGHT. Each is separated by a CELL_SPACING column, and the
        // one row is HEIGHT tall. The spacer columns take the odd indexes, which is why the
        // components below are placed only in even columns.
        super(new TableLayout(new double[][] {
            { TableLayout.FILL, CELL_SPACING,
              70, CELL_SPACING,
              TableLayout.PREFERRED, CELL_SPACING,
              32,CELL_SPACING,
              HEIGHT },
            { HEIGHT },
        }));


        // Stays hidden until a "shutter" busy state is gained.
        shutter.setVisible(false);
        
        Font font = status.getFont();
        // deriveFont(18f) sets the size and deriveFont(Font.BOLD) the style, giving an 18-point
        // bold version of the label's default font.
        status.setFont(font.deriveFont(18f).deriveFont(Font.BOLD));
        
        status.setBorder(BorderFactory.createCompoundBorder(
            new ThinBevelBorder(BevelBorder.LOWERED),
            BorderFactory.createEmptyBorder(0, 5, 0, 0)
        ));
        
        server.setBorder(BorderFactory.createCompoundBorder(
            new ThinBevelBorder(BevelBorder.LOWERED),
            BorderFactory.createEmptyBorder(0, 5, 0, 0)
        ));

        server.setIconTextGap(0);
        
        add(status, "0 0");
        add(server, "2 0");
        add(progress, "4 0");
        add(shutter, "6 0");
        add(active, "8 0");
        
        // Registering here means events reach the panel from construction onward.
        Status.addStatusListener(this);
    }
    
    public void setStatus(String status)
    {
        this.status.setText(status);
    }

    /**
     * Intercepts status events and posts them as described by individual
     * status events.
     * @param  prefix The kind of the status event
     * @param  contents The contents of the status event
     * @see    StatusListener
     */
    public void messageDispatched(String prefix, String contents)
    {
        // Messages with any other prefix are ignored.
        if (prefix.equals("StatusBar"))
            setStatus(contents);
    }

    public void timedWorkStarted(String name, int delayMillis)
    {
        // The post-increment makes only the outermost call show its name and start the timer. With
        // two overlapping jobs, the first job's name stays up until both have stopped.
        if (timedCount++ == 0)
        {
            setStatus(name);
            progress.startTimer(delayMillis);
        }
    }

    public void incrementalWorkStarted(String name, int firstVal, int lastVal)
    {
        
    }

    public void incrementalWorkSteps(int delta)
    {

    }

    public void workStopped()
    {
        // The pre-decrement makes only the stop that returns the count to zero halt the bar and
        // clear the message.
        if (--timedCount == 0)
        {
            progress.stop();
            setStatus("");
        }
    }

    public void busyStateGained(String reason)
    {
        // Not counted: one lost event hides the shutter however many gains came before it.
        if (reason.equals("shutter" ))
        {
            shutter.setVisible(true);
        }
        else
        if (reason.equals("server"))
        {
            // Only the first of nested "server" gains sets the text.
            if (serverBusyCount++ == 0) server.setText("ONLINE");
        }
        else
        if (busyCount++ == 0) {
            // Every reason other than "shutter" and "server" shares busyCount, so the icon turns
            // active on the first of them.
            active.setIcon(ACTIVE_ICON);
        }
    }

    public void busyStateLost(String reason)
    {
      if (reason.equals("shutter"))
      {
          shutter.setVisible(false);
      }
      else
      if (reason.equals("server"))
      {
          // Text clears only when the last nested "server" state is lost.
          if (--serverBusyCount == 0) server.setText("");
      }
      else
      if (--busyCount == 0) {
          // When the last general busy state ends, the icon goes back to inactive and the message
          // cell is cleared, including any text set by a "StatusBar" message.
          active.setIcon(INACTIVE_ICON);
          setStatus("");
      }
    }
}
