package rentarel.ssi.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Configurations support writing configuration data to file. Default
 * values added to a configuration are added in the order of access.
 * Configurations are mapped to files; repeatedly accessing a configuration
 * of a file that has already been loaded returns the
 * in-memory representation of the same configuration.
 * When the Java Runtime shuts down, the configuration is
 * saved to file. If there is a duplicate entry in a configuration file,
 * the first entry is used and the duplicate is discarded.
 */
public class Configuration
{
    /**
     * Keyed by canonical path, or by absolute path if that fails, so different spellings of one
     * file share one instance.
     */
    private static final HashMap configMap = new HashMap();

    static
    {
        // At JVM exit, each registered configuration is saved if its file can be written. canWrite
        // creates a missing file first, and save writes only modified data. Errors are printed,
        // never rethrown.
        Runtime.getRuntime().addShutdownHook( new Thread( "Configuration shutdown hook" )
        {
            public void run()
            {
                synchronized( Configuration.class )
                {
                    for( Iterator it = configMap.keySet().iterator(); it.hasNext(); )
                    {
                        Configuration config = (Configuration)configMap.get( it.next() );
                        if( config.canWrite() )
                        {
                            try
                            {
                                config.save();
                            }
                            catch( IOException e )
                            {
                                System.err.println( e.getMessage() );
                            }
                        }
                    }
                }
            }
        } );
    }

    /**
     * Returns a configuration mapped to a file. If a configuration has already
     * been mapped to the same file, it is returned.
     */
    public static Configuration fromFile( String path )
    {
        return fromFile( path, true );
    }

    /**
     * Returns a configuration mapped to a file. If a configuration has already
     * been mapped to the same file, it is returned. If the configuration is
     * being created, readOnly is false and the file cannot be written, a warning is
     * written to stderr.
     *
     * The path is relative to the configuration directory specified by the
     * configuration property.
     */
    public static Configuration fromFile( String path, boolean readOnly )
    {
        return fromFile( new File( path ), readOnly );
    }

    /**
     * Returns a configuration mapped to a file. If a configuration has already
     * been mapped to the same file, it is returned.
     *
     * The path is relative to the configuration directory specified by the
     * configuration property.
     */
    public static synchronized Configuration fromFile( File f )
    {
        return fromFile( f, true );
    }

    /**
     * Returns a configuration mapped to a file. If a configuration has already
     * been mapped to the same file, it is returned. If the configuration is
     * being created, readOnly is false and the file cannot be written, a warning is
     * written to stderr.
     *
     * The path is relative to the configuration directory specified by the
     * configuration property.
     */
    public static synchronized Configuration fromFile( File f, boolean readOnly )
    {
        String key;
        try
        {
            // A relative path is resolved against the config.dir system property. If that property
            // is unset, File treats the path as given.
            if( !f.isAbsolute() )
            {
                f = new File( System.getProperty( "config.dir" ), f.getPath() );
            }
            key = f.getCanonicalPath();
        }
        catch( IOException e )
        {
            key = f.getAbsolutePath();
        }
        Configuration config = (Configuration)configMap.get( key );
        // A configuration is registered even when loading fails, leaving it empty. A missing file
        // is never loaded, so modified stays true and the data is written at shutdown.
        if( config == null )
        {
            config = new Configuration( f );
            try
            {
                if( f.exists() )
                {
                    FileInputStream in = new FileInputStream( f );
                    try
                    {
                        config.load( in );
                    }
                    finally
                    {
                        in.close();
                    }
                    // The warning appears only for a new configuration, when readOnly is false and the
                    // existing file is read-only.
                    if( !readOnly && !f.canWrite() )
                    {
                        System.err.println( "Warning: configuration file " +
                                f.getAbsolutePath() + " cannot be written." );
                    }
                }
            }
            catch( IOException e )
            {
                System.err.println( "Configuration error: " + e.getMessage() );
            }
            configMap.put( key, config );
        }
        return config;
    }

    /**
     * Removes a configuration from the global configuration store.
     */
    public static synchronized void release( File f )
    {
        // Must resolve the path exactly as fromFile does, or the key will not match. Once removed,
        // the instance is no longer saved at shutdown, and the next fromFile reads the file again.
        String key;
        try
        {
            if( !f.isAbsolute() )
            {
                f = new File( System.getProperty( "config.dir" ), f.getPath() );
            }
            key = f.getCanonicalPath();
        }
        catch( IOException e )
        {
            key = f.getAbsolutePath();
        }
        configMap.remove( key );

    }

    /**
     * Constructs an empty configuration, mapping it to f.
     */
    protected Configuration( File f )
    {
        if( f == null )
            throw new NullPointerException();
        configFile = f;
    }

    /**
     * Returns the file this configuration is mapped to.
     */
    public File getFile()
    {
        return configFile;
    }

    /**
     * Returns true if this configuration can be saved to file.
     */
    public boolean canWrite()
    {
        // A missing file is created empty, so this check can leave an empty file on disk.
        if( !configFile.exists() )
        {
            try
            {
                configFile.getAbsoluteFile().getParentFile().mkdirs(); // config.dir may not exist yet
                configFile.createNewFile();
            }
            catch( IOException e )
            {
                return false;
            }
        }
        return configFile.canWrite();
    }

    /**
     * Writes this configuration to file.
     */
    public synchronized void save() throws IOException
    {
        // Unmodified data is never rewritten. createNewFile does nothing when the file exists.
        if( modified )
        {
            configFile.getAbsoluteFile().getParentFile().mkdirs(); // config.dir may not exist yet
            configFile.createNewFile(); // recreate if deleted
            FileOutputStream out = new FileOutputStream( configFile );
            store( out );
            out.close();
        }
    }

    /**
     * Clears current configuration data and rereads data
     * from disk
     */
    public synchronized void refresh() throws FileNotFoundException, IOException
    {
        // Discards unsaved changes. Map and lines are cleared first, so if the file cannot be
        // opened the configuration is left empty. load resets modified to false.
        clearLines();
        map.clear();
        FileInputStream in = new FileInputStream( configFile );
        try
        {
            load( in );
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Loads configuration from InputStream.
     */
    protected synchronized void load( InputStream in ) throws IOException
    {
        BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
        String s;

        while( (s = br.readLine()) != null )
        {
            // Every line is kept in order, including comments, blanks and non-entries. store then
            // writes the file back unchanged apart from edited values.
            Line line = appendLine( s );
            if( s.length() != 0 )
            {
                int eq = s.indexOf( '=' );
                if( eq != -1 )
                {
                    // The key is the text before the first '=', the value everything after it,
                    // both trimmed. "  width = 10 " gives width and "10"; "a=b=c" gives a and
                    // "b=c". Keys must start with a Java identifier character, which excludes
                    // lines beginning with '#'.
                    String key = s.substring( 0, eq ).trim();
                    if( key.length() != 0 )
                    {
                        if( Character.isJavaIdentifierStart( key.charAt( 0 ) ) )
                        {
                            String value = s.substring( eq + 1 ).trim();
                            // For a duplicate key only the first entry is mapped. Later lines stay
                            // in the text, but their values are never read or updated.
                            if( !map.containsKey( key ) )
                                map.put( key, new Value( value, line ) );
                        }
                    }
                }
            }
        }
        // Freshly loaded data matches the file, so nothing needs saving until a value changes.
        modified = false;
    }

    /**
     * Writes configuration data to OutputStream.
     */
    protected synchronized void store( OutputStream out ) throws IOException
    {
        if( !modified )
            return;

        PrintWriter w = new PrintWriter( out );
        // Starts at the head sentinel and advances before printing, so the "head line" placeholder
        // is never written.
        for( Line e = lineIterator(); e.hasNext(); )
        {
            e = e.next();
            w.println( e );
        }
        w.flush();
        modified = false;
    }

    /**
     * Returns true if key is found in this configuration.
     */
    public synchronized boolean contains( String key )
    {
        return map.containsKey( key );
    }

    /**
     * Returns the configuration value mapped to key or null
     * if key not found in this configuration. No value will be
     * added.
     */
    public synchronized String peek( String key )
    {
        Object value = map.get( key );
        // Unlike get, this leaves the configuration unchanged.
        return (value == null) ? null : value.toString();
    }

    /**
     * Returns the configuration value mapped to key, or
     * default if key is not found in this configuration.
     * This method as a side-effect adds the default value
     * to the configuration if key is not found.
     */
    public synchronized String get( String key, String ifNotFound )
    {
        Object value = map.get( key );
        if( value == null )
        {
            // A missing key is appended with the default, so the next save writes it. A null
            // default is stored and returned as "".
            add( key, ifNotFound, null );
            return trimValue( ifNotFound );
        }
        else
        {
            return value.toString();
        }
    }

    /**
     * Returns the integer configuration value mapped to key,
     * or default if key is not found in this configuration.
     * This method as a side-effect adds the default value
     * to the configuration if key is not found.
     */
    public synchronized int getInt( String key, int ifNotFound )
    {
        Object value = map.get( key );
        if( value != null )
        {
            try
            {
                // Stored text that does not parse as an int is treated like a missing key and
                // yields ifNotFound.
                return Integer.parseInt( value.toString() );
            }
            catch( NumberFormatException e )
            {
            }
        }
        if( value == null )
            add( key, Integer.toString( ifNotFound ), null );
        return ifNotFound;
    }

    /**
     * Returns the double configuration value mapped to key,
     * or default if key is not found in this configuration.
     * This method as a side-effect adds the default value
     * to the configuration if key is not found.
     */
    public synchronized double getDouble( String key, double ifNotFound )
    {
        Object value = map.get( key );
        if( value != null )
        {
            try
            {
                return Double.parseDouble( value.toString() );
            }
            catch( NumberFormatException e )
            {
            }
        }
        if( value == null )
            add( key, Double.toString( ifNotFound ), null );
        return ifNotFound;
    }

    /**
     * Returns the Boolean configuration value mapped to key,
     * or default if key is not found in this configuration.
     * This method as a side-effect adds the default value
     * to the configuration if key is not found.
     */
    public synchronized boolean getBoolean( String key, boolean ifNotFound )
    {
        Object value = map.get( key );
        if( value != null )
        {
            // Any text other than "true", ignoring case, reads as false.
            return Boolean.valueOf( value.toString() );
        }
        else
        {
            add( key, Boolean.toString( ifNotFound ), null );
            return ifNotFound;
        }
    }

    /**
     * Returns the String[] configuration value mapped to key,
     * or default if key is not found in this configuration. The
     * delimiter argument signifies the delimiter character of the
     * configuration value, and is used to determine the size of the array
     * if key is found.
     * This method as a side-effect adds the default value
     * to the configuration if key is not found, where elements
     * of the default array are delimited by the first character
     * in delimiter.
     */
    public synchronized String[] getStringArray( String key, String delimiter, String[] ifNotFound )
    {
        Object value = map.get( key );
        if( value != null )
        {
            // Every character of delimiter separates tokens, and empty tokens are skipped: "a,,b"
            // with "," gives {"a", "b"}.
            StringTokenizer tokenz = new StringTokenizer( value.toString(), delimiter );
            String[] result = new String[ tokenz.countTokens() ];
            for( int i = 0; i < result.length; i++ )
            {
                result[i] = tokenz.nextToken();
            }
            return result;
        }
        else
        {
            // The default is written with a trailing delimiter: {"a", "b"} with "," becomes
            // "a,b,", which reads back as {"a", "b"}. An empty delimiter throws here unless the
            // array is empty.
            StringBuffer b = new StringBuffer();
            for( int i = 0; i < ifNotFound.length; i++ )
            {
                b.append( ifNotFound[i] );
                b.append( delimiter.charAt( 0 ) );
            }
            add( key, b.toString(), null );
            return ifNotFound;
        }
    }

    /**
     * Sets the configuration value of the key mapped to value.
     * No config comment is added if the key does not currently
     * exist in this configuration.
     */
    public void set( String key, String value )
    {
        set( key, value, null );
    }

    /**
     * Sets the configuration value of the key mapped to value.
     * The config comment is added only if the key does not currently
     * exist in this configuration.
     */
    public synchronized void set( String key, String value, String comment )
    {
        Value keyValue = (Value)map.get( key );
        if( keyValue == null )
        {
            // A new key is appended at the end of the text. An existing key is rewritten on its
            // own line, keeping its position and neighbouring comments, and comment is ignored.
            add( key, value, comment );
        }
        else
        {
            keyValue.setValue( key, value );
        }
    }

    /**
     * Sets the integer configuration value of the key mapped to value.
     * No config comment is added if the key does not currently
     * exist in this configuration.
     */
    public void setInt( String key, int value )
    {
        set( key, Integer.toString( value ), null );
    }

    /**
     * Sets the integer configuration value of the key mapped to value.
     * The config comment is added only if the key does not currently
     * exist in this configuration.
     */
    public void setInt( String key, int value, String comment )
    {
        set( key, Integer.toString( value ), comment );
    }

    /**
     * Sets the double configuration value of the key mapped to value.
     * No config comment is added if the key does not currently
     * exist in this configuration.
     */
    public void setDouble( String key, double value )
    {
        set( key, Double.toString( value ), null );
    }

    /**
     * Sets the double configuration value of the key mapped to value.
     * The config comment is added only if the key does not currently
     * exist in this configuration.
     */
    public void setDouble( String key, double value, String comment )
    {
        set( key, Double.toString( value ), comment );
    }

    /**
     * Sets the Boolean configuration value of the key mapped to value.
     * No config comment is added if the key does not currently
     * exist in this configuration.
     */
    public void setBoolean( String key, boolean value )
    {
        set( key, Boolean.toString( value ), null );
    }

    /**
     * Sets the Boolean configuration value of the key mapped to value.
     * The config comment is added only if the key does not currently
     * exist in this configuration.
     */
    public void setBoolean( String key, boolean value, String comment )
    {
        set( key, Boolean.toString( value ), comment );
    }

    // Private members

    private final HashMap map = new HashMap();
    /**
     * Starts true, so a configuration never loaded from disk is written on save.
     */
    private boolean modified = true;
    private File configFile = null;
    /**
     * Sentinel node that is never written. Real lines start at head.next, and tail points at the
     * last line so appends need no walk.
     */
    private final Line head = new Line( "head line" );
    private Line tail = head;

    private void add( String key, String value, String comment )
    {
        if( comment != null )
        {
            // A blank line separates a commented entry from earlier text, except when the line
            // list is still empty.
            if( !isLineListEmpty() )
                appendLine( "" );
            appendLine( "# " + comment );
        }
        Line line = appendLine( configString( key, value ) );
        Object result = map.put( key, new Value( value, line ) );
        // Each key must map to exactly one line; the assertion checks that add is not used for a
        // key already mapped.
        assert result == null;
        modified = true;
    }

    private Line lineIterator()
    {
        return head;
    }

    private boolean isLineListEmpty()
    {
        return head == tail;
    }

    private Line appendLine( String line )
    {
        tail.next = new Line( line );
        tail = tail.next;
        return tail;
    }

    private void clearLines()
    {
        // Dropping head.next releases the whole chain, while head stays as the sentinel.
        head.next = null;
        tail = head;
    }

    /**
     * Pairs a trimmed value with the text line it came from, so updating the value also rewrites
     * that line.
     */
    private class Value
    {
        private String value;
        private final Line line;

        public Value( String value, Line line )
        {
            this.value = trimValue( value );
            this.line = line;
        }

        public void setValue( String key, String val )
        {
            val = trimValue( val );
            // Setting the same value (after trimming) leaves modified unchanged, so no save is
            // triggered.
            if( val.equals( value ) )
                return;
            value = val;
            modified = true;
            // Replaces the whole line with the standard "key = value" form, dropping any original
            // spacing.
            line.s = configString( key, value );
        }

        public String toString()
        {
            return value;
        }

    }

    private class Line
    {
        private Line next = null;
        private String s;

        public Line( String s )
        {
            assert s != null;
            this.s = s;
        }

        public boolean hasNext()
        {
            return next != null;
        }

        public Line next()
        {
            return next;
        }

        public String toString()
        {
            return s;
        }

    }

    // Statics
    private static String trimValue( String value )
    {
        return ((value == null) ? "" : value.trim());
    }

    private static String configString( String key, String value )
    {
        // Standard entry text: key "width" and value " 10 " give "width = 10".
        return key + " = " + trimValue( value );
    }

}
