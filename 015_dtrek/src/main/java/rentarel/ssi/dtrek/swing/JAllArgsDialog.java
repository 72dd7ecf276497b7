/*
 * Declares a dialog type that adds nothing to JDialog.
 */
package rentarel.ssi.dtrek.swing;

import javax.swing.JDialog;

public class JAllArgsDialog extends JDialog {
}
