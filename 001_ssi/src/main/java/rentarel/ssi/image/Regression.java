/*
 * Shows the files of one fixed directory one after another in a JUpdatingImages panel, one file
 * every three seconds, for a regression run. main lists the files and builds a frame holding the
 * panel and its toolbar. A Swing Timer then drives L, which takes the head of the shared list on
 * each tick and hands it to the panel until the list is empty. MemoryMonitor is started last.
 */
package rentarel.ssi.image;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.Timer;

import rentarel.ssi.core.MemoryMonitor;

// Program used to do a regression test on data.
public class Regression
{
    public static void main(String[] args) 
    {

        File path = new File("C:/data/regression");
        // listFiles gives null when the path is not a readable directory, so Arrays.asList throws
        // before any window is built.
        File[] files = path.listFiles(); 
        // The list is shared with L, which consumes it in the order listFiles returned.
        final LinkedList list = new LinkedList(Arrays.asList(files));
        JUpdatingImages display = new JUpdatingImages(1, Preferences.userNodeForPackage(JUpdatingImages.class), "Test");
        display.setFrequencyVisible(true);
 
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(display);
        frame.getContentPane().add(display.getToolBar().createToolBar(), BorderLayout.NORTH);
        frame.pack();
        frame.setSize(900, 700);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        
        Timer timer = new Timer(3000, new ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
            }
        });
        // Ticks arrive on the event dispatch thread every 3000 ms, so L never runs concurrently
        // with itself.
        timer.addActionListener(new L(list, display, timer));
        timer.start();
        
        MemoryMonitor.start();
    }
    
    /**
     * Displays the next file on each timer tick and stops the timer when no files remain.
     */
    private static class L implements ActionListener
    {
        private final LinkedList list;
        private final JUpdatingImages panel;
        private final Timer timer;
        public L(LinkedList list, JUpdatingImages panel, Timer timer)
        {
            this.list = list;
            this.panel = panel;
            this.timer = timer;
        }
        public void actionPerformed(ActionEvent e) 
        {
            if (!list.isEmpty())
            {
                // remove(0) shrinks the list on each tick, e.g. three files give three displays,
                // and the fourth tick ends the run.
                panel.displayLater((File) list.remove(0));
            }
            else
            {
                System.out.println("done!");
                // Stopping the timer ends the ticks, but the frame stays open until it is closed.
                timer.stop();
            }
        }
    }
}
