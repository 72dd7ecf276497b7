package rentarel.ssi.actor.gonio;

/**
 * Wraps a failure of a call made through reflection on a gonio plugin.
 */
public class ReflectionException extends Exception {

    public ReflectionException(String message, Exception cause) {
        super(message, cause);
    }

}
