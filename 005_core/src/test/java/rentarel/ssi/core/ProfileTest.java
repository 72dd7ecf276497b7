package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import rentarel.ssi.core.event.ProfileListener;
import rentarel.ssi.core.swing.JMainFrame;
import rentarel.ssi.core.swing.JView;

/**
 * File > Profile: the default profile is found, and an exported profile imports back. The default
 * profile places the views that File > Open brings forward.
 */
public class ProfileTest {

	@Test
	public void defaultProfileLoadsAndExportImportsBack() throws Exception {
		PrefProfile.setApplicationName("SSI");
		assertTrue(PrefProfile.applicationRoot().node("null").get("viewList", "").contains("Messages"));

		File file = File.createTempFile("profile", ".xml");
		final boolean[] changed = { false };
		ProfileListener listener = new ProfileListener() {
			public void profileChanging() {
			}

			public void profileChanged() {
				changed[0] = true;
			}
		};
		try {
			PrefProfile.applicationRoot().put("key", "exported");
			PrefProfile.exportProfile(file);
			PrefProfile.applicationRoot().put("key", "changed");
			PrefProfile.addProfileListener(listener);
			PrefProfile.importProfile(file);
			assertEquals("exported", PrefProfile.applicationRoot().get("key", null));
			assertTrue(changed[0]);
		} finally {
			PrefProfile.removeProfileListener(listener);
			PrefProfile.applicationRoot().removeNode();
			file.delete();
		}
	}

	@Test
	public void defaultProfilePlacesTheImageViewer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// A fresh start imports the default profile. The windows of earlier tests read the current
		// application's root while it imports, so that root must not be the removed one.
		PrefProfile.setApplicationName("ProfileTest" + System.nanoTime());
		Preferences.userRoot().node("/rentarel/ssi/profile/SSI").removeNode();
		PrefProfile.setApplicationName("SSI");
		final JView view = new JView("Image Viewer");
		final JMainFrame[] frame = new JMainFrame[1];
		final Visualization[] visualization = new Visualization[1];
		final boolean[] shown = { false };
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = JMainFrame.createDockedFrame("SSI", (TaskModule) new ModuleManager().load(new TaskModule()));
					visualization[0] = frame[0].getVisualization().createVisualization();
					visualization[0].registerView(view);
				}
			});
			// once the frame has laid out its views, as File > Open > Open image... does
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					shown[0] = visualization[0].bringViewToFront(view);
					frame[0].dispose();
				}
			});
			assertTrue(shown[0]);
		} finally {
			PrefProfile.applicationRoot().removeNode();
		}
	}
}
