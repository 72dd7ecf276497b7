/*
 * Edits the instrument's list of special pins on a Swing options page. The list model
 * `specialPins` is a working copy. `restore()` fills it from `inst.getSpecialPins()`, the New,
 * Edit and Remove buttons change only the model through `actionPerformed`, and `save()` writes the
 * model back with `inst.setSpecialPins`. One `editPinPanel` holding the code and label fields
 * serves as the body of both the new and edit dialogs, so its fields are cleared or preloaded
 * before each dialog opens.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.swing.TableLayout;

public class JInstrumentOptionsPanel extends JPanel implements OptionSet, ActionListener
{

    private final Instrument inst;

    /**
     * Working copy of the pins shown in the list; only `save()` hands its contents to the
     * instrument.
     */
    private DefaultListModel<Position> specialPins = new DefaultListModel<Position>();
    private final JList<Position> specialPinsList = new JList<Position>(specialPins);
    private final JButton newPinButton = new JButton("New...");
    private final JButton editPinButton = new JButton("Edit...");
    private final JButton removePinButton = new JButton("Remove");
    /**
     * Built once in the constructor and reused by both the New and Edit dialogs, so its two text
     * fields keep whatever text was last put in them.
     */
    private final JPanel editPinPanel;
    private final JTextField pinCode = new JTextField(5);
    private final JTextField pinLabel = new JTextField(25);

    public JInstrumentOptionsPanel(Instrument inst)
    {
        super(new BorderLayout(5,5));

        this.inst = inst;

        // add handlers
        newPinButton.addActionListener(this);
        editPinButton.addActionListener(this);
        removePinButton.addActionListener(this);
        // Single selection keeps `getSelectedIndex` pointing at one pin, which the insert, replace
        // and remove steps in `actionPerformed` rely on.
        specialPinsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        specialPinsList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {

                // deselect if the click wasn't inside a cell
                int lastVisible = specialPinsList.getLastVisibleIndex();
                // An empty list has no last visible cell to measure against, so the click is
                // ignored.
                if (lastVisible < 0) return;
                Rectangle cellBounds = specialPinsList.getCellBounds(lastVisible, lastVisible);
                // Only clicks below the bottom edge of the last visible cell clear the selection.
                // For example, with that cell at y=40 and height 20, a click at y=65 clears it and
                // one at y=50 does not. With no selection, New appends instead of inserting.
                if (e.getPoint().y > cellBounds.y + cellBounds.height) {
                    specialPinsList.clearSelection();
                }
            }
        });

        // special pin panel
        editPinPanel = new JPanel( new TableLayout(new double[][] {{TableLayout.PREFERRED,5,TableLayout.PREFERRED},
                                                                   {TableLayout.PREFERRED,5,TableLayout.PREFERRED}}));

        editPinPanel.add(new JLabel("Code:"), "0 0");
        editPinPanel.add(pinCode, "2 0");
        editPinPanel.add(new JLabel("Label:"), "0 2");
        editPinPanel.add(pinLabel, "2 2");

        JPanel buttonPanel = new JPanel(new GridLayout(0,1,5,5));
        buttonPanel.add(newPinButton);
        buttonPanel.add(editPinButton);
        buttonPanel.add(removePinButton);

        // special pins panel
        JPanel pinPanel = new JPanel(new BorderLayout(5,2));
        pinPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Special Pins"),
                                                              BorderFactory.createEmptyBorder(0,5,5,5)));
        pinPanel.add(new JLabel("Defined special pins:"), BorderLayout.NORTH);
        pinPanel.add(specialPinsList);
        pinPanel.add(buttonPanel, BorderLayout.EAST);

        add(pinPanel);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == newPinButton)
        {
            // The shared panel would otherwise still show the last pin that was edited.
            pinCode.setText(null);
            pinLabel.setText(null);

            if (JOptionPane.showConfirmDialog(this, editPinPanel, "New Special Pin", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;

            try
            {
                // If the `Position` constructor throws on this code and label text, the catch
                // below returns and the pin is not added.
                Position pin = new Position(pinCode.getText(), pinLabel.getText());

                // With no selection the new pin goes to the end. Otherwise it is inserted at the
                // selected index, which moves the selected pin and every pin after it down one
                // place.
                if (specialPinsList.isSelectionEmpty())
                {
                    specialPins.addElement(pin);
                }
                else
                {
                    specialPins.add(specialPinsList.getSelectedIndex(), pin);
                }
            }
            catch (Exception ie)
            {
                return;
            }

        }
        else if (e.getSource() == editPinButton)
        {
            Position pin = specialPinsList.getSelectedValue();
            if (pin == null) return;

            pinCode.setText(pin.getCode());
            pinLabel.setText(pin.getLabel());

            if (JOptionPane.showConfirmDialog(this, editPinPanel, "Edit Special Pin", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;

            try
            {
                pin = new Position(pinCode.getText(), pinLabel.getText());
                // The old `Position` is replaced at the selected index by a new one, not changed
                // in place. A throwing constructor leaves the old pin untouched.
                specialPins.setElementAt(pin, specialPinsList.getSelectedIndex());
            }
            catch (Exception ie)
            {
                return;
            }
        }
        else if (e.getSource() == removePinButton && !specialPinsList.isSelectionEmpty())
        {
            specialPins.remove(specialPinsList.getSelectedIndex());
        }
    }

    public JComponent getComponent()
    {
        return this;
    }

    public String getName()
    {
        // This overrides `Component.getName`, so the Swing component name is also "Robot".
        return "Robot";
    }

    public void save() throws Exception
    {
        // `copyInto` needs an array at least as long as the model, so it is sized to
        // `specialPins.size()`.
        Position[] pins = new Position[specialPins.size()];
        specialPins.copyInto(pins);
        inst.setSpecialPins(pins);
    }

    public void restore()
    {
        Position[] pins = inst.getSpecialPins();
        // Clearing first keeps repeated restores from piling up duplicate pins.
        specialPins.clear();
        for (int i = 0;i < pins.length;i++) specialPins.addElement(pins[i]);
    }
}
