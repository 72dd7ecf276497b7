/*
 * Implements a Tcl command that reads and drives the cameras through a CameraManThread, with
 * CameraManClientModule supplying the camera count and the enabled flag. Each call parses
 * key/value arguments and resolves the optional Camera list to indexes. It then either answers a
 * Get, builds a Status list or runs one Action. Actions run inside the "xtal" busy state, which is
 * always released in a finally block. Most results are flat Tcl lists of key, "=", value triples,
 * and a value becomes a sub-list when more than one camera is addressed.
 */
package rentarel.ssi.hardware.camera;

import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.IOException;

import rentarel.ssi.actor.camera.Loop;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;

import tcl.lang.Interp;
import tcl.lang.ReflectObject;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class CameraManCommand extends Command {
	public static final String INIT_KEY = "Init";
	public static final String CAMERA_KEY = "Camera";
	public static final String VALUE_KEY = "Value";
	public static final String ZOOM_KEY = "Zoom";
	public static final String FOCUS_KEY = "Focus";
	public static final String ZOOM_ENABLED_KEY = "ZoomEnabled";
	public static final String FOCUS_ENABLED_KEY = "FocusEnabled";
	public static final String IMAGE_SIZE_KEY = "ImageSize";
	public static final String BEAM_CENTER_KEY = "BeamCenter";
	public static final String SNAPSHOT_KEY = "SnapShot";
	public static final String FIND_LOOP_KEY = "FindLoop";
	public static final String CAMERA_COUNT_KEY = "CameraCount";

	
	private final CameraManClientModule cmModule;
	private final CameraManThread cmThread;
	/**
	 * Read once at construction; it bounds the size of the Camera list and the valid indexes, and
	 * Init and SaveLastImage iterate over every index below it.
	 */
	private final int cameraCount;
	
	private static boolean jpegDisabled = false;
	
	
	
	public CameraManCommand(CameraManClientModule module, CameraManThread thread) {
		cmModule = module;
		cmThread = thread;
		cameraCount = cmModule.getCameraCount();
	}

	
	/**
	 * Get is checked first, then Status, then Action, so only one of them runs per call even if
	 * several keys are passed.
	 */
	protected void execute(Interp interp, TclObject[] argv) throws TclException {
		int[] cameraIndexes;
		TclCommandArgs commandArgs = new TclCommandArgs(interp, argv);
		
		// Process Camera key
		if(commandArgs.containsKey(CAMERA_KEY)) {
			String[] cameras = commandArgs.getStringList(interp, CAMERA_KEY);
			// The list length is bounded by the count, so with 2 cameras a list of 3 names is
			// rejected before any name is checked.
			if(cameras.length == 0 || cameras.length > cameraCount) {
				throw new TclException(interp, "Camera list size must be from 1 to " + cameraCount);
			}
			cameraIndexes = new int[cameras.length];
			for(int i = 0; i < cameras.length; i++) {
				// Only the first character of each name, uppercased, is passed to toCameraIndex,
				// so "a" and "A" resolve the same way.
				int index = CameraManImpl.toCameraIndex(
						cameras[i].toUpperCase().charAt(0));
				if(index < 0 || index >= cameraCount) {
					throw new TclException(interp, "unknown camera " + cameras[i]);
				}
				cameraIndexes[i] = index;
			}
		} else {
			// Defaulting to a one-element array means getList and makeList return a bare value
			// rather than a one-item list.
			cameraIndexes = new int[] {0};
		}
		
		if(commandArgs.containsKey("Get")) {
			interp.setResult(getList(interp, commandArgs.getString(interp, "Get"), cameraIndexes));
		}
		else if(commandArgs.containsKey("Status")) {
			String[] keys = commandArgs.getStringList(interp, "Status");
			TclObject status = TclList.newInstance();
			// The Camera entry is always placed first, ahead of the keys the caller requested.
			appendToStatus(interp, status, CAMERA_KEY, cameraIndexes);
			for(int i = 0; i < keys.length; i++) {
				appendToStatus(interp, status, keys[i], cameraIndexes);
			}
			interp.setResult(status);
		}
		else {
			String action = commandArgs.getString(interp, "Action");
			try {
				// Every action branch, including the early returns, the thrown errors and the
				// unknown-action error, passes through the finally block that exits this state.
				Status.enterBusyState("xtal");
				if(action.startsWith(INIT_KEY)) {
					// Init ignores the Camera argument and reports on all cameras.
					int[] cams = new int[cameraCount];
					for(int i = 0; i < cameraCount; i++) cams[i] = i;
					Status.dispatchMessage(
							"Initializing camera system (" + cameraCount + " camera" +
							(cameraCount == 1 ? "" : "s") + ")",
							"StatusBar");
					cmThread.initialize();
					// The status is built only after initialize returns, so it reflects values
					// read from the thread after initialization.
					TclObject status = TclList.newInstance();
					appendToStatus(interp, status, CAMERA_KEY, cams);
					appendToStatus(interp, status, INIT_KEY, cams);
					appendToStatus(interp, status, ZOOM_KEY, cams);
					appendToStatus(interp, status, FOCUS_KEY, cams);
					appendToStatus(interp, status, BEAM_CENTER_KEY, cams);
					interp.setResult(status);
				} else if(action.equals(SNAPSHOT_KEY)) {
					Status.dispatchMessage("Refreshing camera images", "StatusBar");
					TclObject[] tclImages = new TclObject[cameraIndexes.length];
					for(int i = 0; i < cameraIndexes.length; i++) {
						Image image = cmThread.takeSnapShot(cameraIndexes[i]);
						// Wrapping with ReflectObject hands Tcl a handle to the Java Image object
						// rather than image data.
						tclImages[i] = ReflectObject.newInstance(interp, Image.class, image);
					}
					TclObject status = TclList.newInstance();
					appendToStatus(interp, status, CAMERA_KEY, cameraIndexes);
					TclList.append(interp, status, TclString.newInstance(SNAPSHOT_KEY));
					TclList.append(interp, status, TclString.newInstance("="));
					// With one camera, makeList yields the single image handle itself; with
					// several cameras it yields a list.
					TclList.append(interp, status, makeList(interp, tclImages));
					interp.setResult(status);
				} else if(action.equals("SaveLastImage")) {
					Status.dispatchMessage("Writing camera images", "StatusBar");
					String path = commandArgs.getString(interp, "Path");
					// Turn control characters in the path back into backslash sequences
					path = path.replace("\n", "\\n");
					path = path.replace("\t", "\\t");
					path = path.replace("\r", "\\r");
					path = path.replace("\f", "\\f");
					path = path.replace("\b", "\\b");
					File folder = new File(path);
					// This loop covers every camera, not just the Camera list; for index 0 and
					// Label "x" the name is "A_" + "x", giving "cameraA_x.jpg" inside the folder.
					for(int i = 0; i < cameraCount; i++) {
						String cam = String.valueOf((char) ('A' + i)) + "_";
						String fileName = cam + commandArgs.getString(interp, "Label");
						File file = new File(folder, "camera" + fileName + ".jpg");
						try {
							cmThread.saveSnapShot(i, file);
						} catch(Exception e) {
							// Any failure is rethrown as a TclException carrying its message, and
							// the loop stops at the first failing camera.
							throw new TclException(interp, e.getMessage());
						}
					}
				} else if(action.equals(FOCUS_KEY)) {
					// When the module reports false, the command returns without setting a result,
					// and the finally block still exits the busy state.
					if(!cmModule.isZoomEnabled()) return;
					double value = commandArgs.getDouble(interp, FOCUS_KEY);
					for(int i = 0; i < cameraIndexes.length; i++) {
						cmThread.setFocus(cameraIndexes[i], value);
					}
					TclObject status = TclList.newInstance();
					appendToStatus(interp, status, CAMERA_KEY, cameraIndexes);
					appendToStatus(interp, status, FOCUS_KEY, cameraIndexes);
					interp.setResult(status);
				} else if(action.equals(ZOOM_KEY)) {
					if(!cmModule.isZoomEnabled()) return;
					double value = commandArgs.getDouble(interp, ZOOM_KEY);
					for(int i = 0; i < cameraIndexes.length; i++) {
						cmThread.setZoom(cameraIndexes[i], value);
					}
					TclObject status = TclList.newInstance();
					appendToStatus(interp, status, CAMERA_KEY, cameraIndexes);
					appendToStatus(interp, status, ZOOM_KEY, cameraIndexes);
					interp.setResult(status);
				} else if(action.equals(FIND_LOOP_KEY)) {
					// cameraIndexes is never empty, so cameraIndexes[0] below always exists.
					if(cameraIndexes.length > 1) {
						throw new TclException(interp, "Can only find one loop at a time");
					}
					// The Loop returned by the thread supplies the center, width and point array
					// that are copied into Tcl objects below.
					Loop loopResult = cmThread.findLoop(cameraIndexes[0]);
					final TclObject tclCenter = pairOfIntegers(
							interp, loopResult.center.x, loopResult.center.y);
					final TclObject tclWidth = TclInteger.newInstance(loopResult.width);
					TclObject tclLoop = TclList.newInstance();
					// The points become a flat list of integers, in the same order as the array.
					for(int i = 0; i < loopResult.points.length; i++) {
						TclList.append(interp, tclLoop,
								TclInteger.newInstance(loopResult.points[i]));
					}
					TclObject status = TclList.newInstance();
					appendToStatus(interp, status, CAMERA_KEY, cameraIndexes);
					// The TclObject overload is used here because these values come from the loop
					// result, not from per-camera lookups via get.
					appendToStatus(interp, status, "Center", tclCenter);
					appendToStatus(interp, status, "LoopWidth", tclWidth);
					appendToStatus(interp, status, "Loop", tclLoop);
					interp.setResult(status);
				} else if(action.equals("ManualCenter")) {
					if(cameraIndexes.length > 1) {
						throw new TclException(interp, "Can only center one loop at a time");
					}
					final int x = commandArgs.getInteger(interp, "X");
					final int y = commandArgs.getInteger(interp, "Y");
					boolean horzOnly = false;
					if(commandArgs.containsKey("HorizontalOnly")) {
						horzOnly = commandArgs.getBoolean(interp, "HorizontalOnly");
					}
					final double phi = commandArgs.getDouble(interp, "Phi");
					// ManualCenter sets no result on the interpreter.
					cmThread.manualCenter(cameraIndexes[0], phi, x, y, horzOnly);
				}
				else throw new TclException(interp, "Unknown action '" + action + "'");
			} catch(IOException e) {
				// Only IOException is converted here; TclExceptions thrown above propagate
				// unchanged.
				throw new TclException(interp, e.getMessage());
			} finally {
				Status.exitBusyState("xtal");
			}
		}
	}


	/**
	 * Any key not matched by a branch falls out of the try block and reaches the "Unknown status
	 * key" error. IOExceptions from the thread are converted to TclExceptions.
	 */
	private TclObject get(Interp interp, String key, int camera) throws TclException {
		try {
			if(key.equals(FOCUS_KEY)) {
				return TclDouble.newInstance(cmThread.getFocus(camera));
			}
			else if(key.equals(ZOOM_KEY)) {
				return TclDouble.newInstance(cmThread.getZoom(camera));
			} else if(key.equals(IMAGE_SIZE_KEY)) {
				return TclInteger.newInstance(cmThread.getImageSize(camera));
			} else if(key.equals(BEAM_CENTER_KEY)) {
				// Returned as a two-element list {x y}, the same shape that pairOfIntegers builds
				// for FindLoop.
				Point center = cmThread.getBeamCenter(camera);
				TclObject tclCenter = TclList.newInstance();
				TclList.append(interp, tclCenter, TclInteger.newInstance(center.x));
				TclList.append(interp, tclCenter, TclInteger.newInstance(center.y));
				return tclCenter;
			} else if(key.startsWith(INIT_KEY)) {
				return TclBoolean.newInstance(true);
			} else if(key.equals(FOCUS_ENABLED_KEY)) {
				return TclBoolean.newInstance(cmModule.isZoomEnabled());
			} else if(key.equals(ZOOM_ENABLED_KEY)) {
				return TclBoolean.newInstance(cmModule.isZoomEnabled());
			} else if(key.equals("Camera")) {
				// Converts the index back to its letter, so the Camera status entry echoes names
				// such as "A".
				return TclString.newInstance(Character.toString(CameraManImpl.toCameraLetter(camera)));
			} else if(key.equals(CAMERA_COUNT_KEY)) {
				return TclInteger.newInstance(cameraCount);
			}
		} catch(IOException e) {
			throw new TclException(interp, e.getMessage());
		}
		throw new TclException(interp, "Unknown status key \"" + key + "\"");
	}
	
	/**
	 * A single camera gives a bare value, and several give a list in the same order; for example,
	 * cameras {0,1} with Zoom give a two-element list of doubles.
	 */
	private TclObject getList(Interp interp, String key, int[] cameras) throws TclException {
		if(cameras.length == 1) {
			return get(interp, key, cameras[0]);
		} else {
			TclObject result = TclList.newInstance();
			for(int i = 0; i < cameras.length; i++) {
				TclList.append(interp, result, get(interp, key, cameras[i]));
			}
			return result;
		}
	}
	
	private TclObject makeList(Interp interp, TclObject[] tclObjects) throws TclException {
		// Uses the same unwrapping rule as getList, so callers see a bare element when there is
		// only one.
		if(tclObjects.length == 1) return tclObjects[0];
		else {
			TclObject tclList = TclList.newInstance();
			for(int i = 0; i < tclObjects.length; i++) {
				TclList.append(interp, tclList, tclObjects[i]);
			}
			return tclList;
		}
	}
	
	/**
	 * Appends three separate elements, so the status list grows as triples, e.g. Zoom = 1.5.
	 */
	private void appendToStatus(Interp interp, TclObject status, String key, TclObject value)
	throws TclException {
		TclList.append(interp, status, TclString.newInstance(key));
		TclList.append(interp, status, TclString.newInstance("="));
		TclList.append(interp, status, value);
	}
	
	private void appendToStatus(Interp interp, TclObject status, String key, int[] cameras)
	throws TclException {
		// The value is fetched per camera through getList, so any key unknown to get aborts the
		// whole status with an error.
		appendToStatus(interp, status, key, getList(interp, key, cameras));
	}
	
	private TclObject pairOfIntegers(Interp interp, int v1, int v2) throws TclException {
		TclObject list = TclList.newInstance();
		TclList.append(interp, list, TclInteger.newInstance(v1));
		TclList.append(interp, list, TclInteger.newInstance(v2));
		return list;
	}


}
