/*
 * Builds panels that pair a title component with a contents component, replaces one of them after
 * construction, and checks that the old component is detached, the new one belongs to the panel,
 * and layout gives it room.
 */
package rentarel.ssi.core.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * A panel headed by a title component, whose title and contents can be replaced once built.
 */
public class JComponentTitledPanelTest {

	@Test
	public void contentsAreReplacedAndLaidOut() {
		JLabel old = new JLabel("old");
		JLabel contents = new JLabel("new");
		JComponentTitledPanel panel = new JComponentTitledPanel(new JLabel("Title"), old);
		panel.setContents(contents);
		panel.setSize(200, 100);
		// Calling doLayout directly lays out the panel without showing it, so the new contents get
		// a real size that the last assertion can check.
		panel.doLayout();
		assertSame(contents, panel.getContents());
		assertNull(old.getParent());
		assertSame(panel, contents.getParent());
		assertTrue(contents.getWidth() > 0);
	}

	@Test
	public void preferredSizeHoldsContentsAndBorder() {
		JLabel contents = new JLabel("contents");
		JComponentTitledPanel panel = new JComponentTitledPanel(new JLabel("Title"), contents);
		// Sizing the panel to its own preferred size must leave the contents their full preferred
		// height, besides the title and any border.
		panel.setSize(panel.getPreferredSize());
		panel.doLayout();
		assertEquals(contents.getPreferredSize().height, contents.getHeight());
	}

	@Test
	public void titleIsReplaced() {
		JLabel old = new JLabel("Old");
		JLabel title = new JLabel("New");
		JComponentTitledPanel panel = new JComponentTitledPanel(old, new JLabel("contents"));
		panel.setTitle(title);
		assertSame(title, panel.getTitle());
		assertNull(old.getParent());
		assertSame(panel, title.getParent());
		// Two children, the title and the contents, shows that the old title was removed and not
		// kept beside the new one.
		assertEquals(2, panel.getComponentCount());
	}
}
