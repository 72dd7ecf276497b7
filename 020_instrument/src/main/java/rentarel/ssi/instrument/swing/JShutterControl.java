/*
 * Lets the user open the instrument shutter, either for a typed number of seconds when "Timed" is
 * ticked or for the fixed MAX_TIME otherwise. The checkbox switches the seconds field on and off,
 * and changed() re-checks each edit of that field and reports it through the inherited
 * warningSupport. The button calls open(), which passes the chosen duration and this panel to the
 * instrument.
 */
package rentarel.ssi.instrument.swing;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.swing.Utilities;

public class JShutterControl extends JValidatingPanel
{
    /**
     * Duration passed to the instrument whenever the shutter is opened without the Timed box
     * ticked.
     */
    private static final int MAX_TIME = 327;
    private final JButton                 open;
    private final JPanel                  buttonPanel;
    private final JIntegerField		  seconds;
    private final JCheckBox		  timed;
    private final Instrument		  instrument;


    public JShutterControl(Instrument instrument)
    {
        super("Shutter Control");
        this.instrument = instrument;
        timed = new JCheckBox("Timed");
        // The listener reads seconds only when the box is clicked, after the constructor has
        // finished, so by then the field has been assigned even though it is registered first.
        timed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                seconds.setEditable(timed.isSelected());
                seconds.setEnabled(timed.isSelected());
            }
        });
        seconds = new JIntegerField("5");
        // The box starts unticked, so the field starts disabled showing 5 and takes input only
        // once Timed is selected.
        seconds.setEditable(timed.isSelected());
        seconds.setEnabled(timed.isSelected());
        seconds.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { changed(); }
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); } });
        open = new JButton("Open shutter");
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { open(); }
        });
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(open);

        JPanel panel = Utilities.createPanel(timed, seconds, new JLabel("sec"));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(panel);
        add(buttonPanel);

        // The button is registered with Status under the "xtal" key and with the same
        // warningSupport that receives the seconds errors.
        Status.addBusyComponent("xtal", open);
        warningSupport.addComponent(open);
    }

    /**
     * Runs on every insert, removal or attribute change: "0" or "-3" gives the positive-number
     * error, "" or "5s" makes parseInt throw and gives the not-a-number error, and "12" removes
     * the field's entry.
     */
    private void changed()
    {
        try {
            if (Integer.parseInt(seconds.getText()) <= 0) {
                warningSupport.putError(seconds, "Number of open shutter seconds must be a positive number");
            } else {
                warningSupport.remove(seconds);
            }
        } catch (NumberFormatException x) {
            warningSupport.putError(seconds, "Number of open shutter seconds must be a number");
        }
    }

    private void open()
    {
	// When ticked, the typed seconds are parsed again at click time; when unticked, MAX_TIME is
	// used.
	if (timed.isSelected()) {
	    instrument.openShutter(Integer.parseInt(seconds.getText()), this);
	} else {
	    instrument.openShutter(MAX_TIME, this);
	}
    }
}
