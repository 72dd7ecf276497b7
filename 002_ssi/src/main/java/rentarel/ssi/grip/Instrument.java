/*
 * Presents a robot, a motion stage, a goniometer and up to two cameras to the Swing GUI as one
 * object with bean properties. Actions go out as text commands through the Tcl thread. State comes
 * back through property events from the robot and stage, completion results of the Gonio command,
 * a phi listener on the gonio and the global busy status. Each update is moved onto the Swing
 * event thread with invokeLater, cached in a field and fired again through pcs under the public
 * names declared here. Offsets, phi orientation, zoom lock and special pins are read from the
 * shared Configuration and written back to it when they change.
 */
package rentarel.ssi.grip;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.actor.gonio.Gonio;
import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.event.StatusAdapter;
import rentarel.ssi.core.tcl.CommandEvent;
import rentarel.ssi.core.tcl.CommandListener;
import rentarel.ssi.core.tcl.TclListener;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.TclThreadEvent;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.hardware.ActorCommand;
import rentarel.ssi.hardware.GripGonioCommand;
import rentarel.ssi.hardware.MicroGlideCommand;
import rentarel.ssi.robot.RobotProxy;
import rentarel.ssi.robot.dewar.DewarProxy;

public class Instrument implements CommandListener, PropertyChangeListener
{
	public static final String CAMERA_COUNT = "cameraCount";

        /**
         * Neither pair of limits is checked in this class; moveAxis, moveIfNeeded and movePhi pass
         * their values through unchanged.
         */
        public static final int MIN_STAGE_POSITION = -3000;
        public static final int MAX_STAGE_POSITION = 3000;

        public static final double MAX_PHI_ANGLE = 360.0;
        public static final double MIN_PHI_ANGLE = -360.0;

        private final Configuration config = ActorUtils.getConfiguration();

	/**
	 * The command name for the MicroGlide module for stage control.
	 */
	public static final String STAGE_COMMAND = "Stage";
	/**
	 * The command name for the robot module for robot control.
	 */
	public static final String ROBOT_COMMAND = "Robot";
	/**
	 * The command name for the Gonio module for goniometer control.
	 */
	public static final String GONIO_COMMAND = "Gonio";

	/**
	 * Property names fired through pcs; listeners registering for one property must use these
	 * exact strings, e.g. GONIO_PHI is "Phi Axis", not "phi".
	 */
	public static final String STAGE_INITIALIZED = "stageInitialized";
	public static final String STAGE_STATUS = "stageStatus";
	public static final String STAGE_X = "x";
	public static final String STAGE_Y = "y";
	public static final String STAGE_Z = "z";

	public static final String GONIO_INITIALIZED = "gonioInitialized";
	public static final String GONIO_STATUS = "gonioStatus";
	public static final String GONIO_PHI = "Phi Axis";

	public static final String ROBOT_INITIALIZED = "robotInitialized";
	public static final String ROBOT_STATUS = "robotStatus";
	public static final String ROBOT_SPEED = "robotSpeed";
	public static final String ROBOT_SAMPLE = "mountedPosition";

	public static final String ZOOM_LOCK = "zoomLock";
	public static final String CURRENT_CAMERA = "currentCamera";
	public static final String BUSY = "busy";
        public static final String SPECIAL_PINS = "specialPins";

        public static final String ROUND_BEAM = "roundBeam";
        public static final String BEAM_HEIGHT = "beamHeight";
        public static final String BEAM_WIDTH = "beamWidth";

	private final TclThread tcl;
        private final RobotProxy robot;
	private final Stage microGlide;
        private final DewarProxy dewar;

	private final Logger logger = Logger.getLogger(getClass());

	private boolean busy = false;
	/**
	 * Receives every property event this instrument fires; each setter path updates its field
	 * before firing, so a listener that calls a getter sees the new value.
	 */
	final PropertyChangeSupport pcs = new SwingPropertyChangeSupport(this);

	private boolean stageInitialized = false;
	private String stageStatus = "Unknown";

	/**
	 * MAX_VALUE marks an unknown position, but the constructor overwrites all three with the
	 * stage's current position before any stage listener is attached.
	 */
	private int stageX = Integer.MAX_VALUE;
	private int stageY = Integer.MAX_VALUE;
	private int stageZ = Integer.MAX_VALUE;

	/**
	 * Snapshot set only by saveStagePosition; all zero until it is first called.
	 */
	private int oldStageX = 0;
	private int oldStageY = 0;
	private int oldStageZ = 0;

        private int stageOffset = config.getInt("stageOffset", 0);

	private boolean gonioInitialized = false;
	private String gonioStatus = "Unknown";
	/**
	 * Null until the first phi value arrives; meanwhile getPhi reports 0.0 and moveIfNeeded treats
	 * any target angle as a change.
	 */
	private Double phi = null;
        /**
         * Holds only 1 or -1 once the constructor has run.
         */
        private int phiOrientation = 1;
        private int phiOffset = config.getInt("phiOffset", 0);

	private boolean robotInitialized = false;
	private String robotStatus = "Not initialized";
        /**
         * Stays -1 until the robot fires a Speed event.
         */
        private int robotSpeed = -1;
	/**
	 * Only a robot event named "Position" followed by this index updates mountedPosition.
	 */
	private final int mountPoint;
	private Position mountedPosition;
        private Position[] specialPins = new Position[0];

	private final Camera[] camera;
	private boolean zoomLock = true;
	private Camera currentCamera = null;

        private boolean roundBeam = true;
        private double beamHeight = 0.3;
        private double beamWidth = 0.3;

	public Instrument(TclThread tcl, RobotProxy robot, DewarProxy dewar,
                          final Stage microGlide, final Gonio gonio,
                          int cameraCount, final int mountPoint)
                                throws ModuleLoadException
	{
		this.tcl = tcl;
		this.robot = robot;
		this.dewar = dewar;
		this.mountPoint = mountPoint;

                // A mount point index at or beyond the robot's count leaves no mounted sample
                // rather than querying an index the robot does not have.
                if (this.mountPoint < robot.getMountPointCount())
                {
                    mountedPosition = robot.getMountedSample(this.mountPoint);
                }
                else
                {
                    mountedPosition = null;
                }

                // Any configured value below 1, including 0, becomes -1 and every other value
                // becomes 1, so 5 is stored as 1.
                phiOrientation = config.getInt("phiOrientation",1);
		if (phiOrientation < 1)	phiOrientation = -1;
                      else	phiOrientation = 1;

		this.microGlide = microGlide;
                stageX = this.microGlide.getX();
                stageY = this.microGlide.getY();
                stageZ = this.microGlide.getZ();

		this.tcl.createCommand(ROBOT_COMMAND, new ActorCommand(robot));
		this.tcl.createCommand(STAGE_COMMAND, new MicroGlideCommand(this.microGlide));
                this.tcl.createCommand(GONIO_COMMAND, new GripGonioCommand(gonio));

		// The count is clamped to 0..2, so 5 builds two cameras and -1 builds none.
		if (cameraCount < 0) cameraCount = 0;
		else if (cameraCount > 2) cameraCount = 2;
		camera = new Camera[cameraCount];
		// Each camera receives its own index, this instrument and the Tcl thread.
		for (int c = 0; c < camera.length; ++c) camera[c] = new Camera(c, this, this.tcl);

		zoomLock = config.getBoolean("zoomLock", true);

                // Parse and verify the special pin string             
                final String str = config.peek("specialPins");
                String specialStr = str == null ? "" : str;
                final StringTokenizer st = new StringTokenizer(specialStr, ",");
                // First pass converts each comma-separated token and leaves null where
                // Position.valueOf throws. With three tokens of which the middle one throws, tmp
                // is {p, null, q} and count is 2.
                Position[] tmp = new Position[st.countTokens()];
                int count = 0;
                for (int i = 0; i < tmp.length; ++i)
                {
                    try
                    {
                        tmp[i] = Position.valueOf(st.nextToken());
                        count++;
                    }
                    catch (Exception ex)
                    {
                        tmp[i] = null;
                    }
                }
                // Second pass copies only the non-null entries, so specialPins holds no nulls and
                // keeps the configured order.
                specialPins = new Position[count];
                count = 0;
                for (int i = 0; i < tmp.length; ++i)
                {
                    if (tmp[i] != null) specialPins[count++] = tmp[i];
                }
                
                // Each beam setting keeps its field default (round, 0.3 by 0.3) when the key is
                // absent.
                roundBeam = config.getBoolean("roundBeam", roundBeam);
                beamHeight = config.getDouble("beamHeight", beamHeight);
                beamWidth = config.getDouble("beamWidth", beamWidth);

		// The robot listener is added before robot.init so events raised while initializing are
		// delivered here.
		this.tcl.addCommandListener(this, GONIO_COMMAND);
		robot.addPropertyChangeListener(this);
                try
                {
                    robot.init();
                }
                catch(Exception e)
                {
                    // Undoes the listeners registered so far before reporting the failure as a
                    // ModuleLoadException that wraps the cause.
                    this.tcl.removeCommandListener(this, GONIO_COMMAND);
                    for (int c = 0; c < camera.length; ++c) this.tcl.removeCommandListener(camera[c], "Camera");
                    robot.removePropertyChangeListener(this);
                    throw new ModuleLoadException("Error initializing RobotProxy", e);
                }
		// The stage and gonio listeners are only attached once robot.init has succeeded.
		this.microGlide.addPropertyChangeListener(this);

		// Only "phi" events with a non-null value are handled; setPhi runs on the Swing thread and
		// ignores unchanged angles.
		gonio.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent evt)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (evt.getPropertyName().equals("phi"))
						{
							Double phi = (Double)evt.getNewValue();
							if (phi != null) setPhi(phi.doubleValue());
						}
					}
				});
			}
		});

		// Only the "xtal" busy state drives the busy property; other state names are ignored.
		Status.addStatusListener(new StatusAdapter()
		{
		    public void busyStateGained(final String s)
		    {
			if (s.equals("xtal"))
			{
			    // The assertions require gained and lost to alternate; a second gain without a
			    // loss fails when assertions are enabled.
			    assert !busy;
			    busy = true;
			    pcs.firePropertyChange(BUSY, false, true);
			}
		    }
		    public void busyStateLost(final String s)
		    {
			if (s.equals("xtal"))
			{
			    assert busy;
			    busy = false;
			    pcs.firePropertyChange(BUSY, true, false);
			}
		    }
		});
	}

        public DewarProxy getDewarProxy() { return dewar; }

	private void eval(final String cmd)
	{
		// Passes this instrument as the event source, so completion is not reported to any caller.
		tcl.eval(cmd, this);
	}

	/**
	 * With a handler, a one-shot listener keyed by the handler reports success as the inverse of
	 * hadError, on the Swing thread.
	 */
	private void eval(final String cmd, final CompletionHandler handler)
	{
		if (handler == null) eval(cmd);
		else
		{
			final TclListener listener = new TclListener()
			{
				public void eventProcessing(final TclThreadEvent e, final Object source)
				{
				}

				public void eventCompleted(final TclThreadEvent e, final Object source)
				{
					// Removing itself first means a later command that uses the same handler does
					// not call it twice.
					tcl.removeTclListener(this, handler);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							handler.executionComplete(!e.hadError());
						}
					});
				}
			};
			// Registered before the command is queued, so the completion cannot arrive before the
			// listener exists.
			tcl.addTclListener(listener, handler);
			tcl.eval(cmd, handler);
		}
	}

	/**
	 * Save configuration settings.
	 *
	 * @throws IOException an error occurred saving the configuration settings
	 */
	public void saveConfiguration() throws IOException
	{
		try
		{
			config.save();
		}
		catch (IOException ioe)
		{
			// The new exception names the absolute path of the configuration file.
			throw new IOException("Unable to write configuration changes to " + config.getFile().getAbsolutePath());
		}
	}

	/**
	 * Is the instrument currently busy with a command? The command may be from
	 * the GUI or from the server.
	 *
	 * @return if busy
	 */
	public boolean isBusy()
	{
		return this.busy;
	}

	/**
	 * Initialize any or all loaded devices. Initialize is executing asynchronously
	 * but if the calling thread needs to know when it has completed then
	 * pass in a CompletionHandler to be notified when the instrument is initialized.
	 *
	 * @param initRobot true if robot should be initialized otherwise false
	 * @param initStage true if stage should be initialized otherwise false
	 * @param initGonio true if gonio should be initialized otherwise false
	 * @param initCamera true if camera should be initialized otherwise false
	 * @param handler executed when command completes
	 */
	public void initialize(final boolean initRobot, final boolean initStage,
                final boolean initGonio, final boolean initCamera, final CompletionHandler handler)
	{
		// The leading space keeps the braces padded: robot plus gonio yields "Initialize Devices =
		// { Robot Gonio }".
		StringBuffer cmd = new StringBuffer(" ");
		int count = 0;
		if (initRobot)
		{
            cmd.append(ROBOT_COMMAND).append(' ');
            count++;
        }
		if (initStage)
		{
            cmd.append(STAGE_COMMAND).append(' ');
            count++;
        }
		if (initGonio)
		{
            cmd.append(GONIO_COMMAND).append(' ');
            count++;
        }

		if (initCamera)
		{
            cmd.append("Camera").append(' ');
            count++;
        }
		if (count > 0)
		{
			eval("Initialize Devices = {" + cmd + "}", handler);		
		}
		else if (handler != null) handler.executionComplete(true);
	}

	/**
	 * Change the camera view to center on the current samples position.
	 */
	public void center()
	{
		eval("Center Camera = A");
	}

	/**
	 * Send the write images command to the camera module. No camera is named
	 * in the request, so it applies to the current camera. The command is
	 * executed with log4j level WARN.
	 *
	 * @param directory directory to save the images in
	 * @param extension label string for the file names
	 */
	public void writeCameraImages(final File directory, final String extension)
	{
		// The directory path is inserted inside quotes; the label is inserted as given.
		tcl.eval("Camera Action = SaveLastImage Path = \"" +
			directory.getAbsolutePath() + "\" Label = " + extension, this, Level.WARN);
	}

	/**
	 * Move the stage axes and the Phi axis to the given positions where they differ
	 * from the current ones.
	 * @param newX new position for the X axis
	 * @param newY new position for the Y axis
	 * @param newZ new position for the Z axis
	 * @param newPhi new position for Phi axis
	 * @return true if any axes were moved to a different position otherwise false
	 */
	public boolean moveIfNeeded(int newX, int newY, int newZ, double newPhi)
        {
            // Only axes whose target differs from the cached value are added. At X=100, moving to
            // X=100 and Y=250 with phi unchanged produces just the Y move followed by " ;return".
            StringBuffer cmd = new StringBuffer();

            if (newX != stageX)
                    cmd.append("Stage Action = Move Axis = X Position = " + newX + "; ");
            if (newY != stageY)
                    cmd.append("Stage Action = Move Axis = Y Position = " + newY + "; ");
            if (newZ != stageZ)
                    cmd.append("Stage Action = Move Axis = Z Position = " + newZ + "; ");

            // A null phi means no angle is known yet, so the phi move is always included.
            if (phi == null || newPhi != phi.doubleValue())
                    cmd.append("Gonio Action = Move Axis = Phi Position = " + newPhi);

            // An empty buffer means every axis is already in place, and nothing is sent.
            if (cmd.length() == 0) return false;
            cmd.append(" ;return");
            eval(cmd.toString());
            return true;
        }

	/**
	 * Reload any images that somehow became unloaded in the current samples viewport.
	 */
	public void refreshImages()
	{
		eval("RefreshImages");
	}

	/**
	 * Add a PropertyChangeListener to the listener list.
	 * The listener is registered for all properties.
	 *
	 * @param listener The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(final PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(listener);
	}

	/**
	 * Add a PropertyChangeListener for a specific property.
	 * The listener will be invoked only when a call on firePropertyChange names
	 * that specific property.
	 *
	 * @param propertyName The name of the property to listen to
	 * @param listener The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Handle robot and stage property changes and use SwingUtilities.invokeLater()
	 * to call robotPropertyChange() or stagePropertyChange() so the event
	 * handling is done on the Swing EDT.
	 * @param evt event details
	 */
	public void propertyChange(final PropertyChangeEvent evt)
	{
		// Events are routed by source identity; an event from any other source is dropped.
		if (evt.getSource() == robot)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					robotPropertyChange(evt);
				}
			});
		}
		else if (evt.getSource() == microGlide)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					stagePropertyChange(evt);
				}
			});
		}
	}

	public void commandStarted(final CommandEvent e)
	{
	}

	public void commandCompleted(final CommandEvent e)
	{
		// Failed commands leave the cached gonio state unchanged.
		if (e.isError()) return;

		try
		{
			if (e.getInvocationName().equals(GONIO_COMMAND))
			{
				// The outer catch covers a result that cannot be parsed at all; the two inner
				// tries let "Init" and "Phi" be read independently, so a missing key does not
				// block the other.
				final TclParams cmd = new TclParams(e.getResult());
				try
				{
					if (cmd.getBoolean("Init"))
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								setGonioInitialized();
							}
						});
					}
				}
				catch (TclParseException tpe)
				{
				}
				try
				{
					// Read on the Tcl side and copied into a final local so the Swing-thread
					// runnable can apply it.
					final double phi = cmd.getDouble("Phi");
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							setPhi(phi);
						}
					});
				}
				catch (TclParseException tpe)
				{
				}
			}
		}
		catch (TclParseException tpe)
		{
		}
	}

	public boolean isStageInitialized()
	{
		return stageInitialized;
	}

	public String getStageStatus()
	{
		return stageStatus;
	}

	public int getX()
	{
		return stageX;
	}

	public int getY()
	{
		return stageY;
	}

	public int getZ()
	{
		return stageZ;
	}

	public int getSavedX()
	{
		return oldStageX;
	}

	public int getSavedY()
	{
		return oldStageY;
	}

	public int getSavedZ()
	{
		return oldStageZ;
	}

	public int getStageOffset()
	{
            return stageOffset;
	}

	public void setStageOffset(int newStageOffset)
	{
            // Fires and writes to the configuration only on a real change.
            if (stageOffset != newStageOffset)
            {
		final int oldStageOffset = stageOffset;
                stageOffset = newStageOffset;

                pcs.firePropertyChange("stageOffset", oldStageOffset, stageOffset);
                config.setInt("stageOffset", stageOffset);
            }
	}

        public void saveStagePosition()
        {
            // Copies the cached positions, which lag behind any move still in progress.
            oldStageX = stageX;
            oldStageY = stageY;
            oldStageZ = stageZ;
        }

        public void moveAxis(final char axis, final int position)
        {
            // The axis character goes straight into the command, e.g. 'X' and 120 give "Stage
            // Action = Move Axis = X Position = 120".
            eval("Stage Action = Move Axis = " + axis + " Position = " + position + "");
        }

        public void homeAxis(final char axis)
        {
            eval("Stage Action = Home Axis = " + axis);
        }

        public void homeAllAxes()
        {
            eval("Stage Action = Home");
        }

        public void moveToMountPosition()
        {
            // Sent as two separate commands, the mount-position move first and the stage command
            // second.
            eval("MoveToMountPosition");
            eval("Stage Action = MountPosition");
        }

	private void stagePropertyChange(final PropertyChangeEvent evt)
	{
		// Always fired as false to true, even when the stage was already initialized.
		if (evt.getPropertyName().equals("initialized"))
		{
			final String oldStatus = stageStatus;
			stageInitialized = true;
			stageStatus = "Initialized";
			pcs.firePropertyChange(STAGE_INITIALIZED, false, true);
			pcs.firePropertyChange(STAGE_STATUS, oldStatus, stageStatus);
		}
		else if (evt.getPropertyName().equals("x"))
		{
			// The stage must deliver Integer values for x, y and z; the stage's own old and new
			// values are passed on unchanged.
			stageX = ((Integer)evt.getNewValue()).intValue();
			pcs.firePropertyChange(STAGE_X, evt.getOldValue(), evt.getNewValue());
		}
		else if (evt.getPropertyName().equals("y"))
		{
			stageY = ((Integer)evt.getNewValue()).intValue();
			pcs.firePropertyChange(STAGE_Y, evt.getOldValue(), evt.getNewValue());
		}
		else if (evt.getPropertyName().equals("z"))
		{
			stageZ = ((Integer)evt.getNewValue()).intValue();
			pcs.firePropertyChange(STAGE_Z, evt.getOldValue(), evt.getNewValue());
		}
	}

	public boolean isGonioInitialized()
	{
		return gonioInitialized;
	}

	private void setGonioInitialized()
	{
		// Called from commandCompleted on the Swing thread whenever a Gonio result reports Init
		// true.
		final String oldStatus = gonioStatus;
		gonioInitialized = true;
		gonioStatus = "Initialized";
		pcs.firePropertyChange(GONIO_INITIALIZED, false, true);
		pcs.firePropertyChange(GONIO_STATUS, oldStatus, gonioStatus);
	}

	public void setPhi(final double newPhi)
	{
		// Exact double comparison; the first value after null always fires, with a null old value.
		if (phi == null || newPhi != phi.doubleValue())
		{
			final Double oldPhi = phi;
			phi = new Double(newPhi);
			pcs.firePropertyChange(GONIO_PHI, oldPhi, phi);
		}
	}

	public double getPhi()
	{
		// Reports 0.0 while no angle has been received yet.
		return phi == null ? 0.0 : phi.doubleValue();
	}

        public int getPhiOrientation()
        {
            return phiOrientation;
        }

        public int getPhiOffset()
        {
            return phiOffset;
        }

        public void setPhiOrientation(int newPhiOrientation)
        {
            // Any value other than 1 becomes -1 here, so 0 and 2 both mean -1.
            if (newPhiOrientation != 1) newPhiOrientation = -1;
            if (phiOrientation != newPhiOrientation)
            {
                final int oldPhiOrientation = phiOrientation;
                phiOrientation = newPhiOrientation;
                pcs.firePropertyChange("phiOrientation", oldPhiOrientation, newPhiOrientation);
                config.setInt("phiOrientation", phiOrientation);
            }
	}

        public void setPhiOffset(int newPhiOffset)
        {
            if (phiOffset != newPhiOffset)
            {
                final int oldPhiOffset = phiOffset;
                phiOffset = newPhiOffset;
                pcs.firePropertyChange("phiOffset", oldPhiOffset, newPhiOffset);
                config.setInt("phiOffset", phiOffset);
            }
        }

        public void movePhi(double position)
        {
            eval("Gonio Action = Move Axis = Phi Position = " + position); 
        }

	public boolean isRobotInitialized()
	{
		return robotInitialized;
	}

	public String getRobotStatus()
	{
		return robotStatus;
	}

        public int getRobotSpeed()
        {
            return robotSpeed;
        }

	public Position getMountedPosition()
	{
		return mountedPosition;
	}

        public Position[] getSpecialPins()
        {
            return specialPins;
        }

        public void setSpecialPins(final Position[] pins)
        {
            // Without a writable configuration the call is silently ignored and the old pins stay.
            if (!config.canWrite()) return;

            // Compared by reference, so passing the same array after editing it in place neither
            // fires nor saves.
            if (specialPins != pins)
            {
                if (pins == null) specialPins = new Position[0];
                else specialPins = pins;
                // Null old and new values let the event fire on every accepted change; listeners
                // must re-read getSpecialPins.
                pcs.firePropertyChange(SPECIAL_PINS, null, null);

                // Pins are joined with a trailing comma, e.g. two pins give "p,q,";
                // StringTokenizer skips the empty last token when the constructor parses it back.
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < specialPins.length; ++i)
                {
                    sb.append(specialPins[i].toString());
                    sb.append(',');
                }
                config.set("specialPins", sb.toString());
            }
        }

	public void mount(final Position position)
	{
		// The position's string form is quoted inside the command.
		eval("Mount Position = \"" + position + "\"");
	}

	public void dismount()
	{
		eval("Dismount");
	}

	public void setMountedPosition(final Position position)
        {
            // Null clears the robot's mounted record instead of setting one.
            if (position == null)
		eval("Robot Action = ClearMounted");
            else
		eval("Robot Action = SetMounted Position = \"" + position + "\"");
	}

        public void anneal()
        {
            eval("Anneal");
        }

        public void relocate()
        {
            // The program name and timeout fall back to RELOCATE and 200 when the configuration
            // lacks them.
            eval("Robot Action = Run Program = " + config.get("RelocateProgram", "RELOCATE") +
                 " Timeout = " + config.getInt("RelocateTimeout", 200));
        }

        public void dry()
        {
            eval("Robot Action = Dry Async = true");
        }

        public void dispose()
        {
            // Runs the DISPOSE program and then clears the mounted record, both in one command
            // string.
            eval("Robot Action = Run Program = DISPOSE; Robot Action = ClearMounted");
        }

        public void setDewarOpen(final boolean open)
        {
            eval("Robot Action = " + (open ? "OpenDewar" : "CloseDewar"));
        }

	private void robotPropertyChange(final PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("Init"))
		{
			robotInitialized = true;
			final String oldStatus = robotStatus;
			robotStatus = "Initialized";
			pcs.firePropertyChange(ROBOT_INITIALIZED, false, true);
			pcs.firePropertyChange(ROBOT_STATUS, oldStatus, robotStatus);
		}
		else if (evt.getPropertyName().startsWith("Position"))
		{
			try
			{
				// The index follows the "Position" prefix, e.g. "Position2" gives 2; a name with
				// no valid number throws and the event is dropped.
				final int index = Integer.parseInt(evt.getPropertyName().substring("Position".length()));
				if (index == this.mountPoint)
				{
					mountedPosition = (Position)evt.getNewValue();
					pcs.firePropertyChange(ROBOT_SAMPLE, evt.getOldValue(), evt.getNewValue());
				}
			}
			catch (Exception e)
			{
			}
		}
		else if (evt.getPropertyName().equals("Speed"))
		{
                        // The robot must deliver the speed as an Integer.
                        robotSpeed = ((Integer)evt.getNewValue()).intValue();
			pcs.firePropertyChange(ROBOT_SPEED, evt.getOldValue(), evt.getNewValue());
		}
	}

	public int getCameraCount()
	{
		return camera.length;
	}

	public Camera getCamera(int index)
	{
		// Valid indices are 0 to getCameraCount() - 1; anything else throws
		// ArrayIndexOutOfBoundsException.
		return camera[index];
	}

	public Camera getCurrentCamera()
	{
		return currentCamera;
	}

	public void setCurrentCamera(final Camera newCamera)
	{
		if (currentCamera != newCamera)
		{
			final Camera oldCamera = currentCamera;
			currentCamera = newCamera;
			// The old and new cameras are told through their own pcs before this instrument fires
			// its own event with both cameras.
			if (oldCamera != null) oldCamera.pcs.firePropertyChange(CURRENT_CAMERA, true, false);
			if (currentCamera != null) currentCamera.pcs.firePropertyChange(CURRENT_CAMERA, false, true);
			pcs.firePropertyChange(CURRENT_CAMERA, oldCamera, currentCamera);
		}
	}

	public boolean getZoomLock()
	{
		return zoomLock;
	}

	public void setZoomLock(final boolean newZoomLock)
	{
		if (zoomLock != newZoomLock)
		{
			zoomLock = newZoomLock;
			// After the assignment, the old value is simply the negation of the new one.
			pcs.firePropertyChange(ZOOM_LOCK, !zoomLock, zoomLock);
			config.setBoolean("zoomLock", zoomLock);
		}
	}

        public boolean isBeamRound()
        {
            return roundBeam;
        }

        public double getBeamHeight()
        {
            return beamHeight;
        }

        public double getBeamWidth()
        {
            return beamWidth;
        }

	/**
	 * Return a string with selected fields.
	 * @return string representation
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Instrument {");
		sb.append(" stageX:"); sb.append(stageX);
		sb.append(" stageY:"); sb.append(stageY);
		sb.append(" stageZ:"); sb.append(stageZ);
		sb.append(" savedStageX:"); sb.append(oldStageX);
		sb.append(" savedStageY:"); sb.append(oldStageY);
		sb.append(" savedStageZ:"); sb.append(oldStageZ);
		sb.append(" mountedPosition:"); sb.append(mountedPosition);
		// Each camera's string form is placed on its own line.
		sb.append(" cameras[" + camera.length + "]:{\n");
		for (int i = 0; i < camera.length; ++i)
		{
			sb.append(camera[i]);
			sb.append("\n");
		}
		sb.append(" }");
		sb.append(" }");
		return sb.toString();
	}
}
