/*
 * Panel for viewing and setting direct beam positions, either as one position or as a table of
 * several, and for exchanging them with the instrument server through the Tcl thread. Two radio
 * buttons choose which of the two JPositions views is active. Choosing a view enables it, disables
 * the other, and swaps which view's warnings are composed into this panel's warning support. Get
 * from server evaluates a GetDirectBeam action, waits for the result, loads it into one view and
 * clicks the matching radio button. Save sends the active view's positions in a SetDirectBeam
 * action, and the constructor loads from the server at once unless the instrument is in use.
 */
package rentarel.ssi.instrument.swing;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JLine;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.ValueFormatException;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.Validator;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.instrument.InstrTclParams;

public class JManualDirectBeam extends JValidatingPanel implements ActionListener {
    private final Instrument instrument;
    private final TclThread tclThread;

    private final JButton save;
    private final JButton load;
    private final JPositions singleView;
    private final JPositions multiView;
    private final JRadioButton single;
    private final JRadioButton multiple;

    public JManualDirectBeam(Instrument instrument, TclThread tclThread) {
        super("Manual Direct Beam");
        this.tclThread = tclThread;
        this.instrument = instrument;

        GonioConfig config = instrument.getDetGonio().getGonioConfig();
        // The distance axis is looked up under three capitalisations. If none is found, the table
        // view gets a null validator and only checks that distances are finite numbers.
        Axis axis = config.getAxis("Distance");
        if (axis == null) {
            axis = config.getAxis("distance");
        }
        if (axis == null) {
            axis = config.getAxis("DISTANCE");
        }

        Validator validator = null;
        if (axis == null) {
            Logger.getLogger(JManualDirectBeam.class).warn("Could not find a distance axis for the instrument.  No validation will take place for direct beam information.");
        } else {
            validator = axis.getPositionValidator();
        }

        multiView = new JMultiDBPositions(validator);
        singleView = new JSingleDBPosition();

        save = new JButton("Save");
        save.addActionListener(this);
        load = new JButton("Get from server");
        load.addActionListener(this);
        JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 0));
        buttons.add(load);
        buttons.add(save);
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonRow.add(buttons);

        single = new JRadioButton("Single position");
        multiple = new JRadioButton("Multiple positions");
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(single);
        buttonGroup.add(multiple);
        single.setSelected(true);

        // Single is selected at the start, so only the single view's warnings are composed here
        // initially.
        warningSupport.addComposite(singleView.getWarningSupport());

        single.addActionListener(this);
        multiple.addActionListener(this);

        // Column 1 is a fixed 40-pixel indent, so the views placed in column 3 sit under their
        // radio buttons, which span columns 1 to 3. Rows 1 and 5 hold the radio buttons, and rows
        // 3 and 7 hold the views.
        TableLayout layout = new TableLayout(new double[][]{{5, 40, 5, TableLayout.FILL, 5},
                {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                        TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                        TableLayout.FILL, 5, TableLayout.PREFERRED, 5}});
        setLayout(layout);

        add(single, "1 1 3 1");
        add(singleView, "3 3");
        add(multiple, "1 5 3 5");
        add(multiView, "3 7");
        add(new JLine(), "1 9 3 9");
        add(buttonRow, "1 11 3 11");

        warningSupport.addBusyStateType("xtal", "Instrument server is in use");
        warningSupport.addComponent(save);
        warningSupport.addComponent(load);

        // Skipped while the instrument is in use; the Get from server button can still trigger the
        // same load later.
        if (instrument.getState() != Instrument.IN_USE) {
            getFromServer();
        }
    }

    /**
     * Queues a GetDirectBeam request and blocks until the Tcl thread has evaluated it, then parses
     * the result string and hands it to load. Parse and missing-key failures are only printed, so
     * the views keep their previous contents.
     */
    private void getFromServer() {
        TclEvalEvent event = new TclEvalEvent(tclThread, this, "Instrument Action = GetDirectBeam");
        tclThread.queueEventAndWait(event);
        TclParams params = null;
        try {
            params = new TclParams(event.getResultString());
            load(params);
        } catch (KeyNotFoundException e) {
            e.printStackTrace();
        } catch (ValueFormatException e) {
            e.printStackTrace();
        } catch (TclParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the positions from whichever view is selected and sends them as the Positions array,
     * with this panel as the source for eval.
     */
    private void save() {
        InstrTclParams params = new InstrTclParams();
        params.setAsync(true);
        params.setAction("SetDirectBeam");
        BigDecimal[] positions = null;
        if (single.isSelected()) {
            positions = singleView.getPositions();
        } else {
            positions = multiView.getPositions();
        }
        params.putArray("Positions", positions);
        tclThread.eval(params.toString(), this);
    }

    /**
     * A first value of exactly zero marks a single position and fills the single view; any other
     * value is read as distance, x, y triples for the table. doClick fires the radio button's
     * action, so singleChanged runs and the enable state and warnings match the loaded data.
     */
    private void load(TclParams params) throws KeyNotFoundException, ValueFormatException {
        BigDecimal[] positions = params.getBigDecimalArray("Positions");
        if (positions[0].doubleValue() == 0) {
            singleView.setPositions(positions);
            single.doClick();
        } else {
            multiView.setPositions(positions);
            multiple.doClick();
        }
    }

    /**
     * Only the active view's warnings are composed at any one time, so errors in the disabled view
     * do not affect this panel's state.
     */
    private void singleChanged() {
        boolean isSingle = single.isSelected();

        singleView.setEnabled(isSingle);
        multiView.setEnabled(!isSingle);

        WarningSupport componentWarning = singleView.getWarningSupport();
        WarningSupport tableWarning = multiView.getWarningSupport();

        if (isSingle) {
            warningSupport.addComposite(componentWarning);
            warningSupport.removeComposite(tableWarning);
        } else {
            warningSupport.removeComposite(componentWarning);
            warningSupport.addComposite(tableWarning);
        }
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == single) {
            singleChanged();
        } else if (event.getSource() == multiple) {
            singleChanged();
        } else if (event.getSource() == save) {
            save();
        } else if (event.getSource() == load) {
            getFromServer();
        }
    }

    /**
     * Contract shared by the two views: getPositions returns the view's content as a BigDecimal
     * array, and setPositions replaces it. In the table view the array holds flattened distance,
     * x, y triples.
     */
    abstract static class JPositions extends JValidatingPanel {
        public JPositions(String title) {
            super(title);
        }

        public JPositions(String title, String description) {
            super(title, description);
        }

        public abstract BigDecimal[] getPositions();

        public abstract void setPositions(BigDecimal[] positions);
    }
}
