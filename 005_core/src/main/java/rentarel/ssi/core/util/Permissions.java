package rentarel.ssi.core.util;

import java.util.StringTokenizer;

/**
 * Represents a set of permissions.  This class is backed by a Configuration file
 * on disk.  All entries in the configuration file are used as keys to a particular
 * feature you wish to turn on or off.  For example "run.retry".  The values have
 * a comma separated list of usernames who should be allowed to access that feature.
 * Usernames are compared case-sensitively against the user.name property.
 * <br><br>You can get a default instance of this class that is stored at ./.permissions.
 * As this is not very secure, you shouldn't rely too heavily on this method when
 * you are trying to restrict access to a particular part of code.
 */
public class Permissions 
{
	/**
	 * Loaded once when the class loads. The path is relative to the process's current directory.
	 */
	private static final Permissions DEFAULT_INSTANCE = new Permissions("./.permissions");
	
	/**
	 * Returns the default instance of this class.  This default instance is stored
	 * to ./.permissions.  The file format is simply a Configuration file.
	 * @see Configuration
	 */
	public static Permissions getDefaultInstance()
	{
		return DEFAULT_INSTANCE;
	}
	
	private final String username;
	private final Configuration entries;
	
	public Permissions(String filename)
	{
		// The user name is captured once at construction, and later checks without a name use it.
		username = System.getProperty("user.name");
		entries = Configuration.fromFile(filename, true);
	}
	
	/**
	 * @param key the name of a feature you wish to turn on or off
	 * @return true if has the right username
	 */
	public boolean hasPermissions(String key)
	{
		return hasPermissions(key, username);
	}
	
	/**
	 * @param key the name of a feature you wish to turn on or off
	 * @param returnTrueByDefault true if this action should be allowed
	 * when the key does not exist
	 * @return true if has the right username
	 */
	public boolean hasPermissions(String key, boolean returnTrueByDefault)
	{
		// Passing "all" as the default grants every user when the key is missing from the file.
		if (returnTrueByDefault)
			return hasPermissions(key, username, "all");
		else
			return hasPermissions(key, username, null);
	}
	
	/**
	 * @param key the name of a feature you wish to turn on or off
	 * @param username the username
	 * @return true if has the right username
	 */
	public boolean hasPermissions(String key, String username)
	{
		return hasPermissions(key, username, null);
	}
	
	/**
	 * @param key the name of a feature you wish to turn on or off
	 * @param username the username
	 * @param defaultValue the values to return if the key cannot
	 * be found
	 * @return true if has the right username
	 */
	public boolean hasPermissions(String key, String username, String defaultValue)
	{
		String value = entries.get(key, defaultValue);
		// Commas and spaces both separate names, so "a, b" gives the two tokens "a" and "b". An
		// empty entry grants nobody.
		StringTokenizer st = new StringTokenizer(value, ", ");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			// "all" grants every user, wherever it appears in the list.
			if (token.equals("all"))
				return true;
			else if (token.equals(username))
				return true;
		}
		
		return false;
	}
}
