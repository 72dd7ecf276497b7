/*
 * Shows the shutter's position as a label and, while the shutter is open, a radiation icon and a
 * progress bar of elapsed time against exposure time. A listener on the ShutterState redraws
 * everything from the shutter's getters on each property change. The preferred size is measured
 * once, while every part is still visible, and then kept, so showing or hiding the icon and bar
 * does not change it.
 */
package rentarel.ssi.instrument.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.instr.ShutterState;

public class JShutterStatePanel extends JPanel
{
    /**
     * Loaded from the classpath with an absolute path, and turned into the icon in the
     * constructor.
     */
    private static final URL RADIATION_URL =
            JShutterStatePanel.class.getResource("/rentarel/ssi/instrument/images/Radiation64.gif");
    private static final Color DARK_RED = Color.red.darker();
    /**
     * Whole numbers with grouping, used for the bar text; for example, 1234.4 and 1500 print as
     * "1,234 of 1,500 sec" in an English locale.
     */
    private final NumberFormat format                 = NumberFormat.getNumberInstance();
    private final JStateLabel  shutterStateLabel;
    private final JLabel       shutterOpenLabel;
    private final JProgressBar shutterProgress;
    private final JLabel       radiation;
    private int                prefWidth              = -1;
    private int                prefHeight             = -1;
    private final Dimension    prefSize;

    public JShutterStatePanel(final ShutterState shutter)
    {
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(0);
        shutterStateLabel = new JStateLabel();
        shutterOpenLabel = new JLabel();
        shutterProgress = new JProgressBar(0, 100);
        shutterProgress.setStringPainted(true);
        shutterProgress.setForeground(DARK_RED);

        ImageIcon icon = new ImageIcon(RADIATION_URL);
        radiation = new JLabel(icon);
        radiation.setBorder(BorderFactory.createLineBorder(Color.black));

        JPanel radiationPanel = new JPanel();
        radiationPanel.add(radiation);

        // One fill column between 5-pixel margins, and two rows that share the height equally: the
        // state label in row 1 and the bar in row 3.
        JPanel shutterPanel = new JPanel(new TableLayout(new double[][] { { 5, TableLayout.FILL, 5 }, { 5, 0.5, 5, 0.5, 5 } }));
        shutterPanel.add(shutterStateLabel, "1 1 c c");
        shutterPanel.add(shutterProgress, "1 3 c c");

        setLayout(new BorderLayout());
        add(radiationPanel, BorderLayout.EAST);
        add(shutterPanel);

        // Any property change, whatever its name or values, triggers a full re-read of the
        // shutter.
        shutter.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt)
            {
                shutterStateChanged(shutter);
            }
        });

        // Measured before the icon and bar are hidden, because BorderLayout leaves hidden children
        // out of its size; this keeps room for them when they appear later.
        prefSize = super.getPreferredSize();

        radiation.setVisible(false);
        shutterProgress.setVisible(false);
    }

    public Dimension getPreferredSize()
    {
        // Adds the insets current at call time to the stored size, so a border set after
        // construction is still counted.
        Insets insets = getInsets();
        return new Dimension(prefSize.width + insets.left + insets.right, prefSize.height
                + insets.top + insets.bottom);
    }

    /**
     * Hides the icon and bar when the position is not open; otherwise shows them and refreshes the
     * text and the percentage.
     */
    private void shutterStateChanged(ShutterState shutter)
    {
        ShutterState.Position state = shutter.getPosition();
        String stateStr = "State: " + state;
        shutterStateLabel.setState(state);

        if (!state.isOpen()) {
            shutterProgress.setVisible(false);
            radiation.setVisible(false);
        } else {
            shutterProgress.setVisible(true);
            radiation.setVisible(true);
            BigDecimal used = shutter.getTimeOpen();
            BigDecimal total = shutter.getExpTime();
            shutterProgress.setString(format.format(used) + " of " + format.format(total) + " sec");
            // compareTo is used rather than equals, so a zero of any scale, such as 0 or 0.00,
            // skips the division; the bar then keeps its previous value.
            if (total.compareTo(new BigDecimal(0)) != 0) {
                // Rounds half up to a whole percent: 3 s of 8 s gives 100 * 3 / 8 = 37.5, plus 0.5
                // is 38.0, cast to 38.
                int progress = (int) (100 * used.doubleValue() / total.doubleValue() + 0.5);
                shutterProgress.setValue(progress);
            }
        }
    }

    /**
     * Label reading "Shutter is <position>" that, while open, uses a larger font and blinks
     * between dark red and black.
     */
    private static class JStateLabel extends JLabel
    {
        /**
         * The default label font serves as the closed font; OPEN_FONT is the same font at 16
         * points.
         */
        private static final Font   CLOSED_FONT  = new JLabel().getFont();
        private static final Font   OPEN_FONT    = CLOSED_FONT.deriveFont(16.0f);
        /**
         * Last open or closed state applied, so the style and timer change only on a transition
         * and not on every update.
         */
        private boolean             open         = false;
        /**
         * A javax.swing.Timer firing every 900 ms on the event thread, flipping the foreground
         * colour; it runs only from an open transition until the next close.
         */
        private final Timer         blinkingText = new Timer(900, new ActionListener() {
                                                     public void actionPerformed(ActionEvent e)
                                                     {
                                                         if (getForeground().equals(
                                                                 Color.black)) {
                                                             setForeground(DARK_RED);
                                                         } else {
                                                             setForeground(Color.black);
                                                         }
                                                     }
                                                 });

        public JStateLabel()
        {
            setState(ShutterState.CLOSED);
        }

        /**
         * The text is rewritten on each call; closed to open sets dark red and the large font and
         * starts blinking, while open to closed stops the timer first and then restores black and
         * the normal font.
         */
        public void setState(ShutterState.Position state)
        {
            setText("Shutter is " + state);
            boolean open = state.isOpen();
            if (this.open != open) {
                this.open = open;
                if (this.open) {
                    setForeground(DARK_RED);
                    setFont(OPEN_FONT);
                    blinkingText.start();
                } else {
                    blinkingText.stop();
                    setForeground(Color.black);
                    setFont(CLOSED_FONT);
                }
            }
        }
    }
}
