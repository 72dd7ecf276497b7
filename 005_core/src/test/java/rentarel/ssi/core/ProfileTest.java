package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import rentarel.ssi.core.event.ProfileListener;

/**
 * File > Profile: the default profile is found, and an exported profile imports back.
 */
public class ProfileTest {

	@Test
	public void defaultProfileLoadsAndExportImportsBack() throws Exception {
		PrefProfile.setApplicationName("SSI");
		assertEquals("Messages", PrefProfile.applicationRoot().node("null").get("viewList", null));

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
}
