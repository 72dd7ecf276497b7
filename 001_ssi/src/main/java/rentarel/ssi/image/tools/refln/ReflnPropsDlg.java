/*
 * Keeps one shared, non-modal dialog that lists the fields of a reflection record in a table.
 * display creates the dialog on demand, owned by the window of the given component, loads the
 * record into its table model and shows it. update only swaps the record in a dialog that already
 * exists and otherwise does nothing. The table's columns come from the header passed when the
 * dialog is built.
 */
package rentarel.ssi.image.tools.refln;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.jdtrektools.refln.Refln;
import rentarel.ssi.jdtrektools.refln.ReflnTableModel;
import rentarel.ssi.jdtrektools.refln.ReflnlistHeader;

/**
 * A dialog displaying the properties of a reflection record.
 */

class ReflnPropsDlg extends JSmartDialog {

        /*-----------------
        Static Data
        -----------------*/
        private static ReflnPropsDlg instance = null;

        /*-----------------
        Instance Data
        -----------------*/
        private ReflnTableModel tableModel;
        /**
         * Header the table model was built from; display compares it by identity to decide whether
         * the dialog can be reused.
         */
        private ReflnlistHeader header;
        
        /*-----------------
        Operations
        -----------------*/

        /*----------------------------
        Construction
        ----------------------------*/
        public static void update(Refln refln) {
                // No dialog is created here, so updates made before the first display call are
                // dropped.
                if (instance != null) {
                        instance.tableModel.setRefln(refln);
                }
        }
        
        public static void display(ReflnlistHeader header, Refln refln,
                        Component parent) {
                // One shared non-modal dialog is built on first use. Later calls reuse it while the
                // header stays the same; a different header rebuilds the dialog with its columns.
                if (instance != null && instance.header != header) {
                        // The old window is disposed so that it releases its native resources
                        // before a new one for the other header takes its place.
                        instance.dispose();
                        instance = null;
                }
                if (instance == null) {
                        // The owner has to be a Frame or a Dialog, because those are the two owner
                        // types the private constructors pass to the superclass.
                        Window w = SwingUtilities.windowForComponent(parent);
                        assert w != null;

                        if (w instanceof Frame) {
                                instance = new ReflnPropsDlg((Frame) w, header);
                        } else if (w instanceof Dialog) {
                                instance = new ReflnPropsDlg((Dialog) w, header);
                        } else {
                                assert false;
                        }
                }
                instance.tableModel.setRefln(refln);
                
                // Packing and showing happen only while the dialog is hidden, so an open dialog
                // keeps its current size and position while its contents change.
                if (!instance.isVisible()) {
                        instance.pack();
                        instance.setVisible(true);
                }
        }
 
        private ReflnPropsDlg(Frame owner, ReflnlistHeader header) {
                super(owner, "Reflection properties");
                setModal(false);         
                init(header);
        }

        private ReflnPropsDlg(Dialog owner, ReflnlistHeader header) {
                super(owner, "Reflection properties");
                setModal(false);         
                init(header);
        }

        private void init(ReflnlistHeader header) {
                this.header = header;
                // The model starts with no record; display fills it in straight after
                // construction.
                tableModel = new ReflnTableModel(header, null);
                JTable table = new JTable(tableModel);
                JScrollPane sp = new JScrollPane(table);
                
                getContentPane().add(sp);
        }
       
}
