/*
 * Adapts Task to CameraMan work. The executing thread injects the CameraMan with
 * setCameraManClient, and run() then passes it to the subclass and stores the returned object as
 * the result or an IOException as the error.
 */
package rentarel.ssi.hardware.camera;

import java.io.IOException;

import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.core.util.concurrent.Task;

public abstract class CameraManTask extends Task {
    private CameraMan cameraMan = null;

    protected void setCameraManClient(CameraMan cameraMan) {
        this.cameraMan = cameraMan;
    }

    /** Runs the task, calls the abstract run method for implementation. */
    protected void run() {
        try {
            setResult(run(cameraMan));
        } catch (IOException ex) {
            setError(ex);
        }
    }


    protected abstract Object run(CameraMan cameraMan) throws IOException;
}
