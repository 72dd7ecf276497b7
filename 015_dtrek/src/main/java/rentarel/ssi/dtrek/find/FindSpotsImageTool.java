package rentarel.ssi.dtrek.find;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JTextStreamPanel;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekProxy;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.image.tools.refln.ReflnDisplay;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Runs dtfind on the image currently shown in the viewer and overlays the reflections it finds.
 * When the action fires, findSpots writes a header next to the image, registers a ProxyListener,
 * shows the wait cursor and starts dtfind on a background thread. processStarted copies the
 * process output into log on its own thread. processFinished then either loads dtfind.ref into the
 * first ReflnDisplay tool or shows the captured output, and finally unregisters the listener and
 * restores the cursor.
 */
public class FindSpotsImageTool extends AbstractImageTool {
   private final DtrekProxy proxy;
   /**
    * StringBuffer's methods are synchronized, so the reader thread can append while the listener
    * thread calls toString.
    */
   private final StringBuffer log = new StringBuffer();
   /**
    * Volatile, so processFinished sees the reader thread most recently started by log.
    */
   private volatile Thread logThread;

   public FindSpotsImageTool() {
      this.proxy = DtrekProxy.getInstance("FindSpotsImageTool");
   }

   public void load(ImageToolHelper helper) {
      super.load(helper);
   }

   public void unload(ImageToolHelper helper) {
      super.unload(helper);
   }

   public Action getAction() {
      AbstractAction action = new AbstractAction("Find Spots") {
         public void actionPerformed(ActionEvent e) {
            // Availability is checked each time the action fires, not once at construction.
            if (proxy.isAvailable()) {
               try {
                  findSpots();
               } catch (IOException ioe) {
                  JOptionPane.showMessageDialog(
                     helper.getImageCanvas().getComponent(),
                     "Error running dtfind: " + ioe.getMessage()
                  );
               } catch (DtFormatException dfe) {
                  JOptionPane.showMessageDialog(
                     helper.getImageCanvas().getComponent(),
                     "Error running dtfind: " + dfe.getMessage()
                  );
               }
            } else {
               JOptionPane.showMessageDialog(
                  helper.getImageCanvas().getComponent(),
                  "The d*TREK dtfind module is not available."
               );
            }
         }
      };
      action.putValue(Action.NAME, "Find Spots");
      action.putValue(Action.SHORT_DESCRIPTION, "Find reflections and display them on the image");
      action.putValue(Action.LONG_DESCRIPTION, "Find reflections and display them on the image");
      action.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
      URL url = getClass().getResource("/rentarel/ssi/image/images/FindSpots.gif");
      action.putValue(Action.SMALL_ICON, new ImageIcon(url));
      return action;
   }

   public void findSpots() throws FileNotFoundException, IOException, DtFormatException {
      String filename = helper.getFilename();
      File file = new File(filename);
      // processFinished later looks for dtfind.ref in the event's working directory, matching the
      // relative name given after -ref.
      this.proxy.setWorkingDirectory(file.getParentFile());
      ScanTemplate template = null;
      template = ScanTemplate.createFromFilename(filename);
      DtHeader header = DtHeader.readHeader(file);
      // The header copy is updated to describe this file before it is written beside the image as
      // dtfind.head.
      header.updateFilenameInfo(file);
      final File headerFile = new File(file.getParentFile(), "dtfind.head");
      header.write(headerFile);

      int seq = template.getSeqNum(filename);
      // The same sequence number is given as both bounds of -seq; image 7, for example, yields
      // "-seq 7 7".
      final String[] args = new String[] {"dtfind", headerFile.getAbsolutePath(), "-seq", String.valueOf(seq), String.valueOf(seq), "-ref", "dtfind.ref"};
      // Each run adds a fresh listener, which removes itself in processFinished, so repeated runs
      // do not stack listeners.
      this.proxy.addDtrekListener(new ProxyListener());
      helper.getImageCanvas().getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // exec runs off the Swing event thread, so the viewer stays responsive while dtfind works.
      new Thread("FindSpotsImageTool run dtfind") {
         public void run() {
            try {
               proxy.exec(args);
               // The temporary header is deleted only when exec returns without an IOException.
               headerFile.delete();
            } catch (IOException e) {
               // The error dialog is posted to the Swing event thread instead of being shown from
               // this worker thread.
               SwingUtilities.invokeLater(
                  new Runnable() {
                     public void run() {
                        JOptionPane.showMessageDialog(
                           helper.getImageCanvas().getComponent(),
                           "Failed to run find spots on the image: " +
                           e.getMessage()
                        );
                     }
                  }
               );
            }
         }
      }.start();
   }

   public ToolType getType() {
      return ToolType.MODELESS;
   }

   /**
    * Returns the first ReflnDisplay among the helper's tools, or null when there is none. In that
    * case a successful run's reflections are not shown.
    */
   private ReflnDisplay getReflnDisplay() {
      ImageTool[] tools = helper.getTools();
      for (int index=0; index < tools.length; ++index) {
         if (tools[index] instanceof ReflnDisplay) {
            return (ReflnDisplay)tools[index];
         }
      }
      return null;
   }

   private void log(final InputStream is) {
      // The buffer is cleared so a failure dialog shows only the current run's output.
      this.log.delete(0, this.log.length());
      this.logThread = new Thread("FindSpotsImageTool log") {
         public void run() {
            try {
               int read;
               // Each byte is appended as one char until read returns -1 at end of stream.
               while ((read=is.read()) != -1) {
                  FindSpotsImageTool.this.log.append((char)read);
               }
            } catch (IOException ioe) {
            } finally {
               // Closes the stream whether reading ended normally or with an IOException.
               try {
                  is.close();
               } catch (IOException ignore) {
               }
            }
         }
      };
      this.logThread.start();
   }

   private class ProxyListener implements DtrekListener {
      public void processStarted(DtrekEvent event) {
         // Starts capturing from the stream returned by the event factory's createTeeStream.
         log(event.getInputStreamFactory().createTeeStream());
      }

      public void processFinished(DtrekEvent event) {
         // A zero exit value loads the reflection file; any other value shows the captured output
         // instead.
         if (event.getExitValue() == 0) {
            final File file = new File(event.getWorkingDirectory(), "dtfind.ref");
            try {
               ReflnDisplay display = getReflnDisplay();
               if (display != null) {
                  display.loadReflnlist(file.getAbsolutePath());
               }
            } catch (Exception e) {
               JOptionPane.showMessageDialog(
                  helper.getImageCanvas().getComponent(),
                  "Failed to load reflection list: " + e.getMessage()
               );
            }
         } else {
            // The volatile field is copied once, so the null check and the join act on the same
            // thread.
            Thread reader = FindSpotsImageTool.this.logThread;
            if (reader != null) {
               try {
                  // Waits for the reader to reach end of stream, so the dialog shows the complete
                  // output.
                  reader.join();
               } catch (InterruptedException ie) {
                  // Restores the interrupt flag that join cleared, then shows whatever output has
                  // been captured.
                  Thread.currentThread().interrupt();
               }
            }
            ByteArrayInputStream stream =
               new ByteArrayInputStream(FindSpotsImageTool.this.log.toString().getBytes());
            JTextStreamPanel panel =
               new JTextStreamPanel(stream, "Monospaced");
            panel.setPreferredSize(new Dimension(500, 300));
            JLabel label = new JLabel("Find spots failed:");
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            p.add(label);
            Box box = Box.createVerticalBox();
            box.add(p);
            box.add(panel);
            JOptionPane.showMessageDialog(helper.getImageCanvas().getComponent(), box);
         }
         // Runs in both branches, so the listener is always detached and the cursor reset once
         // processing finishes.
         proxy.removeDtrekListener(this);
         helper.getImageCanvas().getComponent().setCursor(Cursor.getDefaultCursor());
      }
   }
}
