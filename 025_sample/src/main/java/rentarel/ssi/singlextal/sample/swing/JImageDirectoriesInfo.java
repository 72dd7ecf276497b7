/*
 * Panel that lists each image directory of a Sample, with one line per scan template showing its
 * comma-joined sequence strings. setSample moves an "imageDirectories" property listener from the
 * old sample to the new one, and updateFromSample moves a change listener onto each current
 * directory's ScanSet. Either kind of event ends in updateGui, which rebuilds every row and label
 * from scratch. Row 0 is a fixed 5-pixel top margin that rebuilding keeps.
 */
package rentarel.ssi.singlextal.sample.swing;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.SequenceString;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.Sample;

public class JImageDirectoriesInfo extends JPanel {

	private Sample sample = null;
	private ImageDirectory[] imageDirectories = new ImageDirectory[0];
	private final TableLayout layout;

	private final PropertyChangeListener pcl = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {

			assert evt.getPropertyName().equals("imageDirectories");

			updateFromSample();
		}
	};

	private final ChangeListener scanListener = new ChangeListener() {

		public void stateChanged(ChangeEvent e) {
			updateGui();
		}
	};

	public JImageDirectoriesInfo() {
		// Columns: 5px margin, 20px indent, a zero-width column, template name, 10px gap, scan
		// list, fill, 5px margin.
		double[][] cellSizes = {
			{ 5, 20, 0, TableLayout.PREFERRED, 10,
					TableLayout.PREFERRED, TableLayout.FILL, 5, },
			{ 5, },
		};
		layout = new TableLayout(cellSizes);
		setLayout(layout);
	}

	public void setSample(Sample sample) {

		if (this.sample != null) {
			this.sample.removePropertyChangeListener("imageDirectories", pcl);
		}
		this.sample = sample;
		if (this.sample != null) {
			this.sample.addPropertyChangeListener("imageDirectories", pcl);
		}

		updateFromSample();
	}

	private void updateFromSample() {
		// Listeners are taken off the old directories' scan sets before the array is replaced, so
		// directories that left the sample no longer trigger rebuilds.
		for (int i = 0; i < imageDirectories.length; i++) {
			imageDirectories[i].getScans().removeChangeListener(scanListener);
		}
		if (sample == null) {
			imageDirectories = new ImageDirectory[0];
		} else {
			imageDirectories = sample.getImageDirectories();
		}
		for (int i = 0; i < imageDirectories.length; i++) {
			imageDirectories[i].getScans().addChangeListener(scanListener);
		}
		updateGui();
	}

	private void updateGui() {

		// Deletes every row but the top margin, then all components, so repeated rebuilds do not
		// pile up rows.
		while (layout.getNumRow() > 1) {
			layout.deleteRow(layout.getNumRow() - 1);
		}

		removeAll();

		int currentRow = 1;

		for (int i = 0; i < imageDirectories.length; i++) {
			ImageDirectory directory = imageDirectories[i];
			ScanSet scanset = directory.getScans();

			// Each entry takes a PREFERRED content row plus a 5px spacer row, which is why
			// currentRow advances by 2.
			layout.insertRow(currentRow, TableLayout.PREFERRED);
			layout.insertRow(currentRow + 1, 5);

			JLabel dirLabel = new JLabel("Directory: "
					+ directory.getAbsoluteDirectory().toString());
			dirLabel.setMinimumSize(new Dimension(5, 5));
			dirLabel.setToolTipText(directory.getAbsoluteDirectory().toString());
			// The directory label spans columns 1 through 6; its minimum size is kept small so
			// long paths can shrink, with the full path in the tooltip.
			add(dirLabel, "1 " + currentRow + " 6 " + currentRow);
			currentRow += 2;

			ScanTemplate[] templates = scanset.getTemplates();
			for (int j = 0; j < templates.length; j++) {
				ScanTemplate template = templates[j];
				SequenceString[] sequences = scanset
					.getSequenceStringArray(template);

				StringBuffer buffer = new StringBuffer();
				for (int k = 0; k < sequences.length; k++) {
					buffer.append(sequences[k].toString() + ",");
				}
				// Drops the trailing comma from the join, e.g. "a,b," becomes "a,b".
				buffer.setLength(buffer.length() - 1);

				layout.insertRow(currentRow, TableLayout.PREFERRED);
				layout.insertRow(currentRow + 1, 5);

				JLabel template_label = new JLabel("\t"
						+ template.toFile().getName());
				JLabel scans_label = new JLabel(buffer.toString());

				add(template_label, "3 " + currentRow + " l c");
				add(scans_label, "5 " + currentRow + " l c");

				currentRow += 2;
			}
		}
	}
}
