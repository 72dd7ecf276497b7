/*
 * Shows images in a Swing view built from an ImageHelper, with an "Update" check box and an "every
 * N images" field added to the helper's toolbar. Each displayLater overload reads the doUpdates
 * flag under updateLock and, only when it is set, passes the file on to an ImageDisplayQueue that
 * was built around the same helper. Edits to the frequency field are saved in Preferences under
 * "updateFrequency" and passed to the queue. The next constructor run reads that saved value back.
 * Each change event from the helper retitles the view as the image's file name, " - ", then the
 * default title. The main method is a demo that feeds a list of files to the view from a Swing
 * timer.
 */
package rentarel.ssi.image;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.MemoryMonitor;
import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;

/**
 * Displays images or shows a "loading image..." string, and can optionally start a thread to
 * update the image every once in a while.
 */
public class JUpdatingImages extends JView {

  /**
   * Holds "updateFrequency" so the chosen frequency carries over to the next instance built on the
   * same node.
   */
  private final Preferences prefs;
  /**
   * Receives every display request that passes the doUpdates check, and is told the frequency at
   * startup and on each valid edit.
   */
  private final ImageDisplayQueue queue;
  protected final ImageHelper helper;
  /**
   * Starts selected, matching the initial true value of doUpdates.
   */
  private final JCheckBox update;
  private final JLabel freqLabel1 = new JLabel("every");
  private final JLabel freqLabel2 = new JLabel("images");
  private final JIntegerField freqField;
  /**
   * Holds the two labels and the frequency field so setFrequencyVisible can hide or show them
   * together.
   */
  private final JPanel freqPanel;
  private final String defaultTitle;

  /** object used to lock access to doUpdates */
  private final Object updateLock = new Object();
  /** instance variable modified only in synchronized blocks */
  private boolean doUpdates = true;

  public static void main(String[] args) {
    // Frequency 1 is only the fallback when no value is saved yet under this package's user
    // preference node.
    final JUpdatingImages panel =
        new JUpdatingImages(
            1, Preferences.userNodeForPackage(JUpdatingImages.class), "Test");
    // The constructor hides the frequency controls, so the demo turns them back on.
    panel.setFrequencyVisible(true);
    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().setLayout(new BorderLayout());
    frame.getContentPane().add(panel);
    // The toolbar is added as a separate component at the top of the frame, with the image view in
    // the center.
    frame.getContentPane().add(panel.getToolBar().createToolBar(), BorderLayout.NORTH);
    frame.pack();
    frame.setSize(900, 700);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    final LinkedList<File> list = new LinkedList<>();
    final File reflnFile = new File("C:/Data/RAXISIV++/Tryp5asb/dtfind.ref");
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0001.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0002.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0003.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0004.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0005.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0006.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0007.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0008.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0009.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0010.osc"));

    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0001.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0002.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0003.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0004.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0005.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0006.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0007.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0008.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0009.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0010.osc"));

    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0001.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0002.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0003.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0004.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0005.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0006.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0007.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0008.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0009.osc"));
    list.add(new File("C:/Data/RAXISIV++/Tryp5asb/tryp5asb0010.osc"));

    // Every 2000 ms the timer takes the head of the list and shows it with the same reflection
    // file. After the 30 entries run out, each tick does nothing, but the timer keeps running. The
    // timer fires on the Swing event thread.
    new Timer(
            2000,
            new ActionListener() {
              public void actionPerformed(ActionEvent event) {
                if (!list.isEmpty()) {
                  panel.displayLater(list.remove(), reflnFile);
                }
              }
            })
        .start();

    MemoryMonitor.start();
  }

  public JUpdatingImages(
      int defaultFrequency, final Preferences preferences, String defaultTitle) {
    // Uses a queue capacity of 1.
    this(defaultFrequency, preferences, defaultTitle, 1);
  }

  /**
   * Creates a new display.
   *
   * @param defaultFrequency the frequency value used when none is saved in the preferences
   * @param prefs the preferences in which to save update settings
   * @param defaultTitle the default title of the window, which will have the filename of the
   *     loaded image prepended
   * @param queueCapacity the image queue capacity
   */
  public JUpdatingImages(
      int defaultFrequency, final Preferences prefs, String defaultTitle, int queueCapacity) {
    super(defaultTitle);
    this.defaultTitle = defaultTitle;
    this.prefs = prefs;
    // The icon is loaded from the classpath, so this resource must be on the classpath.
    URL iconURL = JUpdatingImages.class.getResource("/rentarel/ssi/image/images/Image.gif");
    setIcon(new ImageIcon(iconURL));

    // The saved value wins, and defaultFrequency is used only when the key is absent. The same
    // value seeds both the field and the queue.
    int frequency = prefs.getInt("updateFrequency", defaultFrequency);

    update = new JCheckBox("Update");
    update.setSelected(true);
    update.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Enables or disables the frequency controls to match the box, then copies the state
            // into doUpdates under the lock that displayLater reads it with.
            boolean isSelected = update.isSelected();
            freqLabel1.setEnabled(isSelected);
            freqLabel2.setEnabled(isSelected);
            freqField.setEnabled(isSelected);
            synchronized (updateLock) {
              doUpdates = update.isSelected();
            }
          }
        });
    freqField = new JIntegerField();
    // The text is set before the document listener is added. This way the initial value does not
    // call changed(), which would touch the queue before it is created at the end of the
    // constructor.
    freqField.setText(String.valueOf(frequency));
    // Fixes the field to 30 pixels wide at its natural height, so the toolbar cannot stretch it.
    Dimension d = new Dimension(30, freqField.getPreferredSize().height);
    freqField.setPreferredSize(d);
    freqField.setMaximumSize(d);
    freqField.getDocument().addDocumentListener(new DocumentListener() {

      public void changedUpdate(DocumentEvent e) {
        changed();
      }

      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      // Runs on every insert, remove or attribute change, so each keystroke that leaves a parsable
      // number is saved and applied at once. For example, typing "12" applies 1 and then 12.
      private void changed() {
        try {
          int freq = freqField.intValue();
          prefs.putInt("updateFrequency", freq);
          queue.setFrequency(freq);
        } catch (NumberFormatException ex) {
          // ignore
        }
      }

    });

    JPanel p = new JPanel();
    // TableLayout sizes are listed as columns then rows. A fill column pushes the check box to the
    // right edge, and zero-height rows sit around a filling middle row. "1 1 c c" puts the box in
    // column 1, row 1, centered both ways.
    double[][] layout = new double[][] {{TableLayout.FILL, TableLayout.PREFERRED}, {0, TableLayout.FILL, 0}};
    TableLayout tl = new TableLayout(layout);
    p.setLayout(tl);
    p.add(update, "1 1 c c");

    freqPanel = new JPanel();
    freqPanel.setLayout(
        new TableLayout(
            new double[][] {
              {0, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 0},
              {0, TableLayout.FILL, 0}
            }));
    freqPanel.add(freqLabel1, "1 1 c c");
    freqPanel.add(freqField, "3 1 c c");
    freqPanel.add(freqLabel2, "5 1 c c");
    int prefWidth = freqPanel.getPreferredSize().width;
    // Caps the width at the preferred width so the controls don't spread across a wide toolbar.
    // Height is allowed up to 500.
    freqPanel.setMaximumSize(new Dimension(prefWidth, 500));

    helper = new ImageHelper();
    helper.addChangeListener(
        new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            // A file "a.img" under default title "Viewer" gives the title "a.img - Viewer". Only
            // the name is used, not the directory.
            setTitle(
                new File(helper.getFilename()).getName() + " - " + JUpdatingImages.this.defaultTitle);
          }
        });

    DefaultToolBarOrganizer main = new DefaultToolBarOrganizer();
    main.add(p);
    main.add(freqPanel);
    // The update controls are appended to the helper's own toolbar organizer, so they appear next
    // to the image tools.
    CompositeToolBarOrganizer tb = helper.getToolBar();
    tb.add(main);

    add(helper.createCompleteView());
    putClientProperty("flexibleToolBar", tb);

    // The frequency controls are hidden until a caller asks for them.
    setFrequencyVisible(false);

    // Created last, once the helper exists. The thread name is the default title plus a suffix.
    queue =
        new ImageDisplayQueue(
            defaultTitle + " - image display thread", helper, queueCapacity);
    queue.setFrequency(frequency);
  }

  /**
   * Controls whether the "update every X images" can be seen.
   *
   * @param vis whether to show or hide the frequency controls
   */
  public final void setFrequencyVisible(boolean vis) {
    freqPanel.setVisible(vis);
  }

  /**
   * Displays a "Loading image..." message now, followed by the image later.
   *
   * @param file File to display.
   */
  public void displayLater(File file) {
    // The flag is copied under the lock and the queue is called outside it, so the queue call
    // never holds updateLock. When updates are off, the request is dropped, not deferred.
    boolean dupdates;
    synchronized (updateLock) {
      dupdates = doUpdates;
    }
    if (dupdates) {
      queue.displayLater(file);
    }
  }

  /**
   * Displays a "Loading image..." message now, followed by the image later.
   *
   * @param file File to display.
   * @param reflnFile Reflection file, or null.
   */
  public void displayLater(File file, File reflnFile) {
    boolean dupdates;
    synchronized (updateLock) {
      dupdates = doUpdates;
    }
    if (dupdates) {
      queue.displayLater(file, reflnFile);
    }
  }

  /**
   * Displays a "Loading image..." message now, followed by the image later.
   *
   * @param file File to display.
   * @param reflnFile Reflection file, or null.
   * @param hints Display hints.
   */
  public void displayLater(File file, File reflnFile, ImageDisplayQueue.Hints hints) {
    boolean dupdates;
    synchronized (updateLock) {
      dupdates = doUpdates;
    }
    if (dupdates) {
      queue.displayLater(file, reflnFile, hints);
    }
  }
}
