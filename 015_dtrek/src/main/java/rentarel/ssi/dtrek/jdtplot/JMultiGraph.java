package rentarel.ssi.dtrek.jdtplot;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel which displays a set of {@link JGraphAndTable} controls.
 * The proper configuration depends upon the number of datasets given.
 */
public class JMultiGraph extends JPanel {
    
    /**
     * Organize the given {@link TableDataset}s onto the panel in a visually pleasing
     * manner. This call only sets the state of the panel internally; the panel must
     * be added to a visible container to be seen.
     * @param log the logfile this was created from; currently unused
     * @param datasets the array of {@link TableDataset}s to show on this panel; <tt>null</tt> is treated as empty
     */
    public JMultiGraph(File log, TableDataset[] datasets) {
        int len = datasets == null ? 0 : datasets.length;
        // With no datasets, glue above and below centres the message vertically.
        if(len == 0) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(Box.createGlue());
            JPanel panel = new JPanel();
            panel.add(new JLabel("There is no plottable data in this file"));
            add(panel);
            add(Box.createGlue());
        } else if(len == 1) {
            // A single graph fills the whole panel.
            setLayout(new GridLayout(1,1));
            JGraphAndTable jgt = new JGraphAndTable(datasets[0]);
            jgt.setTableVisible(false);
            add(jgt);
        } else {
            // Two columns, with as many rows as needed. Dataset i sits beside dataset i+len/2.
            // With six datasets, the left column holds 0–2 (vs Resolution) and the right column
            // holds 3–5 (vs Batch ID).
            setLayout(new GridLayout(/*rows=*/0,/*cols=*/2));
            for(int i = 0; i < len/2; i++) {
                JGraphAndTable jgt = new JGraphAndTable(datasets[i]);
                // Tables are hidden in every layout; only the charts are shown.
                jgt.setTableVisible(false);
                add(jgt);
                jgt = new JGraphAndTable(datasets[i+len/2]);
                jgt.setTableVisible(false);
                add(jgt);
            }
            if(len % 2 == 1) {
                JGraphAndTable jgt = new JGraphAndTable(datasets[len-1]);
                jgt.setTableVisible(false);
                add(jgt);
            }
        }
    }

}
