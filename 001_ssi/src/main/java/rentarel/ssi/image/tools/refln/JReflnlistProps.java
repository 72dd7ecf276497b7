/*
 * Summarises a loaded reflection list: file path, total count, how many are displayed and the
 * intensity range of the displayed ones. When the header metadata carries a saturation fraction,
 * it also shows an estimated number of saturated reflections. A slider in a popup beside the
 * displayed count asks the ReflnDisplay to limit how many reflections are shown, then updates the
 * count and range from the list it returns. setReflnlist resets the slider to the full displayed
 * list and sets a flag around that reset, so the reset does not trigger a new limit.
 */
package rentarel.ssi.image.tools.refln;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

import rentarel.ssi.image.tools.JLabelValue;
import rentarel.ssi.jdtrektools.refln.HeaderField;
import rentarel.ssi.jdtrektools.refln.Refln;
import rentarel.ssi.jdtrektools.refln.Reflnlist;

public class JReflnlistProps extends JPanel {

    private final ReflnDisplay rdisplay;
    private final JLabel filenameLabel, totalReflnsLabel;
    private final JLabelValue countPanel;
    private final JPanel intensityRangePanel;
    private final JSlider countSlider;
    private final JLabel displayed, intensityRangeLabel;
    private final JLabelValue satReflns;
    private final JLabel satReflnsLabel;
    /**
     * True while setReflnlist adjusts the slider, so the slider's change events skip constrain.
     */
    boolean ignoreConstraintChange = false;

    public JReflnlistProps(ReflnDisplay rdisplay) {
        this.rdisplay = rdisplay;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel filenamePanel = new JPanel();
        filenameLabel = new JLabel();
        filenamePanel.add(filenameLabel);
        add(filenamePanel);
        totalReflnsLabel = new JLabel();
        add(new JLabelValue("Total # reflections:", totalReflnsLabel));
        displayed = new JLabel();
        // Starts at range 1..1; setReflnlist widens it to the displayed count.
        countSlider = new JSlider(1, 1, 1);
        countSlider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                constrain(countSlider.getValue());
            }
        });
        final JButton arrow = new BasicArrowButton(SwingConstants.EAST);
        final JPanel countLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        arrow.addActionListener(new ActionListener() {

            // Builds a new popup on each press and moves the slider into it, placed just right of
            // the arrow within the count panel.
            public void actionPerformed(ActionEvent e) {
                JPopupMenu pm = new JPopupMenu();
                pm.add(countSlider);
                Point arrowLoc = arrow.getLocation();
                arrowLoc.x += arrow.getSize().width;
                pm.show(countLabelPanel, arrowLoc.x, arrowLoc.y);
            }
        });
        countLabelPanel.add(displayed);
        countLabelPanel.add(Box.createHorizontalStrut(4));
        countLabelPanel.add(arrow);
        countPanel = new JLabelValue("# displayed reflections:", countLabelPanel);
        add(countPanel);
        intensityRangeLabel = new JLabel();
        intensityRangePanel = new JLabelValue("Intensity range:", intensityRangeLabel);
        add(intensityRangePanel);
        satReflnsLabel = new JLabel();
        // Not added here; setReflnlist adds or removes it depending on whether saturation metadata
        // exists.
        satReflns = new JLabelValue("# saturated reflections:", satReflnsLabel);
    }

    public void setReflnlist(Reflnlist reflns, Reflnlist totalReflns, String filepath) {
        filenameLabel.setText(filepath);
        filenameLabel.setToolTipText(filepath);
        displayed.setText(String.valueOf(reflns.size()));
        totalReflnsLabel.setText(String.valueOf(totalReflns.size()));
        int max = reflns.size();
        // An empty list still gets a maximum of 1, so the range stays at 1..1 rather than dropping
        // below the slider's minimum.
        max = max == 0 ? 1 : max;
        ignoreConstraintChange = true;
        countSlider.setMaximum(max);
        countSlider.setValue(max);
        ignoreConstraintChange = false;
        setIntensityRangeLabel(reflns);
        String[] metadata = reflns.getHeader().getMetadata();
        // -1.0 means the metadata had no usable value; any other result gives a count estimate.
        double perc = getPercSat(metadata);
        if (perc > -1.0) {
            NumberFormat format = NumberFormat.getNumberInstance();
            format.setMaximumFractionDigits(2);
            // The count is rounded to the nearest integer: a fraction of 0.0134 on 500 reflections
            // gives 6.7, shown as "7 (1.34 %)". A fraction of exactly 0 shows just the count.
            String sample = String.valueOf((int) ((perc * reflns.size()) + 0.5));
            String percLabel = format.format(perc * 100);
            String s = sample + " (" + percLabel + " %)";
            if (perc == 0.0) {
                s = String.valueOf(sample);
            }
            satReflnsLabel.setText(s);
            // Added at the end of the panel the first time and left in place afterwards, so
            // repeated calls do not duplicate it.
            if (satReflns.getParent() == null) {
                add(satReflns);
            }
        } else if (satReflns.getParent() != null) {
            remove(satReflns);
        }
        boolean vis = reflns.size() > 0;
        countPanel.setVisible(vis);
        intensityRangePanel.setVisible(vis);
    }

    /**
     * Asks the display to keep at most maxCount reflections, then shows the returned list's
     * intensity range.
     */
    private void constrain(int maxCount) {
        if (ignoreConstraintChange) {
            return;
        }
        Reflnlist reflns = rdisplay.constrainSize(maxCount);
        displayed.setText(String.valueOf(maxCount));
        setIntensityRangeLabel(reflns);
    }

    // look for line like this:
    // DTFIND_FRACTION_SATURATED_SPOTS=0.01342757420349121094;
    private double getPercSat(String[] md) {
        // Scans every metadata line containing the token and parses the text between its first '='
        // and first ';'. A later matching line overrides an earlier one, and an unparsable value
        // keeps the previous result.
        double ret = -1.0;
        String token = "DTFIND_FRACTION_SATURATED_SPOTS";
        for (int i = 0; i < md.length; i++) {
            if (md[i].indexOf(token) > -1) {
                String s = md[i].trim();
                s = s.substring(s.indexOf('=') + 1, s.indexOf(';'));
                try {
                    ret = Double.parseDouble(s);
                } catch (NumberFormatException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Reads only the first and last reflections in iteration order, without scanning the rest, and
     * shows the last one's intensity before the first's. An empty list gives an empty label.
     */
    private void setIntensityRangeLabel(Reflnlist reflns) {
        String name = "fIntensity";
        HeaderField hf = reflns.getHeader().getField(name);
        if (reflns.size() == 0) {
            intensityRangeLabel.setText("");
        } else {
            Iterator it = reflns.iterator();
            float min = ((Refln) it.next()).getFloat(hf);
            float max = min;
            while (it.hasNext()) {
                max = ((Refln) it.next()).getFloat(hf);
            }
            intensityRangeLabel.setText(max + " - " + min);
        }
    }
}
// vim:ts=4:sw=4:tw=78
