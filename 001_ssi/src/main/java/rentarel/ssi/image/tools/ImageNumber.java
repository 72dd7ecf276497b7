/*
 * Adds an image-number row with back and forward arrow buttons to the info panel and steps through
 * the numbered image files of a scan. imageChanged derives a ScanTemplate for the open file and
 * records its sequence number without reloading it. Typing a number (Enter or focus loss) or
 * pressing an arrow goes through setNumber, which requires the template to accept the number and
 * its file to exist before recording it and starting an ImageUpdater thread that loads the file
 * through the helper. setEnabled enables each arrow only when its neighbouring file exists, and a
 * 3-second repeating Swing timer, created on first use and stopped in unload, repeats that check
 * so the arrows follow files that appear or disappear. setNumber and the loader's failure path
 * update number and file under this object's lock.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

public class ImageNumber extends AbstractImageTool {
    private static final Logger LOGGER = Logger.getLogger(ImageNumber.class);
    
    private final JPanel panel;
    private final Action downAction;
    private final Action upAction;
    private final JTextField numberField;
    /**
     * File of the currently selected image; setEnabled treats a null or missing file as having no
     * neighbours.
     */
    private File file;
    /**
     * Current sequence number and the value the arrow actions step from by one.
     */
    private int number;
    /**
     * Null until imageChanged builds it; while null, setNumber refuses every number.
     */
    private ScanTemplate template;
    /**
     * Created by the first setEnabled call, stopped and cleared by unload.
     */
    private Timer timer = null;
    /**
     * Wrappers that expose downAction and upAction through the ImageTool interface.
     */
    private final ImageTool downTool = new DownTool();
    private final ImageTool upTool = new UpTool();
    
    public ImageNumber() {
        super();
        
        downAction = new DownAction(this);
        upAction = new UpAction(this);
        numberField = new JIntegerField();
        timer = null;
        
        JPanel numberPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JButton downButton = new JButton(downAction) {
            public Dimension getPreferredSize() {
                return new Dimension(18, 18);
            }
        };
        numberPanel.add(downButton);
        numberPanel.add(Box.createHorizontalStrut(4));
        Dimension prefSize = numberField.getPreferredSize();
        prefSize = new Dimension(40, prefSize.height);
        numberField.setPreferredSize(prefSize);
        numberPanel.add(numberField);
        numberPanel.add(Box.createHorizontalStrut(4));
        JButton upButton = new JButton(upAction) {
            public Dimension getPreferredSize() {
                return new Dimension(18, 18);
            }
        };
        numberPanel.add(upButton);
        
        panel = new JLabelValue("Image number:", numberPanel);
        
        // number is still 0 here, so the field first shows "0".
        numberField.setText(String.valueOf(number));
        
        numberField.addFocusListener(new FocusAdapter() {
            /* (non-Javadoc)
             * @see java.awt.event.FocusAdapter#focusLost(java.awt.event.FocusEvent)
             */
            public void focusLost(FocusEvent e) {
                // Leaving the field commits the typed number with display true, so a valid change
                // is loaded.
                setNumber(Integer.parseInt(numberField.getText()), true);
            }
        });
        numberField.addKeyListener(new KeyAdapter() {
            /* (non-Javadoc)
             * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
             */
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    setNumber(Integer.parseInt(numberField.getText()), true);
                }
            }
        });
    }
    
    /**
     * Accepts num only when it differs from the current number, the template exists and accepts
     * it, and the template's file for it exists; e.g. at image 5, entering 9 with no file for 9
     * puts "5" back in the field, while a rejected number or missing template returns without
     * touching the field.
     */
    private synchronized void setNumber(int num, boolean display) {
        if (num == number) {
            return;
        }
        
        if (template == null || !template.isValidSeqNum(num)) {
            return;
        }
        
        File f = new File(template.buildFilename(num));
        if (!f.exists()) {
            numberField.setText(String.valueOf(number));
            return;
        }
        
        // State is updated before the loader starts, so ImageUpdater can compare its file with
        // this field to tell whether a later choice has replaced it.
        file = f;
        int oldNumber = number;
        number = num;
        // Refreshes the arrows for the new neighbours and, on the first call, starts the polling
        // timer.
        setEnabled();
        numberField.setText(String.valueOf(number));
        
        // display is false when imageChanged reports the number of an image that is already shown,
        // so nothing is reloaded; user navigation passes true.
        if (oldNumber != number && display) {
            // start the image update in a separate thread
            String filename = template.buildFilename(number);
            // Loading runs off the caller's thread; oldNumber travels with the thread so a failed
            // load can restore it.
            Thread t = new ImageUpdater(new File(filename), oldNumber);
            t.start();
        }
    }

    /**
     * Down is enabled only when number is above 0 and its predecessor's file exists, up only when
     * the successor's file exists, and both are off when the current file is null or gone; e.g. at
     * 0 with file 1 present only up is enabled.
     */
    private void setEnabled() {
        // get the enabled state of the navigation buttons
        if (file != null && file.exists()) {
            // downAction
            if (number > 0) {
                File f = new File(template.buildFilename(number - 1));
                downAction.setEnabled(f.exists());
            } else {
                downAction.setEnabled(false);
            }
            // upAction
            File f = new File(template.buildFilename(number + 1));
            upAction.setEnabled(f.exists());
        } else {
            downAction.setEnabled(false);
            upAction.setEnabled(false);
        }
        // start the timer
        if (timer == null) {
            // Fires every 3000 ms on the event thread; its listener holds weak references so the
            // timer does not keep this tool reachable.
            timer = new Timer(3000, null);
            ActionListener listener = new TimerListener(this, timer);
            timer.addActionListener(listener);
            // remove multiple events
            timer.setCoalesce(true);
            // make a repeatable timer
            timer.setRepeats(true);
            timer.start();
        }
    }
    
    public ToolType getType() {
        return ToolType.MODELESS;
    }

    public void load(ImageToolHelper helper) {
        super.load(helper);
        
        helper.addToInfoPanel(panel);
    }

    public void unload(ImageToolHelper helper) {
        super.unload(helper);
        helper.removeFromInfoPanel(panel);
        // Clearing the field lets the next setEnabled create a fresh timer if the tool is loaded
        // again.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    protected void imageChanged() {
        super.imageChanged();
        
        // With no header there is no template to derive, so the previous template and number stay.
        DtHeader header = getDtHeader();
        if (header == null) {
            return;
        }
        String filename = helper.getFilename();
        File file = new File(filename);
        
        try {
            // assumes the template and the file have the same directory
            template = ScanTemplate.createFromTemplate(header.get("SCAN_TEMPLATE"));
            template = template.deriveWithNewParent(file.getParent());
            // When the relocated header template does not match the opened file's name, a template
            // is built from the filename instead.
            if (!template.matches(filename)) {
                template = ScanTemplate.createFromFilename(filename);
            }
            
            // match this filename to the template and get the seqnum
            setNumber(template.getSeqNum(filename), false);
        } catch (DtFormatException e) {
            // A DtFormatException from any step is only logged, and the number is not updated.
            LOGGER.warn(e.getMessage());
        }
    }

    /**
     * Presents upAction as a modeless tool; everything else comes from AbstractImageTool.
     */
    private class UpTool extends AbstractImageTool {
        public ToolType getType() {
            return ToolType.MODELESS;
        }

        public Action getAction() {
            return upAction;
        }
    }
    
    private class DownTool extends AbstractImageTool {
        public ToolType getType() {
            return ToolType.MODELESS;
        }

        public Action getAction() {
            return downAction;
        }
    }
    
    /**
     * Loads one image file through the helper on its own named thread.
     */
    private class ImageUpdater extends Thread {
        private final File file;
        private final int oldNumber;
        
        public ImageUpdater(File f, int n) {
            super("ImageUpdater: " + f.getName());
            file = f;
            oldNumber = n;
        }
        
        public void run() {
            try {
                // don't let two threads update at once
                // this is a mutex
                synchronized (helper) {
                    helper.updateImage(file);
                }
            } catch (IOException e) {
                LOGGER.error("Unable to open file " + file.toString()
                        + ": " + e);
                // On failure the previous number comes back unless another image has been chosen
                // since, and the field and buttons are refreshed on the event thread, where Swing
                // components must be changed.
                synchronized (ImageNumber.this) {
                    if (file.equals(ImageNumber.this.file)) {
                        number = oldNumber;
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        numberField.setText(String.valueOf(number));
                        setEnabled();
                    }
                });
            }
        }
    }
    
    /**
     * Back arrow: asks setNumber for the current number minus one with display true, and shows a
     * west-pointing ArrowIcon.
     */
    private static class DownAction extends AbstractAction {
        private final ImageNumber imageNumber;
        private final ArrowIcon icon;
        
        public DownAction(ImageNumber n) {
            super();
            imageNumber = n;
            icon = new ArrowIcon(16, 16, SwingConstants.WEST);
            // make some cool properties.
            putValue(Action.NAME, "Back");
            putValue(Action.SHORT_DESCRIPTION, "Go back one image");
            putValue(Action.LONG_DESCRIPTION, "Go back one image");
            putValue(Action.SMALL_ICON, icon);
            
            
            // Keeps the icon's enabled flag in step with the action, so a disabled action paints
            // the arrow gray with a shadow.
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("enabled")) {
                        icon.enabled = isEnabled();
                    }
                }
            });
        }

        public void actionPerformed(ActionEvent e) {
            imageNumber.setNumber(imageNumber.number - 1, true);
        }
    }
    
    /**
     * Forward arrow: like DownAction but plus one, with an east-pointing icon.
     */
    private static class UpAction extends AbstractAction {
        private final ImageNumber imageNumber;
        private final ArrowIcon icon;
        
        public UpAction(ImageNumber n) {
            super();
            imageNumber = n;
            icon = new ArrowIcon(16, 16, SwingConstants.EAST);
            // make some cool properties.
            putValue(Action.NAME, "Forward");
            putValue(Action.SHORT_DESCRIPTION, "Go forward one image");
            putValue(Action.LONG_DESCRIPTION, "Go forward one image");
            
            putValue(Action.SMALL_ICON, icon);
            
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("enabled")) {
                        icon.enabled = isEnabled();
                    }
                }
            });
        }

        public void actionPerformed(ActionEvent e) {
            imageNumber.setNumber(imageNumber.number + 1, true);
        }
    }
    
    /**
     * Timer callback that re-checks the arrows while the ImageNumber is still reachable; once it
     * has been collected, the timer is stopped instead of running on with no tool.
     */
    private static class TimerListener implements ActionListener {
        private final WeakReference inReference;
        private final WeakReference timerReference;
        
        public TimerListener(ImageNumber in, Timer t) {
            inReference = new WeakReference(in);
            timerReference = new WeakReference(t);
        }
        
        public void actionPerformed(ActionEvent e) {
            ImageNumber in = (ImageNumber) inReference.get();
            if (in != null) {
                in.setEnabled();
            } else {
                Timer t = (Timer) timerReference.get();
                if (t != null) {
                    t.stop();
                }
            }
        }
        
    }
    
    /**
     * Draws a filled triangular arrow centred in a fixed-size icon, in its colour when enabled or
     * gray with a shadow when disabled.
     */
    private static class ArrowIcon implements Icon {
        private final Color arrowColor;
        private final int width, height;
        private final int direction;
        private boolean enabled;
        /**
         * Darker shade of a default JButton background, used for the disabled arrow's shadow.
         */
        private Color shadow;
        
        public ArrowIcon(int x, int y, int dir) {
            this(x, y, dir, Color.green.darker());
        }
        
        public ArrowIcon(int x, int y, int dir, Color c) {
            enabled = true;
            shadow = new JButton().getBackground().darker();
            direction = dir;
            arrowColor = c;
            width = x;
            height = y;
        }
        
        public int getIconHeight() {
            return height;
        }

        public int getIconWidth() {
            return width;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            int w = width;
            int h = height;
            // For a 16x16 icon, size is min(12/3, 12/3) = 4, and the triangle starts at
            // x + (16-4)/2 = x + 6.
            int size = Math.min((h-4)/3, (w-4)/3);
            // absolute min of 2
            size = Math.max(size, 2);
            paintTriangle(g, (w-size)/2+x, (h-size)/2+y, size, direction, enabled);
        }
        
        /**
         * Draws one line per row or column of the triangle after moving the origin to (x, y), then
         * undoes the move and restores the colour so the caller's Graphics is left as it was.
         */
        public void paintTriangle(Graphics g, int x, int y, int size, int direction, boolean isEnabled) {
            Color oldColor = g.getColor();
            int mid, i, j;
            
            j = 0;
            // Repeated because paintTriangle is public and can be called without paintIcon's
            // clamping.
            size = Math.max(size, 2);
            // mid is the apex coordinate across the arrow; for size 4 it is 1, so the widest line
            // runs from -2 to 4, 2*size-1 pixels long.
            mid = (size / 2) - 1;
            
            g.translate(x, y);
            
            Color ac = arrowColor;
            if (!isEnabled) {
                ac = Color.gray;
            }
            g.setColor(ac);
            
            switch (direction) {
            // An unrecognised direction draws nothing.
            default:
                break;
            case SwingConstants.NORTH:
                // North widens downward: row i spans mid-i to mid+i, so row 0 is the single apex
                // pixel.
                for(i=0; i<size; i++) {
                    g.drawLine(mid-i, i, mid+i, i);
                }
                if (!isEnabled) {
                    
                    // draw the shadow on top of it
                    g.setColor(shadow);
                    // After the loop i equals size; for size 4 the shadow is one line at y=4 from
                    // x=-1 to x=5, just below the base and shifted right by one.
                    j = i;
                    i = mid-j+2;
                    g.drawLine(i, j, mid+j, j);
                }
                break;
            case SwingConstants.SOUTH:
                // South and east draw the whole shadow triangle first, offset by (1,1), then the
                // coloured arrow over it.
                if (!isEnabled) {
                    g.translate(1, 1);
                    g.setColor(shadow);
                    for(i=size-1; i>=0; i--) {
                        g.drawLine(mid-i, j, mid+i, j);
                        j++;
                    }
                    
                    g.translate(-1, -1);
                    g.setColor(ac);
                }
                j=0;
                // i falls from size-1, so the widest row is on top and the point is at the bottom.
                for(i=size-1; i>=0; i--) {
                    g.drawLine(mid-i, j, mid+i, j);
                    j++;
                }
                break;
            case SwingConstants.EAST:
                if (!isEnabled) {
                    g.translate(1, 1);
                    g.setColor(shadow);
                    for(i=size-1; i>=0; i--) {
                        g.drawLine(j, mid-i, j, mid+i);
                        j++;
                    }
                    
                    g.translate(-1, -1);
                    g.setColor(ac);
                }
                j=0;
                // Each column is shorter than the last, putting the point on the east side.
                for(i=size-1; i>=0; i--) {
                    g.drawLine(j, mid-i, j, mid+i);
                    j++;
                }
                break;
            case SwingConstants.WEST:
                // West mirrors north on columns: column i spans mid-i to mid+i, so the point is on
                // the left.
                for(i=0; i<size; i++) {
                    g.drawLine(i, mid-i, i, mid+i);
                }
                if (!isEnabled) {
                    
                    // draw the shadow on top of it
                    g.setColor(shadow);
                    // For size 4 this shadow is column x=4 from y=-1 to y=5, beside the base and
                    // shifted down by one.
                    j = i;
                    i = mid-j+2;
                    g.drawLine(j, i, j, mid+j);
                }
                break;
            }
            g.translate(-x, -y);
            g.setColor(oldColor);
        }
    }
}
