/*
 * Writes the current image to a file the user picks, as PNG or JPEG. The action from getAction
 * calls saveAs, which shows a save dialog, and the filter active when the user approves decides
 * the format. On the JPEG path promptJPEGQuality asks for a quality first, and a null answer
 * cancels the save. The file name is then passed through the format's ensureExtension, and the
 * rendered image is written with ImageUtilities.saveAs; write failures are shown in an error
 * dialog.
 */
package rentarel.ssi.image.tools;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.image.ImageUtilities;
import rentarel.ssi.image.ImageViewerModule;

/**
 * A tool for saving the image under a different filename.
 */
public class SaveAs extends AbstractImageTool {

    public Action getAction() {
        Action action = new AbstractAction("Local contrast") {
            public void actionPerformed(ActionEvent ae) {
                saveAs();
            }
        };
        action.putValue(Action.NAME, "Save as");
        action.putValue(Action.SHORT_DESCRIPTION, "Save as");
        action.putValue(Action.LONG_DESCRIPTION, "Save as");
        // The char 'S' widens to the int 83, which is the key code for the S key.
        action.putValue(Action.MNEMONIC_KEY, new Integer('S'));
        URL url = getClass().getResource("/images/FileSaveAs16.gif");
        action.putValue(Action.SMALL_ICON, new ImageIcon(url));
        return action;
    }

    /**
     * Saves the image to the file which the user specifies.
     */
    private void saveAs() {
        // first show the file selection dialog
        final JFileChooser chooser = new JFileChooser();


        FileFilter png = new FileFilter();
        png.addExtension("png");
        png.setDescription("png images");

        // png is kept in a local so that the identity check after the dialog can tell which filter
        // was active.
        chooser.addChoosableFileFilter(png);

        // JPEG is the initially selected filter
        FileFilter jpeg = new FileFilter();
        jpeg.addExtension("jpg");
        jpeg.addExtension("jpeg");
        jpeg.setDescription("jpeg images");
        chooser.setFileFilter(jpeg);

        // The chooser starts in the directory shared through ImageViewerModule. After approval the
        // directory is written back, so the next save opens where this one ended, even if the
        // quality prompt is then cancelled.
        chooser.setCurrentDirectory(ImageViewerModule.getDefaultDirectory());

        int status = chooser.showSaveDialog(helper.getImageCanvas().getComponent());
        if (status == JFileChooser.APPROVE_OPTION) {
            ImageViewerModule.setDefaultDirectory(chooser.getCurrentDirectory());
            File file = chooser.getSelectedFile();

            Object fileFilter = chooser.getFileFilter();
            ImageUtilities.ImageFormat format = ImageUtilities.JPG;
            JPEGImageWriteParam param = null;

            // Any filter other than png, including the chooser's accept-all filter, takes the JPEG
            // path.
            if (fileFilter == png) {
                format = ImageUtilities.PNG;
            } else {
                // JPEG; need to prompt for compression quality
                BigDecimal quality = promptJPEGQuality();
                if (quality == null) {
                    return;
                }

                JPEGImageWriteParam writeParam = new JPEGImageWriteParam(Locale.getDefault());
                // Explicit mode must be set before setCompressionQuality, which otherwise throws
                // IllegalStateException; the High choice, for example, passes 0.75f.
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                writeParam.setCompressionQuality(quality.floatValue()); // 0 the poorer, 1 the best
                param = writeParam;
            }

            // file is replaced by the format's result, so both the save and any error message use
            // that name.
            file = format.ensureExtension(file);

            RenderedImage image = helper.getIIOImage().getRenderedImage();
            try {
                // param stays null for PNG.
                ImageUtilities.saveAs(image, file, format, param);
            } catch (IOException e) {
                // Only IOException is caught and reported here; other exceptions propagate out of
                // the action.
                JOptionPane.showMessageDialog(helper.getImageCanvas().getComponent(),
                                              "Unable to save to " + file + ": " + e.getMessage(),
                                              "Save as", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Prompts the user to specify the JPEG quality.
     * @return the JPEG quality, or null if task canceled
     */
    private BigDecimal promptJPEGQuality() {
        // "very high" = 1.00
        // "high" = 0.75
        // "medium" = 0.50
        // "low" = 0.25

        JPanel radioGroup = new JPanel(new GridLayout(4, 1));
        final JRadioButton veryHigh = new JRadioButton("Very high");
        final JRadioButton high = new JRadioButton("High");
        final JRadioButton medium = new JRadioButton("Medium");
        final JRadioButton low = new JRadioButton("Low");
        // The ButtonGroup makes the four buttons mutually exclusive. High starts selected and the
        // group keeps exactly one chosen, so pressing OK never leaves quality null.
        ButtonGroup group = new ButtonGroup();
        group.add(veryHigh);
        group.add(high);
        group.add(medium);
        group.add(low);
        high.setSelected(true);

        radioGroup.add(veryHigh);
        radioGroup.add(high);
        radioGroup.add(medium);
        radioGroup.add(low);

        JPanel dialogPanel = new JPanel(new BorderLayout());
        dialogPanel.add(new JLabel("Image quality:"), BorderLayout.NORTH);
        dialogPanel.add(radioGroup);

        // Cancel, or closing the dialog, gives a status other than OK_OPTION, so null is returned
        // and saveAs abandons the save.
        int status =
            JOptionPane.showConfirmDialog(helper.getImageCanvas().getComponent(), dialogPanel,
                                          "JPEG Quality",
                                          JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        BigDecimal quality = null;
        if (status == JOptionPane.OK_OPTION) {
            if (veryHigh.isSelected()) quality = new BigDecimal("1.0");
            else if (high.isSelected()) quality = new BigDecimal("0.75");
            else if (medium.isSelected()) quality = new BigDecimal("0.50");
            else if (low.isSelected()) quality = new BigDecimal("0.25");
        }
        return quality;
    }

    public ToolType getType() {
        return ToolType.MODELESS;
    }

} // end class SaveAs
