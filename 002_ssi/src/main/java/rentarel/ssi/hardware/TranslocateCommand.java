/*
 * Turns a clicked pixel in a camera image into stage moves that bring that point toward the
 * camera's beam center. It reads phi through "Gonio Get = Phi". It then either hands the job to
 * the Camera ManualCenter action or works out the moves itself. In that case the horizontal pixel
 * offset is rotated by the stage, phi and camera angles into X and Y, the vertical offset becomes
 * Z, and each is scaled by microns per pixel over zoom and added to the current stage position.
 * Calibration values are cached in fields and refreshed from property change events. Both execute
 * and these updates are synchronized on the command.
 */
package rentarel.ssi.hardware;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;
import rentarel.ssi.grip.Camera;
import rentarel.ssi.grip.Instrument;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public class TranslocateCommand extends Command implements
		PropertyChangeListener {
	private final Instrument inst;
	/**
	 * Fixed when the command is built. The per-camera arrays are indexed by camera id from 0 to
	 * cameraCount - 1.
	 */
	private final int cameraCount;
	private final boolean useCameraMan;
	private int phiOrientation = 1;
	private int phiOffset;
	private int stageOffset;
	private int[] cameraOffset;
	private double[] micronsPerXPixel;
	private double[] micronsPerYPixel;

	public TranslocateCommand(Instrument inst, boolean useCameraMan) {
		this.inst = inst;
		this.useCameraMan = useCameraMan;
		this.cameraCount = inst.getCameraCount();

		phiOffset = inst.getPhiOffset();
		stageOffset = inst.getStageOffset();
		cameraOffset = new int[cameraCount];
		micronsPerXPixel = new double[cameraCount];
		micronsPerYPixel = new double[cameraCount];

		// Listens to the instrument and to each camera so the cached values below follow later
		// changes.
		inst.addPropertyChangeListener(this);
		for (int k = 0; k < cameraCount; ++k) {
			cameraOffset[k] = inst.getCamera(k).getCameraOffset();
			micronsPerXPixel[k] = inst.getCamera(k).getMicronsPerXPixel();
			micronsPerYPixel[k] = inst.getCamera(k).getMicronsPerYPixel();

			inst.getCamera(k).addPropertyChangeListener(this);
		}
	}

	protected synchronized void execute(Interp ip, TclObject[] v)
			throws TclException {
		TclCommandArgs args = new TclCommandArgs(ip, v);
		// Orig is the clicked pixel, as exactly two integers {x y}.
		int[] orig = args.getIntegerList(ip, "Orig", 2);
		int cameraId = parseCamera(ip, args);

		// current phi angle from the goniometer
		int phi;
		try {
			// evalInt truncates, so a phi of 30.7 becomes 30. Any failure, including a non-numeric
			// reply, is reported as "Goniometer not initialized".
			phi = evalInt(ip, "Gonio Get = Phi");
		} catch (Exception e) {
			throw new TclException(ip, "Goniometer not initialized");
		}

		if (useCameraMan) {
			ip.eval("Camera Action = ManualCenter Camera = "
					+ (char) ('A' + cameraId) + " " + "Phi = " + phi + " "
					+ "X = " + orig[0] + " " + "Y = " + orig[1]);
		} else {
			int[] beam = new int[2];

			ip.eval("Camera Get = ImageSize Camera = "
					+ (char) ('A' + cameraId));
			int imageSize = Integer.parseInt(ip.getResult().toString());

			ip.eval("Camera Get = Zoom Camera = " + (char) ('A' + cameraId));
			double zoom = Double.parseDouble(ip.getResult().toString());

			Camera c = inst.getCamera(cameraId);

			// The beam center is stored as a fraction of the image size, and the same size scales
			// both coordinates.
			beam[0] = (int) (c.getBeamCenterX() * imageSize);
			beam[1] = (int) (c.getBeamCenterY() * imageSize);

			// Example: with stageOffset 0, phi 90, orientation 1 and cameraOffset 0, the angle is
			// 90 degrees. An xx of 100 then gives currX = 0 (the cosine term truncates to 0) and
			// currY = -100, so the whole horizontal offset goes to Y.
			double angle = stageOffset + phi * phiOrientation
					- cameraOffset[cameraId];
			double angleRad = Math.toRadians(angle);

			int xx = beam[0] - orig[0];
			int currX = (int) (xx * Math.cos(angleRad));
			int currY = (int) (xx * Math.sin(-angleRad));
			int zz = orig[1] - beam[1];

			// An axis with no pixel offset after truncation sends no Stage command.
			if (Math.abs(currX) > 0) {
				// Microns = pixels × microns per pixel ÷ zoom. For example, 50 px at 2.0 µm/px and
				// zoom 4 gives 25, which is added to the stage's current X.
				int moveX = (int) (currX * (micronsPerXPixel[cameraId] / zoom));
				int x = moveX + evalInt(ip, "Stage Get = X");
				ip.eval("Stage Action = Move Axis = X Position = " + x);
			}

			if (Math.abs(currY) > 0) {
				int moveY = (int) (currY * (micronsPerXPixel[cameraId] / zoom));
				int y = moveY + evalInt(ip, "Stage Get = Y");
				ip.eval("Stage Action = Move Axis = Y Position = " + y);
			}

			if (Math.abs(zz) > 0) {
				int moveZ = (int) (zz * (micronsPerYPixel[cameraId] / zoom));
				int z = moveZ + evalInt(ip, "Stage Get = Z");
				ip.eval("Stage Action = Move Axis = Z Position = " + z);
			}
		}
	}

	/**
	 * Each recognized property is re-read from its source. Camera properties are stored under the
	 * id of the camera that fired the event.
	 */
	public void propertyChange(PropertyChangeEvent ev) {
		if (ev.getPropertyName().equals("phiOrientation")) {
			synchronized (this) {
				this.phiOrientation = inst.getPhiOrientation();
			}
		} else if (ev.getPropertyName().equals("phiOffset")) {
			synchronized (this) {
				this.phiOffset = inst.getPhiOffset();
			}
		} else if (ev.getPropertyName().equals("stageOffset")) {
			synchronized (this) {
				this.stageOffset = inst.getStageOffset();
			}
		} else if (ev.getPropertyName().equals("cameraOffset")) {
			synchronized (this) {
				Camera c = (Camera) ev.getSource();
				cameraOffset[c.getId()] = c.getCameraOffset();
			}
		} else if (ev.getPropertyName().equals("micronsPerXPixel")) {
			synchronized (this) {
				Camera c = (Camera) ev.getSource();
				micronsPerXPixel[c.getId()] = c.getMicronsPerXPixel();
			}
		} else if (ev.getPropertyName().equals("micronsPerYPixel")) {
			synchronized (this) {
				Camera c = (Camera) ev.getSource();
				micronsPerYPixel[c.getId()] = c.getMicronsPerYPixel();
			}
		}
	}

	private int parseCamera(Interp ip, TclCommandArgs args) throws TclException {
		String strCamera = args.getString(ip, "Camera");
		if (strCamera.length() == 1) {
			// Only a single uppercase letter is accepted: "A" selects camera 0, "B" camera 1, and
			// so on up to cameraCount - 1.
			int index = strCamera.charAt(0) - 'A';
			if ((index >= 0) && (index < cameraCount)) {
				return index;
			}
		}
		throw new TclException(ip, "Bad Camera value '" + strCamera + "'");
	}

	/**
	 * Parses the Tcl result as a double and truncates toward zero, so "12.9" gives 12 and "-3.5"
	 * gives -3.
	 */
	private int evalInt(Interp interp, String cmd) throws TclException {
		interp.eval(cmd);
		TclObject obj = interp.getResult();
		String result = (obj == null) ? null : obj.toString();

		try {
			return Double.valueOf(result).intValue();
		} catch (NumberFormatException e) {
			throw new TclException(interp, "Bad integer value '" + result + "'");
		}
	}

	/**
	 * Maps an angle into (-180, 180]. For example, 190 becomes -170 and -180 becomes 180.
	 */
	private static double clampAngle(double angle) {
		while (angle > 180.0)
			angle -= 360.0;
		while (angle <= -180.0)
			angle += 360.0;
		return angle;
	}
}
