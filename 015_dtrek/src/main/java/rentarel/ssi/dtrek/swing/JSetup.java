/*
 * Builds the setup form and a modal dialog around it. The user edits the image and working
 * directories and may pick an image from which a dtprocess.head file is written into the working
 * directory. show hands the panel copies of the caller's directories, so Cancel leaves them
 * untouched, while OK writes the header first and then copies the chosen directories back. One
 * WarningSupport gathers the errors of both directory fields and of the image list. The list is
 * rebuilt whenever the image directory changes.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.jdtrektools.DtHeader;

/**
* A panel to aid data collection setup.  It provides the ability to create a 
* dtprocess.head file from one of the existing data frames.
*/
public class JSetup extends JPanel {

  private final MutableDirectory imageDir, workingDir;
  private final JWorkingDir jimageDir;
  private final JDtWorkingDir jworkingDir;
  private final JCheckBox createDtProcess;
  private final JList images;
  private final WarningSupport ws;

  /**
  * Uses the form found in this class as the main GUI for a dialog.
  */
  public static final void show (JFrame owner, final MutableDirectory imageDir, final MutableDirectory workingDir) {
    final JDialog dlg = new JDialog(owner, "Setup", true);
    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // The panel edits copies, so the caller's directories change only when OK is pressed.
    final JSetup setup = new JSetup(new MutableDirectory(imageDir.get()), new MutableDirectory(workingDir.get()));
    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        // The header is written before the directories are copied back, using the panel's own
        // working directory. A write error is shown in a message box, but the dialog still closes.
        setup.createDtProcess();
        imageDir.set(setup.getImageDir());
        workingDir.set(setup.getWorkingDir());
        dlg.dispose();
      }
    });
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        dlg.dispose();
      }
    });
    JPanel buttons = new JPanel(new GridLayout(1, 0, 4, 0));
    buttons.add(ok);
    buttons.add(cancel);
    JPanel bnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    bnPanel.add(buttons);

    // OK joins the same warning support that collects the directory and image errors, which also
    // feeds the heading panel below.
    setup.ws.addComponent(ok);
    JHeadingPanel hp = new JHeadingPanel("Enter Setup Information", setup.ws);
    dlg.getContentPane().add(new JSsiPanel(hp, setup, bnPanel));
    dlg.getRootPane().setDefaultButton(ok);
    dlg.pack();
    dlg.setLocationRelativeTo(owner);
    dlg.setResizable(false);
    dlg.setVisible(true);
  }

  /**
  * Constructs a new setup panel.
  */
  public JSetup (MutableDirectory imageDir, MutableDirectory workingDir) {
    this.imageDir = imageDir;
    this.workingDir = workingDir;
    jimageDir = new JDtImageDir(imageDir, null);
    jworkingDir = new JDtWorkingDir(workingDir, imageDir, null);
    // The directory fields keep their normal labels; their errors still reach the composite
    // warning support added next.
    jimageDir.setShowError(false);
    jworkingDir.setShowError(false);
    ws = new WarningSupport();
    ws.addComposite(jimageDir.getWarningSupport());
    ws.addComposite(jworkingDir.getWarningSupport());
    // Whenever the image directory model takes a new value, the image list is reloaded from it.
    imageDir.addChangeListener(new ChangeListener() {
      public void stateChanged (ChangeEvent e) {
        imageDirChanged();
      }
    });
    images = new JList(new ImageListModel(imageDir.get()));
    images.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    images.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged (ListSelectionEvent e) {
        // Events fired while a selection is still adjusting are skipped, so imageChanged runs once
        // per finished selection.
        if (!e.getValueIsAdjusting()) {
          imageChanged();
        }
      }
    });
    createDtProcess = new JCheckBox("Create dtprocess.head");
    createDtProcess.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        createChanged();
      }
    });
    // Setting the check box in code fires no action event, so createChanged does not run here; the
    // list starts enabled anyway.
    createDtProcess.setSelected(true);
    // Selecting index 0 reaches imageChanged through the selection listener. An empty list fires
    // no selection event, so the "no images" error has to be posted by a direct call.
    if (images.getModel().getSize() > 0) {
      images.setSelectedIndex(0);
    }
    else {
      imageChanged();
    }

    Box header = Box.createHorizontalBox();
    header.add(createDtProcess);
    header.add(Box.createHorizontalGlue());
    JPanel p = new JPanel(new GridLayout(1, 1, 0, 0));
    p.add(new JScrollPane(images));
    // The 30-pixel left inset sets the list in under the check box it depends on.
    p.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createEmptyBorder(0, 30, 0, 0),
      BorderFactory.createTitledBorder("Image from which to create dtprocess.head")
    ));
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(jimageDir);
    add(jworkingDir);
    add(header);
    add(p);
    add(Box.createVerticalGlue());
  }

  /**
  * Creates dtprocess.head if the check-box is selected.
  */
  private void createDtProcess () {
    // Nothing is written when the check box is off, so OK then only copies the directories back.
    if (createDtProcess.isSelected()) {
      String imageName = (String)images.getSelectedValue();
      File image = new File(imageDir.get(), imageName);
      DtHeader h = ImageToHeader.createHeader(imageDir, image, this);

      File dtp = new File(workingDir.get(), "dtprocess.head");
      try {
        h.write(dtp);
      }
      catch (IOException ioe) {
        JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(this), "Error writing header file: "+ioe, "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private void imageChanged () {
    boolean create = createDtProcess.isSelected();
    // The previous image error is cleared first, so at most one image message is recorded. When
    // the check box is off, none is.
    ws.remove(images);
    if (create) {
      if (images.getModel().getSize() == 0) {
        // Checked before the selection, so an empty directory reports missing images rather than a
        // missing selection.
        ws.putError(images, "There are no images in "+imageDir.get());
      }
      else if (images.getSelectedIndex() == -1) {
        ws.putError(images, "No image is selected");
      }
    }
  }

  protected void createChanged() {
    boolean create = createDtProcess.isSelected();
    // The list is greyed out while no header will be created, and its error is rechecked.
    images.setEnabled(create);
    imageChanged();
  }

  public void setup () {}

  public File getImageDir() {
    return imageDir.get();
  }

  public File getWorkingDir() {
    return workingDir.get();
  }

  private void imageDirChanged () {
    // A fresh model is read from the new directory. The first image is selected when there is one,
    // so OK has a default image.
    images.setModel(new ImageListModel(imageDir.get()));
    if (images.getModel().getSize() > 0) {
      images.setSelectedIndex(0);
    }
  }
}
