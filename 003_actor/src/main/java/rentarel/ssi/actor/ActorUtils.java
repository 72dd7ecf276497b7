/*
 * Loads the actor configuration and creates pluggable factories from it. Two configurations are
 * read on first use and cached in static fields: the main robot configuration from a fixed file
 * name, and the robot state file, which goes under the var.dir system property when that is set.
 * createFactory reads a class name from the main configuration, loads that class through the
 * ModuleManager's class loader and instantiates it. createCameraMan follows that path to get a
 * CameraManFactory and then asks it for a CameraMan.
 */
package rentarel.ssi.actor;

import java.io.File;

import rentarel.ssi.actor.camera.CameraMan;
import rentarel.ssi.actor.camera.CameraManFactory;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.util.Configuration;

public class ActorUtils {
    private static Configuration config = null;
    private static Configuration robotStateConfig = null;

    public static final String CONFIG_FILE = "robot.configuration";
    public static final String STATE_FILE = "RobotState.configuration";

    public static final String STAGE_FACTORY = "stageFactory";
    public static final String ROBOT_FACTORY = "robotFactory";
    public static final String CAMERAMAN_FACTORY = "cameraManFactory";
    public static final String GONIO_FACTORY = "gonioFactory";

    private ActorUtils() {}

    public static Configuration getConfiguration() {
        // Loaded once and reused after that; nothing here resets the field, so later edits to the
        // file are never reread.
        if (config == null) {
            config = Configuration.fromFile(CONFIG_FILE);
        }
        return config;
    }

    public static Configuration getRobotStateConfiguration() {
        if (robotStateConfig == null) {
            // Without var.dir the bare file name is resolved against the working directory.
            String varDir = System.getProperty("var.dir");
            File file = null;
            if (varDir != null) {
                file = new File(varDir, STATE_FILE);
            } else {
                file = new File(STATE_FILE);
            }
            robotStateConfig = Configuration.fromFile(file);
        }
        return robotStateConfig;
    }

    public static Object createFactory(ModuleManager mm, Class type, String key) throws ModuleLoadException {
        // peek only tests whether the key is present, so an absent key returns null instead of the
        // exception the four-argument overload throws.
        String name = getConfiguration().peek(key);
        if (name == null) {
            return null;
        }

        return createFactory(mm, type, key, name);
    }

    public static Object createFactory(ModuleManager mm, Class type, String key, String def) throws ModuleLoadException {
        Configuration cfg =  getConfiguration();
        String name = cfg.get(key, def);
        if (name == null) {
            throw new ModuleLoadException(key + " not found in " + cfg.getFile());
        }

        try {
            // The class needs a public no-argument constructor. Any failure, including a class
            // that does not match type and so fails the cast, is wrapped in an error naming the
            // file and the key.
            return type.cast(mm.getClassLoader().loadClass(name).newInstance());
        } catch (Exception e) {
            throw new ModuleLoadException("Error in " + cfg.getFile() + " with key " + key, e);
        }
    }

    public static CameraMan createCameraMan(ModuleManager mm, boolean simulated) {
        // If the key is absent the factory is null; the call below then fails inside the try and
        // comes out as a ModuleLoadException.
        CameraManFactory factory = (CameraManFactory) ActorUtils.createFactory(mm, CameraManFactory.class, CAMERAMAN_FACTORY);
        try {
        return factory.createCameraMan(mm, simulated);
        } catch (Exception e) {
            throw new ModuleLoadException("Unable to create CameraMan", e);
        }
    }

}
