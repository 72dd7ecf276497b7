/*
 * Lets an outside caller drive the crystal goniometer through string-named queries and actions.
 * getState answers polls, and performAction runs "init", "move" (phi) or "moveToMountPosition".
 * The first call that needs the instrument binds to the first loaded InstrumentModule. It also
 * subscribes once to crystal goniometer changes and re-fires them as Double "phi", "chi" or
 * "omega" events on this object's own listeners. The stopped flag blocks performAction, and mount
 * moves read their targets from mount.configuration.
 */
package rentarel.ssi.hardware.imgripgonio;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.instrument.InstrumentModule;

public class IMGripGonioPlugin {
    public static final String CONFIG_FILE = "mount.configuration";
    static final String ZERO_CRYSTAL_AXES_BEFORE_MOUNT = "ZeroCrystalAxesBeforeMount";
    /**
     * Checked only by checkStop at the start of performAction, so setting it does not interrupt a
     * move that is already running.
     */
    private boolean stopped = false;
    /**
     * Set only by init() after instrument.initialize returns, and nothing here clears it again.
     */
    private boolean init = false;

    /**
     * Carries the relayed goniometer events, so listeners registered here get Double values rather
     * than AxisPosition objects.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Sets or clears the emergency stop condition.
     */
    public void setStopped(boolean stopped)
    {
        System.out.println("stopped = " + stopped);
        this.stopped = stopped;
    }

    /**
     * Lazy binding: once instrument is non-null this does nothing, so the relay listener below is
     * attached exactly once. It throws when no InstrumentModule is loaded.
     */
    private void assureInstrument() throws Exception
    {
        if (instrument == null) {
            InstrumentModule[] module = InstrumentModule.instances();
            if (module.length == 0) {
                throw new Exception("No instrument module is loaded");
            }

            instrument = module[0].getInstrument();

            // Maps goniometer properties by name suffix, so any property whose name ends in "Phi"
            // is re-fired as "phi". Properties with other suffixes are dropped.
            instrument.getCrysGonio().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    AxisPosition oldValue = (AxisPosition) event.getOldValue();
                    AxisPosition newValue = (AxisPosition) event.getNewValue();
                    Double oldVal = null;
                    Double newVal = null;
                    // When a position can't be read, the resulting IllegalStateException is
                    // swallowed, so listeners simply get no event for that change.
                    try {
                        oldVal = oldValue == null ? null : new Double(oldValue.getPosition().doubleValue());
                        newVal = newValue == null ? null : new Double(newValue.getPosition().doubleValue());
                        if (event.getPropertyName().endsWith("Phi")) {
                            pcs.firePropertyChange("phi", oldVal, newVal);
                        } else if (event.getPropertyName().endsWith("Chi")) {
                            pcs.firePropertyChange("chi", oldVal, newVal);
                        } else if (event.getPropertyName().endsWith("Omega")) {
                            pcs.firePropertyChange("omega", oldVal, newVal);
                        }
                    } catch (IllegalStateException e) {
                        // position not available; nothing is fired
                    }
                }
            });

        }
    }

    /**
     * Polls the plugin for information such as the current position.
     * @param name can be "phi" (degrees), "init" or "stopped".
     * @return null if the state can't be determined.  Else, a Double for "phi"
     * or a Boolean for "init" and "stopped".
     */
    public Object getState(String name)
    {
        // Names are matched case-sensitively here, unlike performAction, and a null name throws
        // NullPointerException.
        if (name.equals("init")) {
            return init
                    ? Boolean.TRUE
                    : Boolean.FALSE;
        } else if (name.equals("phi")) {
            // Any failure is reported as null: no module, no Phi or Omega axis, or an unreadable
            // position.
            try {
                assureInstrument();
                return getPhi();
            } catch (Exception e) {
                return null;
            }
        } else if (name.equals("stopped")) {
            return stopped
                    ? Boolean.TRUE
                    : Boolean.FALSE;
        } else {
            return null;
        }
    }

    /**
     *
     * @param action "init", "move" or "moveToMountPosition"; other actions are ignored
     * @param args contains arguments for the action, varies per action.
     */
    public void performAction(String action, Object[] args) throws Exception
    {
        Logger.getLogger(getClass()).warn("performAction in GripPlugin: " + action);
        Status.dispatchMessage("performAction in GripPlugin: " + action);
        // The instrument is bound before the stop check, so a missing module is reported even
        // while stopped.
        assureInstrument();
        checkStop();

        if (action.equalsIgnoreCase("init")) {

            init();

        } else if (action.equalsIgnoreCase("moveToMountPosition")) {

            // finds the mount position for all axes that have it
            moveToMount();

        } else if (action.equalsIgnoreCase("move")) {

            // For example, args {"phi", 12.5} gives 12.5. A value that is not a Double throws
            // ClassCastException.
            Double phi = (Double) findArg("phi", args);
            if (phi == null) {
                throw new Exception("phi argument missing");
            }
            movePhi(phi.doubleValue());

        }
    }

    /**
     * Registers for events on the "phi", "chi" and "omega" positions.
     * @param propertyName
     * @param listener
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Treats args as name/value pairs and returns the element after the first match, or null if
     * the name is absent. Every index is scanned, so a value equal to argName would also be taken
     * as a key. A name in the last slot, as in {"phi"}, throws.
     */
    private Object findArg(String argName, Object[] args) throws Exception
    {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(argName)) {
                if (i + 1 < args.length) {
                    return args[i + 1];
                } else {
                    throw new Exception("value expected after '" + argName + "'");
                }
            }
        }
        return null;
    }

    private void checkStop() throws Exception
    {
        if (stopped) {
            throw new Exception("GonioControl has emergency stop condition");
        }
    }

    /**
     * Null until assureInstrument binds it. Every private move method relies on it being set
     * first.
     */
    private Instrument instrument;

    private void init() throws Exception
    {
        assureInstrument();

        instrument.initialize(false);
        init = true;
    }

    private void moveToMount() throws Exception
    {
        Configuration cf = Configuration.fromFile(CONFIG_FILE);

        // When the flag is true, which is also the value used if the key is absent, every moveable
        // rotation axis is driven to zero. This happens before any mount positions are applied.
        if (cf.getBoolean(ZERO_CRYSTAL_AXES_BEFORE_MOUNT, true)) {
            GonioState gonio = instrument.getCrysGonio();
            Axis[] axis = gonio.getGonioConfig().getMoveableAxes();
            BigDecimal zero = new BigDecimal(0);
            for (int i = 0; i < axis.length; i++) {
                if (axis[i].getType() == Axis.ROT) {
                    gonio.setPosition(axis[i], new AxisPosition(zero));
                }
            }
        }

        // The crystal goniometer is handled before the detector goniometer, and a failure on the
        // crystal side stops the detector from moving.
        moveToMount(cf, instrument.getCrysGonio());
        moveToMount(cf, instrument.getDetGonio());
    }

    /**
     * For each moveable axis, an exact "MountPosition<name>" entry takes precedence over
     * "MountPositionMin<name>". The exact entry moves the axis only if it differs, and the minimum
     * only raises it. For example, with a minimum of 50, an axis at 30 moves to 50 and one at 80
     * stays. An axis whose position is unknown throws and aborts the remaining axes.
     */
    private void moveToMount(Configuration cf, GonioState gonio) throws Exception
    {
        instrument.initialize(false);

        Axis[] axis = gonio.getGonioConfig().getMoveableAxes();
        for (int i = 0; i < axis.length; i++) {
            Axis a = axis[i];
            if (cf.contains("MountPosition" + a.getName())) {
                double pos = cf.getDouble("MountPosition" + a.getName(), 0);
                AxisPosition pa = gonio.getPosition(a);
                if (pa.isKnown() == false) {
                    throw new Exception(a.getName() + " cannot be moved to " +
                            "mount position.  Its current position" +
                            " is not known");
                }
                // Exact double comparison: any difference, however small, triggers a move.
                if (pa.getPosition().doubleValue() != pos) {
                    gonio.setPosition(a, new AxisPosition(new BigDecimal(pos)));
                }

            } else if (cf.contains("MountPositionMin" + a.getName())) {
                double min = cf.getDouble("MountPositionMin" + a.getName(), 0);
                AxisPosition pa = gonio.getPosition(a);
                if (pa.isKnown() == false) {
                    throw new Exception(a.getName() + " cannot be moved to " +
                            "mount position.  Its current position" +
                            " is not known");
                }

                if (pa.getPosition().doubleValue() < min) {
                    gonio.setPosition(a, new AxisPosition(new BigDecimal(min)));
                }
            }
        }
    }

    private void movePhi(double phi) throws Exception
    {
        GonioState gonio = instrument.getCrysGonio();

        Axis axis = getPhiAxis(gonio);

        // This runs after the axis lookup, so a goniometer with no Phi or Omega axis fails before
        // it is initialized.
        instrument.initialize(false);

        // new BigDecimal(double) keeps the full binary expansion of the value, so 0.1 does not
        // become exactly 0.1.
        BigDecimal value = new BigDecimal(phi);
        gonio.setPosition(axis, new AxisPosition(value));
        System.out.println("Finished moving phi");
    }

    private Double getPhi() throws Exception
    {
        GonioState gonio = instrument.getCrysGonio();

        Axis axis = getPhiAxis(gonio);

        // This is not checked with isKnown, so getState turns a failure here into null.
        AxisPosition pos = gonio.getPosition(axis);

        return new Double(pos.getPosition().doubleValue());
    }

    /**
     * Prefers Phi and falls back to Omega, so on an Omega-only goniometer, "phi" reads and moves
     * go to Omega.
     */
    private Axis getPhiAxis(GonioState gonio)
    {
        Axis axis = gonio.getGonioConfig().getAxis("Phi");
        if (axis == null) {
            axis = gonio.getGonioConfig().getAxis("Omega");
        }
        if (axis == null) {
            throw new UnsupportedOperationException("There is no Phi or Omega axis");
        }
        return axis;
    }
}
