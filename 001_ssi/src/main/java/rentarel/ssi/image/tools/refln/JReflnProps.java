/*
 * Shows the properties of the currently selected reflection: Miller indices, intensity, sigma,
 * I/sigma and resolution. On a change notification it reads the reflection from the shared
 * MutableRefln and fills the value rows. With no selection it shows only a message, whose text
 * setReflnlist chooses from the list size. setReflnlist must run before a selection is shown,
 * since it supplies the header used to read the reflection's fields. Resolution is converted to
 * the units picked in the combo, using the stored wavelength.
 */
package rentarel.ssi.image.tools.refln;

import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.image.tools.JLabelValue;
import rentarel.ssi.image.tools.JReslnUnitsCombo;
import rentarel.ssi.jdtrektools.refln.Refln;
import rentarel.ssi.jdtrektools.refln.Reflnlist;
import rentarel.ssi.jdtrektools.refln.ReflnlistHeader;
import rentarel.ssi.swing.JBoxPanel;

class JReflnProps extends JBoxPanel implements ChangeListener {

    private final MutableRefln selectedRefln;
    private final JLabel hLabel = new JLabel("H:"),
            kLabel = new JLabel("K:"),
            lLabel = new JLabel("L:"),
            intensityLabel = new JLabel("Intensity:"),
            sigmaLabel = new JLabel("Sigma:"),
            iSigLabel = new JLabel("I/Sig:"),
            reslnLabel = new JLabel("Resolution:"),
            hkl = new JLabel(),
            intensity = new JLabel(),
            sigma = new JLabel(),
            iSig = new JLabel(),
            resln = new JLabel();
    private final JPanel msgPanel = new JPanel(),
            hklPanel, intPanel, sigmaPanel, iSigPanel, reslnPanel;
    private ReflnlistHeader header;
    private final NumberFormat format;
    /**
     * Last resolution read from a reflection, kept so a units change can reformat it without the
     * reflection.
     */
    private double resolution = 0.0;
    private BigDecimal wavelength;
    private final JReslnUnitsCombo units;

    public JReflnProps(MutableRefln selectRefln, BigDecimal wavelength) {
        super(BoxLayout.Y_AXIS);
        format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(6);
        selectedRefln = selectRefln;
        add(msgPanel);
        hklPanel = new JLabelValue("HKL:", hkl);
        add(hklPanel);
        intPanel = new JLabelValue(intensityLabel, intensity);
        sigmaPanel = new JLabelValue(sigmaLabel, sigma);
        iSigPanel = new JLabelValue(iSigLabel, iSig);
        add(intPanel);
        add(sigmaPanel);
        add(iSigPanel);
        this.wavelength = wavelength;
        units = new JReslnUnitsCombo();
        // Reconverts the stored resolution whenever the user picks other units.
        units.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent evt) {
                double dval = units.toCurUnits(resolution, JReflnProps.this.wavelength);
                resln.setText(format.format(dval));
            }
        });
        JPanel reslnValuePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        reslnValuePanel.add(resln);
        reslnValuePanel.add(Box.createHorizontalStrut(4));
        reslnValuePanel.add(units);
        reslnPanel = new JLabelValue(reslnLabel, reslnValuePanel);
        add(reslnPanel);
        // All value rows start hidden, so only the message panel shows until a reflection is
        // selected.
        hklPanel.setVisible(false);
        intPanel.setVisible(false);
        sigmaPanel.setVisible(false);
        iSigPanel.setVisible(false);
        reslnPanel.setVisible(false);
    }

    /**
     * Sets the wavelength, in angstroms, that resolutions are converted with.
     */
    void setWavelength(BigDecimal wavelength) {
        // The displayed text does not change until the next selection or units change.
        this.wavelength = wavelength;
    }

    /**
     * Replaces the message text and keeps the list's header for reading later selections; it
     * leaves a selection already on screen as it is.
     */
    public void setReflnlist(Reflnlist reflns) {
        msgPanel.removeAll();
        if (reflns.size() == 0) {
            msgPanel.add(new JLabel("<html><i>There are no reflections in the range of this image.</i></html>"));
        } else {
            msgPanel.add(new JLabel("<html><i>Click on a reflection to see its properties.</i></html>"));
        }
        this.header = reflns.getHeader();
    }

    public void stateChanged(ChangeEvent e) {
        setRefln(selectedRefln.getRefln());
    }

    /**
     * A null reflection hides every value row and shows the message panel; otherwise the message
     * is hidden and the rows are filled.
     */
    private void setRefln(Refln r) {
        hklPanel.setVisible(r != null);
        intPanel.setVisible(r != null);
        reslnPanel.setVisible(r != null);
        sigmaPanel.setVisible(r != null);
        iSigPanel.setVisible(r != null);
        msgPanel.setVisible(r == null);
        if (r != null) {
            ReflnProps rp = new ReflnProps(header, r);
            int h = rp.getH();
            int k = rp.getK();
            int l = rp.getL();
            hkl.setText("(" + h + ", " + k + ", " + l + ")");
            float val = rp.getIntensity();
            float sig = rp.getSigma();
            float isig = rp.getISig();
            intensity.setText(String.valueOf(val));
            sigma.setText(String.valueOf(sig));
            iSig.setText(String.valueOf(isig));
            resolution = rp.getResolution();
            // A resolution of zero or less hides the resolution value and its label but leaves the
            // row itself visible.
            if (resolution > 0) {
                double dval = units.toCurUnits(resolution, wavelength);
                resln.setText(format.format(dval));
                reslnLabel.setVisible(true);
                resln.setVisible(true);
            } else {
                reslnLabel.setVisible(false);
                resln.setVisible(false);
            }
        }
    }
}
// vim:ts=4:sw=4:tw=78
