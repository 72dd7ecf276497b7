/*
 * Turns an instrument command into the short text shown on the status bar. A static map, filled
 * once when the class loads, links command names to message objects. Most of them return fixed
 * text, while MoveCrys and MoveDet name the first axis being moved. A command without an entry is
 * shown by its own name.
 */
package rentarel.ssi.instrument;

import java.util.HashMap;
import java.util.Map;

import rentarel.ssi.core.tcl.TclParams;

public class InstrServerUtils {

    public static final String
            NEEDS_INIT = "NeedsInitialization";
    public static final String
            CHANGE_WORKING_DIR = "ChangeWorkingDirectory";
    public static final String
            COLLECT_IMAGES = "CollectImages";
    public static final String INIT = "Init";
    public static final String IMAGE_COLLECTED = "ImageCollected";
    public static final String IMAGE_TAKEN = "ImageTaken";

    /**
     * Raw map from command name to StatusMessage, written only by the static initializer.
     */
    private static final Map statusMessages = new HashMap();

    static {
        mapStatusMessage(COLLECT_IMAGES, "Collecting images");
        mapStatusMessage(INIT, "Initializing instrument");
        mapStatusMessage("DatumDet", "Datuming detector goniometer");
        mapStatusMessage("DatumCrys", "Datuming crystal goniometer");
        mapStatusMessage("OpenShutterAndWait", "Shutter is open");
        mapStatusMessage("ExposeAndRead", "Expose and read");
        mapStatusMessage("GetInstrumentParameters",
                         "Retrieving instrument information");
        // Rotation axis names take precedence over translation axis names, so CrysRotAxisNames {A,
        // B} gives Moving A. Any exception, such as a missing key or an empty array, keeps the
        // generic text.
        mapStatusMessage("MoveCrys", new StatusMessage() {
            public String getMessage(TclParams params) {
                String message = "Moving crystal goniometer";
                try {
                    if (params.containsKey("CrysRotAxisNames")) {
                        String axes[] =
                                params.getStringArray("CrysRotAxisNames");
                        message = "Moving " + axes[0];
                    } else {
                        String axes[] =
                                params.getStringArray("CrysTransAxisNames");
                        message = "Moving " + axes[0];
                    }
                } catch (Exception e) {
                    // Ignore
                }
                return message;
            }
        });
        // Same rule for the detector: DetRotAxisNames first, then DetTransAxisNames, with the
        // generic text on any exception.
        mapStatusMessage("MoveDet", new StatusMessage() {
            public String getMessage(TclParams params) {
                String message = "Moving detector goniometer";
                try {
                    if (params.containsKey("DetRotAxisNames")) {
                        String axes[] =
                                params.getStringArray("DetRotAxisNames");
                        message = "Moving " + axes[0];
                    } else {
                        String axes[] =
                                params.getStringArray("DetTransAxisNames");
                        message = "Moving " + axes[0];
                    }
                } catch (Exception e) {
                    // Ignore
                }
                return message;
            }
        });
    }

    /**
     * An unmapped command such as NeedsInitialization comes back as its own name, which is the
     * value executeImpl compares against to keep it off the status bar.
     */
    public static String getStatusMessage(TclParams tclParams) {
        String status = tclParams.getCommand();
        StatusMessage statusMsg =
                (StatusMessage) statusMessages.get(tclParams.getCommand());
        if (statusMsg != null)
            status = statusMsg.getMessage(tclParams);
        return status;
    }

    private static void mapStatusMessage(String command, String message) {
        mapStatusMessage(command, new DefaultStatusMessage(message));
    }

    private static void mapStatusMessage(String command, StatusMessage message) {
        statusMessages.put(command, message);
    }

    private static interface StatusMessage {
        public String getMessage(TclParams params);
    }

    /**
     * Ignores the parameters and always returns the text it was built with.
     */
    private static class DefaultStatusMessage implements StatusMessage {
        private final String message;

        public DefaultStatusMessage(String message) {
            this.message = message;
        }

        public String getMessage(TclParams params) {
            return message;
        }
    }
}
