/*
 * Shows the parameters of one Scan as read-only labels: the template name centered on top, and
 * below it a two-column table of seven caption and value rows. Each label's text is set once in
 * the constructor and nothing here updates it afterwards, so a change to the scan after
 * construction is not shown.
 */
package rentarel.ssi.singlextal.sample.swing;

import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Greek;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.singlextal.Scan;

/**
 * A widget showing the parameters of a scan.
 */
public class JScanInfo extends JPanel {

    /**
     * Only the constructor reads this, to get the image numbers and the detector goniometer state.
     */
    private final Scan scan;    
    private final JLabel name = new JLabel();
    private final JLabel axis = new JLabel();
    private final JLabel width = new JLabel();
    private final JLabel angles = new JLabel();
    private final JLabel numbers = new JLabel();
    private final JLabel expTime = new JLabel();
    private final JLabel distance = new JLabel();
    private final JLabel twoTheta = new JLabel();
    
    /**
     * Constructor.
     * 
     * @param scan the scan to display
     */
    public JScanInfo(Scan scan) {
        this.scan = scan;
        this.name.setText(scan.getTemplate().getName());
        this.axis.setText(Greek.englishToGreek(scan.getRotAxis().toString()));
        this.width.setText(scan.getImageWidth().toString());
        this.angles.setText(scan.getStartAngle() + " - " + scan.getEndAngle()); //$NON-NLS-1$
        int startNumber = this.scan.getStartImageNumber();
        int numImages = this.scan.getNumImages();
        // The last number is inclusive. A scan starting at image 1 with 90 images shows "1 - 90".
        // A scan starting at 5 with zero images shows "5 - 4".
        this.numbers.setText(startNumber + " - " + (startNumber + numImages - 1)); //$NON-NLS-1$
        this.expTime.setText(scan.getExpTime().toString());
        // Distance and two-theta both come from the detector goniometer state rather than from the
        // scan's own getters.
        GonioState gonio = this.scan.getDetGonio();
        this.distance.setText(gonio.getDistancePos().toString());
        this.twoTheta.setText(gonio.get2ThetaPos().toString());
        
        /*
         * Layout.
         */
        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
        namePanel.add(this.name);
        JPanel panel = new JPanel();
        double h = 0.5;
        double g = 5;
        // Column 1 holds the captions and column 3 the values. Odd rows 1 to 13 hold the seven
        // entries, and the even rows are 5-unit gaps between them.
        double[][] sizes = {
                {h, TableLayout.PREFERRED, g, TableLayout.PREFERRED, h},
                {g, TableLayout.PREFERRED, g, TableLayout.PREFERRED, g,
                 TableLayout.PREFERRED, g, TableLayout.PREFERRED, g,
                 TableLayout.PREFERRED, g, TableLayout.PREFERRED, g,
                 TableLayout.PREFERRED, g} };
        panel.setLayout(new TableLayout(sizes));
        panel.add(new JLabel("Rotation axis:"), "1 1 l c"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(this.axis, "3 1 l c"); //$NON-NLS-1$
        panel.add(new JLabel("Image width:"), "1 3 l c"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(this.width, "3 3 l c"); //$NON-NLS-1$
        panel.add(new JLabel("Rotation:"), "1 5 l c"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(this.angles, "3 5 l c"); //$NON-NLS-1$
        panel.add(new JLabel("Image numbers:"), "1 7 l c"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(this.numbers, "3 7 l c"); //$NON-NLS-1$
        panel.add(new JLabel("Exposure time:"), "1 9 l c"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(this.expTime, "3 9 l c"); //$NON-NLS-1$
        panel.add(new JLabel("Distance:"), "1 11 l c"); //$NON-NLS-1$ //$NON-NLS-2$
        panel.add(this.distance, "3 11 l c"); //$NON-NLS-1$
        panel.add(new JLabel("2" + Greek.englishToGreek("theta") + ":"), "1 13 l c"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        panel.add(this.twoTheta, "3 13 l c"); //$NON-NLS-1$
        // Stacks the name panel above the parameter table.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(namePanel);
        this.add(panel);
    }
    
    
}
