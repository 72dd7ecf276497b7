package rentarel.ssi.core.util.plugin;

/**
 * PluginException indicates that an error occurred while communicating with
 * a plug-in module.
 */
public class PluginException extends Exception
{    
    public PluginException(String msg) { super(msg); }

    public PluginException(String msg, Throwable cause) {
        // cause must be non-null. Only its message is kept in the text; the cause itself is not
        // chained.
        super(msg + ": " + cause.getMessage());
    }    
}
