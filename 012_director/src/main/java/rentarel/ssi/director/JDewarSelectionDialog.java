/*
 * A modal dialog that lets the user pick dewar sample indices for a job, either row by row from a
 * read-only table or as whole magazines from a list. The constructor builds both views and
 * registers the dialog for dewar contents events. The radio buttons swap which view the scroll
 * pane shows. buildMagazineList caches the sample count and the magazine size, and it runs again
 * when a contents event has index -1. Add fills selectedSamples and hides the dialog. Cancel and
 * closing the window set it to null, so callers read getSelectedSamples once the modal dialog
 * returns.
 */
package rentarel.ssi.director;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.table.JColorTable;
import rentarel.ssi.robot.dewar.DewarContentsEvent;
import rentarel.ssi.robot.dewar.DewarContentsListener;
import rentarel.ssi.robot.dewar.DewarProxy;
import rentarel.ssi.robot.dewar.DewarTableModel;

public class JDewarSelectionDialog extends JDialog implements ActionListener, DewarContentsListener {
    private final DewarProxy dewar;
    private final JRadioButton bySampleButton = new JRadioButton("Sample");
    private final JRadioButton byMagazineButton = new JRadioButton("Magazine");
    private final JButton okButton = new JButton("Add");
    private final JButton cancelButton = new JButton("Cancel");
    private final JButton selectAllButton = new JButton("Select All");
    private final JScrollPane selectionPanel = new JScrollPane();
    private final JTable dewarTable;
    private final DefaultListModel magazineListModel = new DefaultListModel();
    private final JList magazineList = new JList(magazineListModel);

    /**
     * Cached by buildMagazineList; the Add handler sizes its scratch buffer from sampleCount and
     * splits magazines with samplesPerMagazine.
     */
    private int sampleCount = 0;
    private int samplesPerMagazine = 0;

    /**
     * Null means the dialog was cancelled or closed; after Add it holds the chosen indices, which
     * may be an empty array.
     */
    private int[] selectedSamples = null;

    public JDewarSelectionDialog(Frame frame, DewarProxy dewar) {
        super(frame, "Dewar Selection", true);
        this.dewar = dewar;

        // Every cell is read-only, so clicks in the table only select rows.
        dewarTable = new JColorTable(new DewarTableModel(dewar)) {
            public boolean isCellEditable(int x, int y) {
                return false;
            }
        };
        buildMagazineList();
        dewar.addDewarContentsListener(this);

        TableLayout layout = new TableLayout(
            new double[][] {
                {TableLayout.FILL},
                {TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 2, TableLayout.FILL, 15, TableLayout.PREFERRED,}
            }
        );

        JPanel contents = new JPanel(layout);
        contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        selectionPanel.setPreferredSize(new Dimension(350, 250));

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        bySampleButton.addActionListener(this);
        byMagazineButton.addActionListener(this);
        selectAllButton.addActionListener(this);

        ButtonGroup group = new ButtonGroup();
        group.add(bySampleButton);
        group.add(byMagazineButton);
        bySampleButton.setSelected(true);

        JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        panel1.add(new JLabel("Select by"));
        panel1.add(bySampleButton);
        panel1.add(byMagazineButton);

        JPanel panel2 = new JPanel(new GridLayout(1, 0, 5, 5));
        // GridLayout ignores these constraint strings and places components in the order they are
        // added, so Add sits left of Cancel.
        panel2.add(okButton, "1 0");
        panel2.add(cancelButton, "3 0");

        JPanel panel3 = new JPanel(new BorderLayout(5, 5));
        panel3.add(selectAllButton, BorderLayout.WEST);
        panel3.add(panel2, BorderLayout.EAST);

        contents.add(new JLabel("Add dewar samples to the job."), "0 0 l c");
        contents.add(panel1, "0 2");
        contents.add(selectionPanel, "0 4");
        contents.add(panel3, "0 6");
        setContentPane(contents);
        // The sample radio button is already selected at this point, so the scroll pane starts out
        // showing the dewar table.
        toggleSelectionMode();

        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the window through its frame is treated like Cancel.
                    selectedSamples = null;
                }
            }
        );
    }

    public int[] getSelectedSamples() {
        return selectedSamples;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            // The buffer has room for every sample; the filled part is trimmed into
            // selectedSamples afterwards.
            int counter = 0;
            int[] samples = new int[sampleCount];
            if (byMagazineButton.isSelected()) {
                for (int magazine = 0; magazine < magazineListModel.getSize(); magazine++) {
                    if (magazineList.isSelectedIndex(magazine)) {
                        // Each selected magazine covers a run of indices, clipped at sampleCount.
                        // With 8 per magazine and 20 samples, magazine 2 yields 16 to 19, not 16
                        // to 23.
                        for (int sample = magazine * samplesPerMagazine; sample < sampleCount && sample < (magazine + 1) * samplesPerMagazine; sample++) {
                            samples[counter++] = sample;
                        }
                    }
                }
            } else {
                ListSelectionModel model = dewarTable.getSelectionModel();
                // The loop scans from the lowest to the highest selected row and tests each one,
                // because a table selection can have gaps. With nothing selected both bounds are
                // -1, so nothing is added.
                for (int element = model.getMinSelectionIndex(); element <= model.getMaxSelectionIndex(); element++) {
                    if (model.isSelectedIndex(element)) {
                        samples[counter++] = element;
                    }
                }
            }

            // Copies only the filled prefix, so the result length equals the number of samples
            // chosen.
            this.selectedSamples = new int[counter];
            System.arraycopy(samples, 0, this.selectedSamples, 0, counter);
            setVisible(false);
        } else if (e.getSource() == cancelButton) {
            selectedSamples = null;
            setVisible(false);
        } else if (e.getSource() == byMagazineButton || e.getSource() == bySampleButton) {
            toggleSelectionMode();
        } else if (e.getSource() == selectAllButton) {
            if (byMagazineButton.isSelected()) {
                magazineList.setSelectionInterval(0, magazineListModel.getSize() - 1);
            } else {
                dewarTable.selectAll();
            }
        }
    }

    public void dewarContentsChanged(DewarContentsEvent event) {
        // Only events with index -1 rebuild the magazine list. The rebuild is queued on the Swing
        // event thread because it changes a Swing list model.
        if (event.getIndex() == -1) {
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        buildMagazineList();
                    }
                }
            );
        }
    }

    private void toggleSelectionMode() {
        if (bySampleButton.isSelected()) {
            selectionPanel.setViewportView(dewarTable);
        } else {
            selectionPanel.setViewportView(magazineList);
        }
    }

    private void buildMagazineList() {
        // The two values are read while the dewar is locked, and finally releases the lock even if
        // a getter throws.
        dewar.lock(false);
        try {
            sampleCount = dewar.getSampleCount();
            samplesPerMagazine = dewar.getSamplesPerMagazine();
        } finally {
            dewar.unlock(false);
        }

        magazineListModel.clear();
        // Adds one entry per started magazine, that is the count rounded up. 20 samples at 8 per
        // magazine leaves 12, then 4, then -4, so the list holds Magazine 1 to 3. A sample count
        // of zero leaves the list empty.
        for (int counter = 1, total = sampleCount; total > 0; counter++) {
            magazineListModel.addElement("Magazine " + counter);
            total -= samplesPerMagazine;
        }
    }
}
