/*
 * Modal image tool that builds a mask. It holds the Layers list shared by the circle and
 * quadrilateral drawers and the JMaskInfo panel, and a DefaultLayersListener keeps each layer
 * shown as a popup actor on the canvas as layers are added or removed. Gaining the mode shows the
 * panel and the existing layers. Losing it hides them and shows a restore button. applyAndSave
 * sets the intensity of every masked pixel to 0 through each layer, empties the list, refreshes
 * the display and writes the image to the file named in the panel.
 */
package rentarel.ssi.image.tools.mask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;

import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.ImageCanvas;
import rentarel.ssi.image.ImageUtilities;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.jdtrektools.DtFormatException;

public class Mask extends AbstractImageTool {
  private JMaskInfo info;
  private MaskCircle circle;
  private MaskQuad quad;
  /**
   * One shared list: the info panel's list, the circle and quad drawers and this tool all read and
   * change the same object.
   */
  private final Layers layers = new Layers();
  private final File defaultDir;
  private final File defaultFile;

  private final JButton restore;
  private final JPanel restorePanel;

  public Mask(File defaultDir, File defaultFile) {
    // Registered as a LayersListener, so actors leave the canvas in intervalRemoving, while
    // removed layers can still be looked up by index.
    layers.addLayersListener(new DefaultLayersListener());
    this.defaultDir = defaultDir;
    this.defaultFile = defaultFile;
    
    // Shown in the info panel only while the mask mode is lost; pressing it asks the helper to
    // grant this tool's mode again.
    restore = new JButton("Restore mask mode",
        new ImageIcon(getClass().getResource("/rentarel/ssi/image/images/Mask16.gif")));
    restore.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        helper.requestMode(Mask.this, false);
      }
    });
    restorePanel = new JPanel();
    restorePanel.add(restore);
  }

  /**
   * Builds the drawers and the panel; it must run before modeGranted, which uses info, circle and
   * quad.
   */
  public void load(ImageToolHelper helper) {
    super.load(helper);    
    JComponent imageCanvas = helper.getImageCanvas().getComponent();
    Navigation navigation = helper.getNavigation();
    circle = new MaskCircle(imageCanvas, navigation, layers);
    quad = new MaskQuad(imageCanvas, navigation, layers);
    info = new JMaskInfo(circle, quad, layers, helper.getImageCanvas(), defaultFile);
    info.setBorder(BorderFactory.createTitledBorder("Mask tool"));
  }


  public void unload(ImageToolHelper helper) {
    super.unload(helper);
    // Losing the mode on unload takes the panel and layer actors off the canvas.
    modeLost(false);
  }

  public Action getAction() {
    AbstractAction action = new AbstractAction("Make a mask file") {
      public void actionPerformed(ActionEvent e) {
        helper.requestMode(Mask.this, false);
      }
    };

    action.putValue(Action.SHORT_DESCRIPTION, "Make a mask file");
    action.putValue(Action.LONG_DESCRIPTION, "Make a mask file");
    URL ur;
    ur = getClass().getResource("/rentarel/ssi/image/images/Mask16.gif");
    action.putValue(Action.SMALL_ICON, new ImageIcon(ur));

    return action;
  }

  public void modeGranted(boolean becauseOfAdd) {
    // The mode is expected to be granted only on request, never because the tool was added.
    assert !becauseOfAdd;
    helper.removeFromInfoPanel(restorePanel);
    helper.addToInfoPanel(info);
    info.modeGranted();
    ImageCanvas imageCanvas = helper.getImageCanvas();
    // modeLost took every layer actor off the canvas, so each existing layer is added back here.
    for (int i = 0; i < layers.getSize(); i++) {
      imageCanvas.addActor(layers.getLayerAt(i), ActorLayer.POPUP);
    }
    imageCanvas.getComponent().repaint();
  }
  public void modeLost(boolean becauseOfRemove) {
    // info is null until load has run; in that case only the restore panel is shown.
    if (info != null) {
      helper.removeFromInfoPanel(info);
      info.modeLost();
      ImageCanvas imageCanvas = helper.getImageCanvas();
      for (int i = 0; i < layers.getSize(); i++) {
        imageCanvas.removeActor(layers.getLayerAt(i), ActorLayer.POPUP);
      }
      imageCanvas.getComponent().repaint();
    }
    helper.addToInfoPanel(restorePanel);
  }
  public ToolType getType() {
    return ToolType.MODAL;
  }

  /**
   * Order matters: every layer zeroes its pixels first, then clear fires intervalRemoving so their
   * actors leave the canvas, then the display is refreshed and the file written. The list is
   * already empty when writing starts, so a write failure leaves the mask applied and the layers
   * gone.
   */
  public void applyAndSave() throws IOException, DtFormatException {
    //Apply the layer(s) to the displayed image
    IntensityCalculator ic = getIntensityCalculator();
    for (int i = 0; i < layers.getSize(); i++) {
      MaskLayer layer = layers.getLayerAt(i);
      layer.apply(ic);
    }
    layers.clear();
    helper.updateDisplay();

    //Write out the result
    File file = getSaveFileAbsolute();
    ImageUtilities.writeRentarelImage(helper.getIIOImage(), file);
  }

  /**
   * @return the file name of the mask to save taken from the text field in the
   * info panel.  If the filename is relative it is combined with the default
   * directory.
   */
  public File getSaveFileAbsolute() {
    File ret = info.getSaveFile();
    // A relative name is joined to defaultDir, e.g. "scanMask.img" with defaultDir /data gives
    // /data/scanMask.img; an absolute name is used as is.
    if (!ret.isAbsolute()) ret = new File(defaultDir, ret.toString());
    return ret;
  }
  public File getSaveFile() {
    return info.getSaveFile();
  }

  private File choose() {
    File fi = new File(helper.getFilename());
    File dir = fi.getParentFile();
    ScanTemplate scanTemplate = ScanTemplate.createFromFilename(fi.toString());
    File defaultFile = new File(scanTemplate.getBase()+"Mask"+scanTemplate.getExtension());
    JFileChooser jfc = new JFileChooser();
    jfc.setCurrentDirectory(dir);
    jfc.setSelectedFile(defaultFile);
    int val = jfc.showSaveDialog(SwingUtilities.getRoot(helper.getImageCanvas().getComponent()));
    if (val == JFileChooser.APPROVE_OPTION) {
      return jfc.getSelectedFile();
    } else {
      return null;
    }
  }
  
  private class DefaultLayersListener implements LayersListener {
    public void contentsChanged(ListDataEvent e) {
      // Layers fires only added, removing and removed events, so a contents change is never
      // expected.
      assert false;
    }

    public void intervalAdded(ListDataEvent e) {
      ImageCanvas imageCanvas = helper.getImageCanvas();
      // The event range is inclusive; Layers.add fires a single index, the new last one.
      for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
        imageCanvas.addActor(layers.getLayerAt(i), ActorLayer.POPUP);
      }
      imageCanvas.getComponent().repaint();
    }
    public void intervalRemoving(ListDataEvent e) {
      ImageCanvas imageCanvas = helper.getImageCanvas();
      // This runs before the entries leave the list, so getLayerAt still returns each layer being
      // removed; clear sends the whole range 0..size-1 at once.
      for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
        imageCanvas.removeActor(layers.getLayerAt(i), ActorLayer.POPUP);
      }
      imageCanvas.getComponent().repaint();
    }
    public void intervalRemoved(ListDataEvent e) {
    }
  }
}
