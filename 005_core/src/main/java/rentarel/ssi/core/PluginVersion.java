package rentarel.ssi.core;

/**
 * The version of a plugin, taken from its directory name: [major].[minor].[service].
 */
public class PluginVersion implements Comparable {
	private final int[] parts = new int[3];

	/**
	 * @param version the version as "x.y.z"
	 */
	public PluginVersion(String version) {
		String[] s = version.split("\\.");
		for (int i = 0; i < parts.length && i < s.length; i++) {
			parts[i] = Integer.parseInt(s[i]);
		}
	}

	public int compareTo(Object o) {
		PluginVersion other = (PluginVersion) o;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != other.parts[i]) {
				return parts[i] < other.parts[i] ? -1 : 1;
			}
		}
		return 0;
	}

	public String toString() {
		return parts[0] + "." + parts[1] + "." + parts[2];
	}
}
