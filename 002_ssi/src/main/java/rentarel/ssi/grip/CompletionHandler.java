/*
 * Callback whose executionComplete reports whether an operation succeeded.
 */
package rentarel.ssi.grip;

public abstract class CompletionHandler {

    public abstract void executionComplete(boolean success);
}
