/*
 * Shows image files as internal frames on a Swing desktop. A single file gets one frame. An array
 * of files gets one frame that first shows the first file; then a Movie swaps the frame's image to
 * the next file every second, wrapping back to the start, until the frame closes. Each frame wraps
 * its own ImageHelper. All frames share one preferences node, which records the last moved or
 * resized frame's position and size and is used to place and size each new frame. While a frame is
 * active, its info component sits in the shared info panel.
 */
package rentarel.ssi.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;

public class DesktopDisplay extends Displayable {
    private final JDesktopPane desktop;
    private final Preferences prefs;
    private final JToolBar toolBar;
    private final JPanel infoPanel;

    /**
     * The desktop, toolbar and info panel are shared by every frame this display opens. The frame
     * listeners below relayout the toolbar and swap components in and out of the info panel.
     */
    public DesktopDisplay(JDesktopPane desktop, JToolBar tb, JPanel infoPanel) {
        this.desktop = desktop;
        // The node sits under the application root. The frames' component listener writes the keys
        // imagex, imagey, imagewidth and imageheight, and each new frame reads them when it is
        // built.
        prefs = PrefProfile.applicationRoot().node("imageviewer/desktopdisplay");
        toolBar = tb;
        this.infoPanel = infoPanel;
    }

    public void display(File[] files) throws IOException {
        // A null or empty array opens nothing. Otherwise the frame is built first, so an
        // IOException while reading the first file propagates before anything is added to the
        // desktop and before any timer starts.
        if(files == null || files.length == 0)
            return;

        JImageFrame iframe = new JImageFrame(files[0]);

        desktop.add(iframe);
        iframe.moveToFront();
        // A vetoed selection is ignored: the frame stays open but may not be the selected one.
        try { iframe.setSelected(true); }
        catch(PropertyVetoException e) {}

        //  Start the movie which will update the image in the background.
        final Movie movie = new Movie(files, iframe.getHelper());
        // Closing the frame stops the timer, so no more image loads are started once the frame's
        // helper has been released. The helper itself is released by closed(), which runs from the
        // frame's own listener.
        iframe.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosed(InternalFrameEvent e) {
                movie.stop();
            }
        });
        // The first tick comes after one second and loads files[0] again. The index starts at 0
        // even though the frame already shows that file.
        movie.start();
    }

    public void display(File file) throws IOException {
        // Same steps as the array form but with no movie, so the image never changes after the
        // frame is built.
        JInternalFrame iframe = new JImageFrame(file);

        desktop.add(iframe);
        iframe.moveToFront();
        try { iframe.setSelected(true); }
        catch(PropertyVetoException e) {}
    }

    /**
     * Cycles through a file array on a repeating one-second Swing timer, loading each file into
     * the given helper.
     */
    private static class Movie {
        private final ImageHelper helper;
        private final File[] files;
        private final Timer timer;

        /**
         * Index of the next file to show. It is read and advanced only in the timer callback,
         * which runs on the event dispatch thread.
         */
        private int idx;

        public Movie(File[] files, ImageHelper helper) {
            this.files = files;
            this.helper = helper;

            // The delay is 1000 ms; the listener is attached in start().
            timer = new Timer(1000, null);
            idx = 0;
        }

        public void start() {
            //  Start the Timer and update an image every second.
            //  We do the updating in another thread so that we don't
            //  accidentally hose the AWT dispatcher thread.
            ActionListener l = new ActionListener() {
                                                        public void actionPerformed(ActionEvent e) {
                                                            // Post-increment, then wrap. With three files the
                                                            // ticks load files 0, 1, 2, 0, 1 and so on, and idx
                                                            // stays in 0..length-1 between ticks. The file goes
                                                            // into a final local so the worker thread gets this
                                                            // tick's file.
                                                            final File file = files[idx++];
                                                            if(idx >= files.length)
                                                                idx = 0;
                                                            //  Create and start a thread that updates the image.
                                                            (new Thread("Desktop Display update image") {
                                                                                                            public void run() {
                                                                                                                try {
                                                                                                                    // idx advances and wraps on the event thread
                                                                                                                    // before this worker starts.
                                                                                                                    helper.updateImage(file);
                                                                                                                } catch(IOException ie) {
                                                                                                                    // The IOException is rethrown unchecked on the
                                                                                                                    // worker thread, so it ends only that thread. The
                                                                                                                    // timer keeps running and the next tick tries the
                                                                                                                    // next file.
                                                                                                                    throw new RuntimeException(ie);
                                                                                                                }
                                                                                                            }
                                                                                                        }).start();
                                                        }
                                                    };
            timer.addActionListener(l);
            timer.setRepeats(true);
            timer.start();
        }

        public void stop() {
            // Stopping the timer prevents new ticks. A worker thread that has already started
            // still finishes its load.
            timer.stop();
        }
    };

    /**
     * Internal frame holding one ImageHelper. The helper's scrolling image view fills the frame,
     * and the helper's file name becomes the title whenever the helper reports a change.
     */
    private class JImageFrame extends JFileFrame {
        private ImageHelper helper;

        public JImageFrame(File file) throws IOException {
            super(file.toString());

            helper = new ImageHelper();
            // The first image is loaded synchronously here. A bad file makes the constructor
            // throw, and the caller then adds no frame.
            helper.updateImage(file);

            JScrollingImage si = helper.getDisplay();

            getContentPane().add(si);

            // pack lays out the content. The size taken from the preferences below then replaces
            // the packed size.
            pack();

            helper.addChangeListener(new ChangeListener() {
                                                                public void stateChanged(ChangeEvent e) {
                                                                    setTitle(helper.getFilename());
                                                                }
                                                            });

            // Geometry comes from the shared preferences, defaulting to (0, 0) and 300 by 300 when
            // nothing is stored. Every frame writes the same keys, so a new frame opens where the
            // last moved or resized frame was.
            int x = prefs.getInt("imagex", 0);
            int y = prefs.getInt("imagey", 0);
            setSize(prefs.getInt("imagewidth", 300),
                    prefs.getInt("imageheight", 300));
            setLocation(x, y);

            // Deferred to the event queue so that fitOnScreen runs after the frame has been sized,
            // placed and made visible.
            SwingUtilities.invokeLater(new Runnable() {
                                                        public void run() {
                                                            helper.getDisplay().fitOnScreen();
                                                        }
                                                  });
            setVisible(true);
        }

        protected CompositeToolBarOrganizer getToolBar() {
            return helper.getToolBar();
        }

        protected JComponent getInfoPanel() {
            return helper.getInfoPanel();
        }

        /**
         * Used by display(File[]) to give the movie the same helper that the frame shows.
         */
        private ImageHelper getHelper() { return helper; }

        /**
         * Runs on internalFrameClosed. The base class empties the content pane, then the helper is
         * disposed and dropped so its image can be collected. After this, helper is null, so
         * getToolBar and getInfoPanel would fail if called.
         */
        protected void closed() {
            super.closed();
            helper.dispose();
            helper = null;
            System.gc();
        }
    };

    /**
     * Base internal frame that is resizable, closable, maximizable and iconifiable. It saves its
     * geometry to the shared preferences and plugs the subclass's info component into the shared
     * info panel when activated.
     */
    private abstract class JFileFrame extends JInternalFrame {
        /**
         * Each move or resize overwrites the shared position or size keys. This includes the
         * setSize and setLocation calls made while a JImageFrame is being built.
         */
        protected final ComponentListener posListener = new ComponentAdapter() {
                                                                                    public void componentMoved(ComponentEvent e) {
                                                                                        Point p = e.getComponent().getLocation();
                                                                                        prefs.putInt("imagex", p.x);
                                                                                        prefs.putInt("imagey", p.y);
                                                                                    }
                                                                                    public void componentResized(ComponentEvent e) {
                                                                                        Dimension d = e.getComponent().getSize();
                                                                                        prefs.putInt("imagewidth", d.width);
                                                                                        prefs.putInt("imageheight", d.height);
                                                                                    }
                                                                                };

        private final InternalFrameListener ifListener = new InternalFrameAdapter() {
                                                                    public void internalFrameClosed(InternalFrameEvent e) {
                                                                        closed();
                                                                    }
                                                                    // Activation adds this frame's info component to the
                                                                    // shared panel and deactivation removes it, so the
                                                                    // panel holds the active frame's component. Both
                                                                    // events also revalidate and repaint the toolbar.
                                                                    public void internalFrameActivated(InternalFrameEvent e) {
                                                                        toolBar.revalidate();
                                                                        toolBar.repaint();
                                                                        infoPanel.add(getInfoPanel());
                                                                        infoPanel.revalidate();
                                                                        infoPanel.repaint();
                                                                    }
                                                                    public void internalFrameDeactivated(InternalFrameEvent e) {
                                                                        toolBar.revalidate();
                                                                        toolBar.repaint();
                                                                        infoPanel.remove(getInfoPanel());
                                                                        infoPanel.revalidate();
                                                                        infoPanel.repaint();
                                                                    }
                                                                };

        public JFileFrame(String title) {
            super(title, true, true, true, true);

            addComponentListener(posListener);
            addInternalFrameListener(ifListener);
        }

        protected abstract CompositeToolBarOrganizer getToolBar();
        protected abstract JComponent getInfoPanel();

        /**
         * Empties the content pane. JImageFrame extends this to also release its helper.
         */
        protected void closed() {
            getContentPane().removeAll();
        }
    };
}
