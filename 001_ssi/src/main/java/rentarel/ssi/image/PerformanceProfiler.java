/*
 * Wraps JAMon timing behind a compile-time switch. Only when enabled is true does class loading
 * call refresh, which opens a "Statistics" window showing the JAMon report. That window has
 * Refresh and Reset buttons, and each refresh also writes the report to performance.html after
 * versioning any existing copy. start returns an ImageMonitor that wraps a started JAMon monitor
 * when enabled is true and is built with no monitor otherwise, so callers get a monitor in both
 * cases.
 */
package rentarel.ssi.image;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JSmartFrame;
import rentarel.ssi.core.util.FileVersion;

/** This class contains code for timing and debugging code performance */
public class PerformanceProfiler {
  /**
   * A constant set to false, so with this value the static block does not run refresh and start
   * never starts a JAMon monitor.
   */
  private static final boolean enabled = false; // whether to turn on performance tracking
  static {
    if (enabled) {
      refresh();
    }
  }

  /**
   * Created on the first refresh. It is only read or written inside invokeLater tasks, that is, on
   * the Swing event thread.
   */
  private static JEditorPane statisticsEditor = null;

  private static void refresh() {
    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            try {
              // The window is built only once. Later refreshes just replace the editor's text and
              // rewrite the file.
              if (statisticsEditor == null) {
                JSmartFrame frame = new JSmartFrame("Statistics");
                JPanel p = new JPanel(new BorderLayout());
                statisticsEditor = new JEditorPane("text/html", "");
                JScrollPane scrollPane = new JScrollPane(statisticsEditor);
                p.add(scrollPane);

                JButton refresh = new JButton("Refresh");
                refresh.addActionListener(
                    new ActionListener() {
                      public void actionPerformed(ActionEvent e) {
                        // Calls refresh again, and because the editor now exists, this only
                        // updates the text and the file.
                        refresh();
                      }
                    });
                JButton reset = new JButton("Reset");
                reset.addActionListener(
                    new ActionListener() {
                      public void actionPerformed(ActionEvent e) {
                        // Clears the numbers but does not redraw, so the old report stays on
                        // screen until Refresh is pressed.
                        MonitorFactory.reset(); // erase performance numbers
                      }
                    });
                JPanel bottom = new JPanel();
                bottom.add(refresh);
                bottom.add(reset);
                p.add(bottom, BorderLayout.SOUTH);

                frame.getContentPane().add(p);
                frame.pack();
                frame.setVisible(true);
                scrollPane.getHorizontalScrollBar().setValue(0);
              }
              statisticsEditor.setText(MonitorFactory.getReport());

              String filename = "performance.html";
              File file = new File(filename);
              // An existing report is versioned before the file is opened for writing, so the
              // previous contents are not overwritten.
              if (file.exists()) {
                FileVersion.ROTATING_INFIX.version(file);
              }
              BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
              writer.write(MonitorFactory.getReport());
              writer.close();
            } catch (Exception e) {
              Logger.getLogger(PerformanceProfiler.class).warn("Error displaying performance statistics");
            }
          }
        });
  }

  public static ImageMonitor start(String key) {
    if (enabled) {
      // The key names the JAMon counter, so calls with the same key add to the same statistics.
      Monitor mon = MonitorFactory.start(key);
      return new ImageMonitor(mon);
    }
    return new ImageMonitor();
  }
} // PerformanceProfiler
