/*
 * Swing panel for the mask tool: two exclusive toggle buttons choose between drawing circles and
 * quadrilaterals, a list shows the drawn layers and lets the user delete them, and a text field
 * holds the mask file name. The buttons call changed, which puts exactly one of the two mask
 * actors on the canvas's popup layer and gives it the mouse, and swaps the matching hint and help
 * button into messagePanel. The owning tool must call modeGranted to install the selected mask and
 * modeLost to take both away. A listener on the shared Layers model keeps the apply button enabled
 * only while layers exist.
 */
package rentarel.ssi.image.tools.mask;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.ImageCanvas;

/**
 * Part of the Mask panel that actually gets shown in the info panel.
 */
class JMaskInfo extends JPanel {
  private final MaskCircle circle;
  private final MaskQuad quad;
  /**
   * Mask (circle or quad) whose actor and mouse mode are currently installed, or null after
   * modeLost; changed compares against it so reselecting the active mask does nothing.
   */
  private Object curMask;

  private final JToggleButton circleButton;
  private final Layers layers;
  private final JList list;
  private final JButton apply, delete;
  private final JButton circleHelp = new JButton("?"), quadHelp = new JButton("?");
  private final JPanel messagePanel;
  private final ImageCanvas imageCanvas;

  private final JTextField saveFileField;

  public JMaskInfo(final MaskCircle circle, final MaskQuad quad,
      final Layers layers, final ImageCanvas imageCanvas,
      final File file) {
    this.circle = circle;
    this.quad = quad;
    this.layers = layers;
    // The list uses the Layers model directly, so its selected indices are indexes into layers and
    // can be passed straight to layers.remove.
    list = new JList(layers);
    this.imageCanvas = imageCanvas;
    // The initial text is the given file's path, which may be relative; Mask resolves it against
    // its default directory when saving.
    saveFileField = new JTextField(file.toString());

    // Any add, remove or change in layers recomputes whether apply is enabled; an empty list
    // disables it.
    layers.addListDataListener(new ListDataListener() {
      public void contentsChanged(ListDataEvent e) {
        updateEnabled();
      }

      public void intervalAdded(ListDataEvent e) {
        updateEnabled();
      }

      public void intervalRemoved(ListDataEvent e) {
        updateEnabled();
      }
    });
    list.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
          int[] indices = list.getSelectedIndices();
          // Removing from the highest selected index down keeps the lower indices valid: with {1,
          // 3} selected, removing 3 first leaves index 1 on the same layer, while removing 1 first
          // would shift the old index 3 to 2.
          for (int i = indices.length-1; i >= 0; i--) {
            layers.remove(indices[i]);
          }
        }
      }
    });

    delete = new JButton("Delete");
    // Starts disabled because nothing is selected yet; the selection listener below enables it
    // once at least one row is selected.
    delete.setEnabled(false);
    delete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int[] indices = list.getSelectedIndices();
        for (int i = indices.length-1; i >= 0; i--) {
          layers.remove(indices[i]);
        }
      }
    });
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        delete.setEnabled(list.getSelectedIndices().length > 0);
      }
      });
    
    this.circleButton = new JToggleButton("Circle");
    JToggleButton quadButton = new JToggleButton("Quadrilateral");
    circleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changed(true);
      }
    });
    quadButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changed(false);
      }
    });
    messagePanel = new JPanel();
    circleHelp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(JMaskInfo.this),
            "<html>Click and drag on the image from the center of <br>"
            + "the circle to the edge.</html>");
      }
    });
    quadHelp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(JMaskInfo.this),
            "<html>Click four times on the image to place each point <br>"
            + "of the quadrilateral.  If the cursor is within 15 pixels <br>"
            + "of the image edge then the quadrilateral point will <br>"
            + "snap to the edge.  Hold the control key down to override this <br>"
            + "behavior.</html>");
      }
    });

    // The group makes the two toggles exclusive, so circleButton.isSelected alone tells update
    // which mask to install.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(circleButton);
    buttonGroup.add(quadButton);
    JPanel buttons = new JPanel(new GridLayout(1,0));
    buttons.add(circleButton);
    buttons.add(quadButton);
    
    apply = new JButton("Apply and save...");

    JPanel fileNamePanel = new JPanel();
    fileNamePanel.setLayout(new TableLayout(new double[][] {{0,TableLayout.PREFERRED,5,TableLayout.FILL,0},
        {0,TableLayout.PREFERRED,0}}));
    fileNamePanel.add(new JLabel("Mask file name:"), "1 1 l c");
    fileNamePanel.add(saveFileField, "3 1 f c");
    
    this.setLayout(new TableLayout(new double[][] {{5, TableLayout.FILL, 5},
        {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
        TableLayout.PREFERRED, 5}}));
    add(buttons, "1 1 f f");
    add(messagePanel, "1 3 c c");
    add(new JScrollPane(list), "1 5 f c");
    add(delete, "1 7 r c");
    add(fileNamePanel, "1 9 f c");
    // setSelected fires no ActionEvent, so this only sets the default choice; the circle actor is
    // installed later, when modeGranted calls update.
    circleButton.setSelected(true);
  }

  /**
   * Returns the text as typed, so a relative name stays relative here.
   */
  public File getSaveFile() {
    return new File(saveFileField.getText());
  }
  private void updateEnabled() {
    apply.setEnabled(layers.getSize() > 0);
  }
  public void addApplyListener(ActionListener listener) {
    apply.addActionListener(listener);
  }

  /**
   * Reinstalls whichever mask the toggle buttons select. Because modeLost cleared curMask, changed
   * always does the full install here.
   */
  void modeGranted() {
    update();
  }
  /**
   * Removes both actors and both mouse modes whatever was active, then clears curMask so the next
   * changed call sees a mismatch and installs again.
   */
  void modeLost() {
    imageCanvas.removeActor(quad, ActorLayer.POPUP);
    imageCanvas.removeActor(circle, ActorLayer.POPUP);
    quad.modeLost();
    circle.modeLost();
    curMask = null;
  }
  private void update() {
    changed(circleButton.isSelected());
  }

  /**
   * Acts only when the requested mask differs from curMask. The other mask's actor and listeners
   * are removed before the new one is added, so at most one mask reacts to mouse input.
   * messagePanel is rebuilt after it is shown, so revalidate and repaint are needed to lay out and
   * draw the new label and help button.
   */
  private void changed(boolean isCircle) {
    if (isCircle && (curMask != circle)) {
      imageCanvas.removeActor(quad, ActorLayer.POPUP);
      quad.modeLost();
      imageCanvas.addActor(circle, ActorLayer.POPUP);
      circle.modeGranted();
      curMask = circle;
      messagePanel.removeAll();
      messagePanel.add(new JLabel("Click and drag on the image"));
      messagePanel.add(circleHelp);
      messagePanel.revalidate();
      messagePanel.repaint();
    } else if (!isCircle && (curMask != quad)) {
      imageCanvas.removeActor(circle, ActorLayer.POPUP);
      circle.modeLost();
      imageCanvas.addActor(quad, ActorLayer.POPUP);
      quad.modeGranted();
      curMask = quad;
      messagePanel.removeAll();
      messagePanel.add(new JLabel("Click on the image to place points"));
      messagePanel.add(quadHelp);
      messagePanel.revalidate();
      messagePanel.repaint();
    }
  }
}
