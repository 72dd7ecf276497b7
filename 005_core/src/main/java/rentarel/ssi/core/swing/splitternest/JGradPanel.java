/*
 * Has only a private constructor, so no code outside can create instances.
 */
package rentarel.ssi.core.swing.splitternest;

public class JGradPanel {

	private JGradPanel() {
	}

}
