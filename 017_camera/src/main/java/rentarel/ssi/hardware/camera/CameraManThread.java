package rentarel.ssi.hardware.camera;

import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.actor.camera.Loop;
import rentarel.ssi.core.util.concurrent.Task;
import rentarel.ssi.core.util.concurrent.TaskThread;

/**
 * Every CameraMan call runs on this single thread, one at a time. Each public method blocks until
 * its task finishes.
 */
public class CameraManThread extends TaskThread {
    private final CameraMan cameraMan;
    private final Logger logger = Logger.getLogger(this.getClass());


    public CameraManThread(CameraMan cameraMan) {
        super("CameraManThread");
        this.cameraMan = cameraMan;
    }


    /**
     * Gives each CameraManTask the shared CameraMan before it runs. Other task types pass through
     * unchanged.
     */
    protected void prepareTask(Task task) {
        if (task instanceof CameraManTask) {
            ((CameraManTask) task).setCameraManClient(cameraMan);
        }
    }


    /** Initializes the CameraMan, clearing its cached values */
    public void initialize() throws IOException {
        doQueueAndWait(new CameraManTask() {
            // The cameraMan parameter is the CameraMan passed in by prepareTask.
            protected Object run(CameraMan cameraMan) throws IOException {
                cameraMan.init();
                return null;
            }
        });
    }




	/** Gets the center of the beam */
    public Point getBeamCenter(final int camera) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                return cameraMan.getBeamCenter(camera);
            }
        };

	    doQueueAndWait(task);

        // A failed task throws in doQueueAndWait, so this cast is reached only after success.
        return (Point) task.getResult();
	}



    /** Gets the focal value being used for the given camera index */
    public double getFocus(final int camera) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                return new Double(cameraMan.getFocus(camera));
            }
        };

        doQueueAndWait(task);

        // The task boxes the double so it can travel as a task result.
        return ((Double) task.getResult()).doubleValue();
    }



    /** Gets the virtual zoom value */
    public double getZoom(final int camera) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                return new Double(cameraMan.getZoom(camera));
            }
        };

        doQueueAndWait(task);

        return ((Double) task.getResult()).doubleValue();
    }



    /** Returns CameraMan's current image size parameter */
    public int getImageSize(final int camera) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                return new Integer(cameraMan.getImageSize(camera));
            }
        };

        doQueueAndWait(task);

        return ((Integer) task.getResult()).intValue();
    }



    /** Sets the camera focus value if the camera supports focus */
    public void setFocus(final int camera, final double value) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                cameraMan.setFocus(camera, value);
                return null;
            }
        };

        doQueueAndWait(task);
    }



    /** Sets the zoom factor for the given camera. */
    public void setZoom(final int camera, final double value) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                cameraMan.setZoom(camera, value);
                return null;
            }
        };

        doQueueAndWait(task);
    }



	/**
	 * Dispatches a request for an automatic loop look and returns where
	 * the loop was found (the center of the loop in the scene)
	 */
	public Loop findLoop(final int camera) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                return cameraMan.findLoop(camera);
            }
        };

        doQueueAndWait(task);

		return (Loop) task.getResult();
	}



    /** Gets the current image on the camera as the CameraMan sees it */
    public Image takeSnapShot(final int camera) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                return cameraMan.takeSnapShot(camera);
            }
        };

        doQueueAndWait(task);

        return (Image) task.getResult();
    }



    /** Convenience method to save the latest camera image to the given file */
    public void saveSnapShot(final int camera, final File filename) throws IOException {
        // Saves the image from the last takeSnapShot for this camera. It does not take a new one.
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                cameraMan.saveSnapShot(camera, filename);
                return null;
            }
        };

        doQueueAndWait(task);
    }





	/** Performs a manual center from the given pixel position */
	public void manualCenter(final int camera, final double phi, final int pixelX, final int pixelY, final boolean horizontalOnly) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                cameraMan.manualCenter(camera, phi, pixelX, pixelY, horizontalOnly);
                return null;
            }
        };

        doQueueAndWait(task);
	}



	/** Performs an automatic center */
	public void autoCenter(final int camera, final double phi) throws IOException {
        CameraManTask task = new CameraManTask() {
            protected Object run(CameraMan cameraMan) throws IOException {
                cameraMan.autoCenter(camera, phi);
                return null;
            }
        };

        doQueueAndWait(task);
	}






	/** Queues a task for execution and waits for the task to complete */
    private void doQueueAndWait(Task task) throws IOException {
        try {
            queueAndWait(task);

            // Only the error message is carried into the IOException. The original exception type
            // is lost.
            if (task.hasError()) {
                throw new IOException(task.getErrorMessage());
            }
        } catch (InterruptedException ex) {
            // An interrupt reaches the caller as an unchecked RuntimeException, not as an
            // IOException.
            logger.error(ex);
            throw new RuntimeException("CameraManThread interrupted");
        }
    }

}
