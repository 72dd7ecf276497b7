/*
 * Builds a panel that reads an image file's header, turns it into a scan description and shows
 * label rows: file name, modification time, rotation axis, image width, rotation range, image
 * number, exposure time, distance and two-theta. A button below the rows opens the image. The
 * file's sequence number in the scan template drives both the rotation range and the displayed
 * name. Construction fails with the header-reading exceptions when the file cannot be read or
 * parsed.
 */
package rentarel.ssi.image;

import java.awt.FlowLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Greek;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;

/**
 * Display file information.
 *
 */

public class JDtImageInfo extends JPanel 
{
	private final JLabel name = new JLabel();
    private final JLabel modified = new JLabel();
    private final JLabel axis = new JLabel();
    private final JLabel width = new JLabel();
    private final JLabel angles = new JLabel();
    private final JLabel numbers = new JLabel();
    private final JLabel expTime = new JLabel();
    private final JLabel distance = new JLabel();
    private final JLabel twoTheta = new JLabel();

    public JDtImageInfo(File file)
            throws FileNotFoundException, IOException,
                   DtFormatException
    {
    	DtHeader header;
    	header = DtHeader.readHeader(file);
        // Done before ScanCodec.create, so the scan is built from the header as updated with this
        // file.
        header.updateFilenameInfo(file);
    	Scan scan = ScanCodec.create(header);
    	// Sequence number of this file within the scan template, used for the start angle, the
    	// number label and the rebuilt name.
    	int imgNum = scan.getTemplate().getSeqNum(file);
    	
        axis.setText(Greek.englishToGreek(scan.getRotAxis().toString()));
        width.setText(scan.getImageWidth().toString());
        // The range runs from the start to the start plus one image width: a start of 12.0 and a
        // width of 0.5 give "12.0 - 12.5". BigDecimal keeps the stored decimals instead of
        // rounding through double.
        final BigDecimal angleStart = scan.getAngle(imgNum);
		BigDecimal angleStop = (angleStart).add(scan.getImageWidth());
        angles.setText(angleStart + " - " + angleStop);
        scan.getStartImageNumber().intValue();
        scan.getNumImages().intValue();
        numbers.setText(String.valueOf(imgNum));
        expTime.setText(scan.getExpTime().toString());
        GonioState det = scan.getDetGonio();
        distance.setText(det.getDistancePos().toString());
        twoTheta.setText(det.get2ThetaPos().toString());

        // The name is rebuilt from the template and sequence number rather than taken from the
        // file argument.
        name.setText(scan.getTemplate().buildFile(imgNum).getName());
        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        namePanel.add(name);

        // Uses the JVM's default pattern and locale.
        SimpleDateFormat mdf = new SimpleDateFormat();
        modified.setText(mdf.format(new Date(file.lastModified())));
        
        // Passes this file as the default location; before the viewer has been visualized, the
        // action is a placeholder that does nothing.
        Action action = ImageViewerModule.createOpenImageAction(file);
        JButton openButton = new JButton(action);        
        JPanel openPanel = new JPanel();
        openPanel.add(openButton);

        JPanel detailsPanel = new JPanel();
        double detailsSpacing = 5;
        // Columns are a .5 entry, a label column, a 5 gap, a value column and another .5 entry.
        // Rows are a 5 spacer, two zero-height rows, then eight preferred rows each followed by a
        // 5 spacer, so the pairs below sit at odd rows 3 through 17.
        detailsPanel.setLayout(new TableLayout(new double[][] {
            { .5, TableLayout.PREFERRED, detailsSpacing, TableLayout.PREFERRED, .5 },
            { detailsSpacing,
              0,
              0,
              TableLayout.PREFERRED,
              detailsSpacing,
              TableLayout.PREFERRED,
              detailsSpacing,
              TableLayout.PREFERRED,
              detailsSpacing,
              TableLayout.PREFERRED,
              detailsSpacing,
              TableLayout.PREFERRED,
              detailsSpacing,
              TableLayout.PREFERRED,
              detailsSpacing,
              TableLayout.PREFERRED,
              detailsSpacing,
              TableLayout.PREFERRED,
              detailsSpacing } }));

        // Each constraint names the column, then the row: labels go in column 1 and values in
        // column 3.
        detailsPanel.add(new JLabel("Last modified:"), "1 3 l c");
        detailsPanel.add(modified, "3 3 l c");
        detailsPanel.add(new JLabel("Rotation axis:"), "1 5 l c");
        detailsPanel.add(axis, "3 5 l c");
        detailsPanel.add(new JLabel("Image width:"), "1 7 l c");
        detailsPanel.add(width, "3 7 l c");
        detailsPanel.add(new JLabel("Rotation:"), "1 9 l c");
        detailsPanel.add(angles, "3 9 l c");
        detailsPanel.add(new JLabel("Image number:"), "1 11 l c");
        detailsPanel.add(numbers, "3 11 l c");
        detailsPanel.add(new JLabel("Exposure time:"), "1 13 l c");
        detailsPanel.add(expTime, "3 13 l c");        
        detailsPanel.add(new JLabel("Distance:"), "1 15 l c");
        detailsPanel.add(distance, "3 15 l c");
        detailsPanel.add(new JLabel("2" + Greek.englishToGreek("theta") + ":"), "1 17 l c");
        detailsPanel.add(twoTheta, "3 17 l c");

        // Stacks the name, the details and the open button top to bottom.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(namePanel);
        add(detailsPanel);
        add(openPanel);
    }
}
