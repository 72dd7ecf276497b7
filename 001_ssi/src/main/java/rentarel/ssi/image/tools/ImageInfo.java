/*
 * Shows scan details for the current image in the helper's info panel and lets the user edit
 * detector distance, 2-theta and the direct-beam position. When the image changes, imageChanged
 * reads the DtHeader through loadDist2Theta and loadDirectBeam and writes formatted values into
 * labels and text fields. An edit in one of the four fields runs guiChanged, which parses the text
 * and sets the value on the detector goniometer state read from the header, or on a Spatial built
 * from it, then fires a state change. The guiChanging and modelChanging flags keep these two
 * directions from feeding each other. load adds the panel and unload removes it, and construction
 * is asserted to run on the Swing event thread.
 */
package rentarel.ssi.image.tools;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.GonioCodec;
import rentarel.ssi.jdtrektools.Rotation;
import rentarel.ssi.jdtrektools.ScanCodec;
import rentarel.ssi.jdtrektools.Spatial;
import rentarel.ssi.swing.JBoxPanel;

public class ImageInfo extends AbstractImageTool {
    private static final Logger LOGGER = Logger.getLogger(ImageInfo.class);
    
    /**
     * Uses Locale.ROOT with one to two fraction digits and no grouping, so 100 shows as "100.0",
     * 3.14159 as "3.14" and 1234.5 as "1234.5"; the '.' separator keeps loaded text parseable by
     * the BigDecimal constructor in guiChanged.
     */
    private final NumberFormat format;
    private final JPanel imagePanel;
    private final JLabel imageRotRange;
    private final JPanel scanPanel;
    private final JLabel scanRotRange;
    private final JLabel expTime;
    private final JTextField detDist;
    private final JLabel distUnits;
    private final JTextField detTwoTheta;
    private final JLabel twoThetaUnits;
    private final JTextField beamx;
    private final JTextField beamy;
    /**
     * True while guiChanged pushes a user edit; the loaders then leave field text alone, so a
     * reload during the edit does not overwrite what the user is typing.
     */
    private boolean guiChanging;
    /**
     * True while a loader sets field text; setText fires document events that would otherwise
     * re-enter guiChanged and push the loaded value straight back into the model.
     */
    private boolean modelChanging;
    
    public ImageInfo() {
        super();
        assert SwingUtilities.isEventDispatchThread();
        
        guiChanging = false;
        modelChanging = false;
        
        format = NumberFormat.getNumberInstance(Locale.ROOT);
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(2);
        format.setGroupingUsed(false);
        
        imagePanel = new JBoxPanel(1);
        imageRotRange = new JLabel();
        
        scanPanel = new JBoxPanel(1);
        scanRotRange = new JLabel();
        expTime = new JLabel();
        
        detDist = new JDoubleField();
        // Every kind of document change, including the removal and insertion a setText produces,
        // is routed to guiChanged with the field that changed; the three listeners below follow
        // the same pattern.
        detDist.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                guiChanged(detDist);
            }

            public void insertUpdate(DocumentEvent e) {
                guiChanged(detDist);
            }

            public void removeUpdate(DocumentEvent e) {
                guiChanged(detDist);
            }
        });
        distUnits = new JLabel();
        
        detTwoTheta = new JDoubleField();
        detTwoTheta.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                guiChanged(detTwoTheta);
            }

            public void insertUpdate(DocumentEvent e) {
                guiChanged(detTwoTheta);
            }

            public void removeUpdate(DocumentEvent e) {
                guiChanged(detTwoTheta);
            }
        });
        twoThetaUnits = new JLabel();
        
        beamx = new JDoubleField();
        beamx.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                guiChanged(beamx);
            }

            public void insertUpdate(DocumentEvent e) {
                guiChanged(beamx);
            }

            public void removeUpdate(DocumentEvent e) {
                guiChanged(beamx);
            }
        });
        beamy = new JDoubleField();
        beamy.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                guiChanged(beamy);
            }

            public void insertUpdate(DocumentEvent e) {
                guiChanged(beamy);
            }

            public void removeUpdate(DocumentEvent e) {
                guiChanged(beamy);
            }
        });
        
        // format
        JLabelValue rotRangeValue = new JLabelValue("Rotation range:", imageRotRange);
        scanPanel.add(rotRangeValue);
        JLabelValue expTimeValue = new JLabelValue("Exposure time:", expTime);
        scanPanel.add(expTimeValue);
        // The distance and 2-theta fields are narrowed to 40 pixels while keeping their preferred
        // height; the beam fields below get 50.
        Dimension sfPreferred = detDist.getPreferredSize();
        Dimension sfSize = new Dimension(40, sfPreferred.height);
        detDist.setPreferredSize(sfSize);
        JLabelValue distValue = new JLabelValue("Distance:", detDist, distUnits);
        scanPanel.add(distValue);
        sfPreferred = detTwoTheta.getPreferredSize();
        sfSize = new Dimension(40, sfPreferred.height);
        detTwoTheta.setPreferredSize(sfSize);
        JLabelValue twoThetaValue = new JLabelValue("2Theta:", detTwoTheta, twoThetaUnits);
        scanPanel.add(twoThetaValue);
        sfPreferred = beamx.getPreferredSize();
        sfSize = new Dimension(50, sfPreferred.height);
        beamx.setPreferredSize(sfSize);
        // beamy reuses beamx's Dimension, so both beam fields share width 50 and beamx's preferred
        // height.
        beamy.setPreferredSize(sfSize);
        // Lays the beam position out as "( x , y )" in one left-aligned row with 2-pixel gaps.
        JPanel beamPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        beamPanel.add(new JLabel("("));
        beamPanel.add(beamx);
        beamPanel.add(new JLabel(","));
        beamPanel.add(beamy);
        beamPanel.add(new JLabel(")  "));
        JLabelValue beamValue = new JLabelValue("Direct beam:", beamPanel);
        scanPanel.add(beamValue);
    }
    
    /**
     * Picks the branch by comparing the source field by reference; each branch parses the text as
     * BigDecimal, so an empty or partial entry such as "-" throws NumberFormatException, is
     * ignored, and no state change is fired.
     */
    private void guiChanged(JComponent comp) {
        if (!modelChanging) {
            guiChanging = true;
            try {
                DtHeader header = getDtHeader();
                // The detector goniometer is read from the header again on each edit, and the
                // distance and 2-theta branches set their axis position on that object.
                GonioState detGonio = GonioCodec.readDetGonio(header);
                if (comp == detDist) {
                    BigDecimal value = new BigDecimal(detDist.getText());
                    AxisPosition position = new AxisPosition(value);
                    Axis axis = detGonio.getDistance();
                    detGonio.setPosition(axis, position);
                } else if (comp == detTwoTheta) {
                    BigDecimal value = new BigDecimal(detTwoTheta.getText());
                    AxisPosition position = new AxisPosition(value);
                    Axis axis = detGonio.get2Theta();
                    detGonio.setPosition(axis, position);
                } else if (comp == beamx) {
                    BigDecimal value = new BigDecimal(beamx.getText());
                    // Beam x and y edits read the current beam pair and replace only one
                    // coordinate, e.g. beam (512.0, 500.0) with x typed as 510 becomes (510.0,
                    // 500.0) before setBeamPos.
                    Spatial spatial = new Spatial(header);
                    double[] beam = spatial.getBeamPos();
                    beam[0] = value.doubleValue();
                    spatial.setBeamPos(beam);
                } else if (comp == beamy) {
                    BigDecimal value = new BigDecimal(beamy.getText());
                    Spatial spatial = new Spatial(header);
                    double[] beam = spatial.getBeamPos();
                    beam[1] = value.doubleValue();
                    spatial.setBeamPos(beam);
                }
                
                // Reached only when the branch above threw nothing, so listeners on the helper
                // hear only of values that parsed.
                helper.fireStateChanged();
            } catch (DtFormatException e) {
                // With assertions disabled the stack trace is printed and no state change is fired
                // for this edit.
                assert false;
                e.printStackTrace();    // should never happen
            } catch (NumberFormatException e) {
                // for the time being, ignore numbers we can't process
            }
            // Cleared after both the success path and the caught-exception paths, so later reloads
            // may update the field text again.
            guiChanging = false;
        }
    }
    
    /**
     * Fills the rotation range and exposure time labels, then the distance and 2-theta units and
     * fields from the scan's detector goniometer; a DtFormatException at any step skips the
     * remaining ones, which keep their previous text.
     */
    private void loadDist2Theta() throws DtFormatException {
        DtHeader header = getDtHeader();
        Rotation ranges = new Rotation(header, Rotation.IMAGE);
        // E.g. a start of 10 and an end of 10.5 show as "10.0 - 10.5" followed by Units.DEGREES.
        imageRotRange.setText(format.format(ranges.getStart()) + " - " + format.format(ranges.getEnd()) + " " + Units.DEGREES);
        Scan scan = ScanCodec.create(header);
        expTime.setText(format.format(scan.getExpTime()) + " " + Units.SECONDS);
        GonioState detGonio = scan.getDetGonio();
        Axis axis = detGonio.getDistance();
        // A goniometer without a distance axis leaves the field and its units label as they were;
        // 2-theta below is handled the same way.
        if (null != axis) {
            AxisPosition pos = detGonio.getPosition(axis);
            // The units label is refreshed even while the user is editing; only the field text is
            // held back by guiChanging.
            distUnits.setText(axis.getUnits().toString());
            if (!guiChanging) {
                modelChanging = true;
                detDist.setText(format.format(pos.getPosition()));
                modelChanging = false;
            }
        }
        axis = detGonio.get2Theta();
        if (null != axis) {
            AxisPosition pos = detGonio.getPosition(axis);
            twoThetaUnits.setText(axis.getUnits().toString());
            if (!guiChanging) {
                modelChanging = true;
                detTwoTheta.setText(format.format(pos.getPosition()));
                modelChanging = false;
            }
        }
    }

    /**
     * Sets both beam coordinates inside one modelChanging span so neither setText reaches
     * guiChanged; getBeamPos must return at least two elements.
     */
    private void loadDirectBeam() throws DtFormatException {
        DtHeader header = getDtHeader();
        Spatial spatial = new Spatial(header);
        double[] vec = spatial.getBeamPos();
        if (!guiChanging) {
            modelChanging = true;
            beamx.setText(format.format(vec[0]));
            beamy.setText(format.format(vec[1]));
            modelChanging = false;
        }
    }

    /* (non-Javadoc)
     * @see rentarel.ssi.image.tools.ImageTool#getType()
     */
    public ToolType getType() {
        return ToolType.MODELESS;
    }

    /* (non-Javadoc)
     * @see rentarel.ssi.image.tools.AbstractImageTool#imageChanged()
     */
    protected void imageChanged() {
        super.imageChanged();
        
        // Each loader has its own try, so a header lacking distance or 2-theta data still gets its
        // direct-beam fields loaded, and the reverse.
        try {
            loadDist2Theta();
        } catch (DtFormatException e) {
            // no distance/2theta information, not a big deal but warn about it
            LOGGER.warn("Failed to load distance and 2-theta information: " + e.getMessage());
        }
        try {
            loadDirectBeam();
        } catch (DtFormatException e) {
            // no direct beam information, not a big deal but warn about it
            LOGGER.warn("Failed to direct beam information: " + e.getMessage());
        }
    }

    public void load(ImageToolHelper helper) {
        assert SwingUtilities.isEventDispatchThread();
        super.load(helper);
        // Only scanPanel is added; it holds every row built in the constructor.
        helper.addToInfoPanel(scanPanel);
    }

    public void unload(ImageToolHelper helper) {
        super.unload(helper);
        helper.removeFromInfoPanel(scanPanel);
    }
}
