/*
 * Table view for multiple direct beam positions, where each row holds a distance in millimetres
 * and an x and y pixel position as BigDecimal values. Rows cannot be edited in place. Add and Edit
 * open a modal JEntry dialog that validates the three fields, and Remove deletes the selected
 * rows. A model listener keeps a warning on the table while it is empty, and a selection listener
 * enables Edit for exactly one selected row and Remove for one or more. getPositions and
 * setPositions convert between the rows and a flat array of triples, the form JManualDirectBeam
 * sends to and reads from the server.
 */
package rentarel.ssi.instrument.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JLine;
import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.instr.Validator;

class JMultiDBPositions extends JManualDirectBeam.JPositions implements ActionListener {
    /**
     * Checks distances typed in the entry dialog. It may be null, in which case any finite
     * distance is accepted.
     */
    private final Validator validator;
    /**
     * Cells are read-only, so every change goes through the entry dialog and is validated there.
     */
    private final DefaultTableModel model = new DefaultTableModel() {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table;
    private final JButton add;
    private final JButton edit;
    private final JButton remove;

    public JMultiDBPositions(Validator validator) {
        super("Multiple Direct Beam Positions");

        this.validator = validator;
        add = new JButton("Add");
        edit = new JButton("Edit");
        remove = new JButton("Remove");

        table = new JTable();
        table.setModel(model);
        model.addColumn("Distance (mm)");
        model.addColumn("X (pixels)");
        model.addColumn("Y (pixels)");

        final WarningSupport warningManager = getWarningSupport();
        // Registered before any rows exist. From the first model change on, the listener below
        // either removes this entry or replaces it with a message.
        warningManager.putError(table, null);
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (model.getRowCount() > 0) {
                    warningManager.remove(table);
                } else {
                    warningManager.putError(table, "There must be at least one entry in the table");
                }
            }
        });
        add.addActionListener(this);
        edit.setEnabled(false);
        edit.addActionListener(this);
        remove.setEnabled(false);
        // Example: selecting two rows enables Remove and disables Edit, because Edit reads a
        // single row.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                remove.setEnabled(table.getSelectedRows().length > 0);
                edit.setEnabled(table.getSelectedRows().length == 1);
            }
        });
        remove.addActionListener(this);

        JPanel panel = new JPanel(new GridLayout(1, 3, 5, 0));
        panel.add(add);
        panel.add(edit);
        panel.add(remove);

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonRow.add(panel);

        TableLayout layout = new TableLayout(new double[][]{{5, TableLayout.FILL, 5},
                {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}});
        setLayout(layout);

        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(300, 200));
        add(buttonRow, "1 1");
        add(scroller, "1 3");
    }

    /**
     * Disabling forces Edit and Remove off, so re-enabling recomputes them from the current
     * selection rather than restoring their earlier state.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
        add.setEnabled(enabled);
        if (enabled) {
            remove.setEnabled(table.getSelectedRows().length > 0);
            edit.setEnabled(table.getSelectedRows().length == 1);
        } else {
            edit.setEnabled(false);
            remove.setEnabled(false);
        }
    }

    /**
     * Dispatches on the action command, which is the button label, so renaming a button also
     * requires changing the matching string here.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals("Add")) {
            JEntry entry = new JEntry();
            if (entry.display(SwingUtilities.getRoot(this))) {
                // BigDecimal.valueOf(double) uses the double's canonical string form, so typing
                // 0.1 stores 0.1.
                BigDecimal distance = BigDecimal.valueOf(entry.distance());
                BigDecimal x = BigDecimal.valueOf(entry.x());
                BigDecimal y = BigDecimal.valueOf(entry.y());
                model.addRow(new Object[]{distance, x, y});
            }
        } else if (event.getActionCommand().equals("Remove")) {
            int[] rows = table.getSelectedRows();
            // remove from the bottom up so earlier removals don't shift the remaining indices
            for (int i = rows.length - 1; i >= 0; i--) {
                model.removeRow(rows[i]);
            }
        } else if (event.getActionCommand().equals("Edit")) {
            // Edit is enabled only when exactly one row is selected, so index 0 is that row.
            int row = table.getSelectedRows()[0];
            BigDecimal distance = (BigDecimal) model.getValueAt(row, 0);
            BigDecimal x = (BigDecimal) model.getValueAt(row, 1);
            BigDecimal y = (BigDecimal) model.getValueAt(row, 2);
            JEntry entry = new JEntry(distance, x, y);
            if (entry.display(SwingUtilities.getRoot(this))) {
                distance = BigDecimal.valueOf(entry.distance());
                x = BigDecimal.valueOf(entry.x());
                y = BigDecimal.valueOf(entry.y());
                // Removing and then inserting at the same index keeps the edited row at its place
                // in the table order.
                model.removeRow(row);
                model.insertRow(row, new Object[]{distance, x, y});
            }
        }
    }

    /**
     * Flattens the rows into consecutive triples. For example, rows (100, 512, 510) and (200, 520,
     * 505) give [100, 512, 510, 200, 520, 505]. An empty table yields an empty array.
     */
    public BigDecimal[] getPositions() {
        BigDecimal[] positions = new BigDecimal[model.getRowCount() * 3];

        for (int row = 0; row < model.getRowCount(); row++) {
            positions[row * 3] = (BigDecimal) model.getValueAt(row, 0);
            positions[row * 3 + 1] = (BigDecimal) model.getValueAt(row, 1);
            positions[row * 3 + 2] = (BigDecimal) model.getValueAt(row, 2);
        }

        return positions;
    }

    /**
     * Clears the table, then adds one row for each full triple. Integer division drops any
     * leftover values: seven values give two rows, and the seventh value is ignored.
     */
    public void setPositions(BigDecimal[] positions) {
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }

        for (int i = 0; i < positions.length / 3; i++) {
            BigDecimal[] row = new BigDecimal[3];
            System.arraycopy(positions, i * 3, row, 0, 3);
            model.addRow(row);
        }
    }

    /**
     * Modal form for one position. All three fields start in error with OK disabled. Each document
     * change revalidates its own field, and OK is enabled whenever the warning support holds no
     * errors.
     */
    private class JEntry extends JPanel implements ActionListener, DocumentListener {
        private final JTextField distance;
        private final JTextField x;
        private final JTextField y;
        private final JButton ok;
        private final JButton cancel;
        /**
         * Set by the button handler just before the dialog is disposed, and returned from display.
         */
        private boolean accepted;
        private final WarningSupport warningManager;
        private JDialog dlg;

        public JEntry() {
            super();

            distance = new JTextField();
            x = new JTextField();
            y = new JTextField();
            ok = new JButton("OK");
            cancel = new JButton("Cancel");

            TableLayout layout = new TableLayout(new double[][]{{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
                                                                {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                                 TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                                                 TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}});
            setLayout(layout);

            warningManager = new WarningSupport();
            warningManager.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    ok.setEnabled(warningManager.getErrors().length == 0);
                }
            });
            warningManager.putError(distance, null);
            warningManager.putError(x, null);
            warningManager.putError(y, null);
            JHeadingPanel heading = new JHeadingPanel("Enter direct beam position", warningManager);

            distance.getDocument().addDocumentListener(this);
            x.getDocument().addDocumentListener(this);
            y.getDocument().addDocumentListener(this);

            ok.setEnabled(false);

            JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 0));
            buttonPanel.add(ok);
            buttonPanel.add(cancel);

            JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            buttonRow.add(buttonPanel);

            add(heading, "1 1 3 1");
            add(new JLine(), "1 3 3 3");
            add(new JLabel("Distance:"), "1 5");
            add(distance, "3 5");
            add(new JLabel("x (pixels)"), "1 7");
            add(x, "3 7");
            add(new JLabel("y (pixels)"), "1 9");
            add(y, "3 9");
            add(buttonRow, "1 11 3 11");
        }

        /**
         * setText fires document events, so the prefilled values are validated at once, and OK
         * becomes enabled if all three pass.
         */
        public JEntry(BigDecimal distance, BigDecimal x, BigDecimal y) {
            this();

            this.distance.setText(distance.toString());
            this.x.setText(x.toString());
            this.y.setText(y.toString());
        }

        /**
         * Builds a modal dialog around this panel, so setVisible blocks until actionPerformed
         * disposes the dialog. The button listeners are attached only for the length of this call
         * and removed afterwards, so showing the same entry again does not register them twice. A
         * parent that is not a Frame is cast to Dialog.
         */
        public boolean display(Component parent) {
            if (parent instanceof Frame) {
                dlg = new JSmartDialog((Frame) parent, "Direct Beam Entry");
            } else {
                dlg = new JSmartDialog((Dialog) parent, "Direct Beam Entry");
            }
            dlg.setModal(true);
            dlg.getContentPane().add(this);
            ok.addActionListener(this);
            cancel.addActionListener(this);
            dlg.pack();

            dlg.setVisible(true);

            ok.removeActionListener(this);
            cancel.removeActionListener(this);

            return accepted;
        }

        /**
         * Parses the field text. Callers in this class read these values only after display
         * returns true, which requires OK, and OK is enabled only while all fields are valid.
         */
        public double distance() {
            return Double.parseDouble(distance.getText());
        }

        public double x() {
            return Double.parseDouble(x.getText());
        }

        public double y() {
            return Double.parseDouble(y.getText());
        }

        /**
         * Any source other than OK, meaning Cancel, counts as a rejection.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == ok) {
                accepted = true;
            } else {
                accepted = false;
            }
            dlg.dispose();
        }

        public void changedUpdate(DocumentEvent ignored) {
            docChanged(ignored);
        }

        public void insertUpdate(DocumentEvent ignored) {
            docChanged(ignored);
        }

        public void removeUpdate(DocumentEvent ignored) {
            docChanged(ignored);
        }

        /**
         * Chooses the field by comparing the event's document with each field's document. Double
         * parsing accepts strings such as NaN and Infinity, which is why the explicit checks are
         * needed. For x and y, zero is allowed and only negatives are refused, so -1 gives the
         * positive-number message. Empty text throws NumberFormatException and is reported as not
         * a number.
         */
        private void docChanged(DocumentEvent event) {
            if (event.getDocument() == distance.getDocument()) {
                try {
                    Double value = Double.valueOf(distance.getText());
                    String msg = null;
                    // Without a validator, any finite distance is accepted. A non-null message
                    // from getValid marks the field as in error.
                    if (value.isNaN() || value.isInfinite()) {
                        msg = "Distance must be a number";
                    } else if (validator != null) {
                        msg = validator.getValid(value, null);
                    }
                    if (msg != null) {
                        warningManager.putError(distance, msg);
                    } else {
                        warningManager.remove(distance);
                    }
                } catch (NumberFormatException e) {
                    warningManager.putError(distance, "Distance must be a number");
                }
            } else if (event.getDocument() == x.getDocument()) {
                try {
                    double value = Double.parseDouble(x.getText());
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        warningManager.putError(x, "x must be a number");
                    } else if (value < 0) {
                        warningManager.putError(x, "x must be a positive number");
                    } else {
                        warningManager.remove(x);
                    }
                } catch (NumberFormatException e) {
                    warningManager.putError(x, "x must be a number");
                }
            } else if (event.getDocument() == y.getDocument()) {
                try {
                    double value = Double.parseDouble(y.getText());
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        warningManager.putError(y, "y must be a number");
                    } else if (value < 0) {
                        warningManager.putError(y, "y must be a positive number");
                    } else {
                        warningManager.remove(y);
                    }
                } catch (NumberFormatException e) {
                    warningManager.putError(y, "y must be a number");
                }
            }
        }
    }
}
