package rentarel.ssi.instrument.config;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ConfigurationContext;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.core.wizard.AbstractCompositeWizardModel;
import rentarel.ssi.core.wizard.CompositeWizardModel;
import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardModel;
import rentarel.ssi.core.wizard.WizardScreen;

/**
 * Guides the user through importing a server configuration file and an
 * instrument-specific configuration file. The serverConfigFileName names the
 * server configuration file. An optional screen lets the user choose the
 * instrument-specific configuration, whose file name is supplied by
 * getInstrConfigFileName, and createConfigModel supplies the model to edit
 * both files.
 * 
 * The files are edited as temporary copies, which are copied into the
 * configuration directory when the wizard finishes.
 * 
 */
public abstract class AbstractConfigModel extends AbstractCompositeWizardModel {

    private static Logger LOGGER = Logger.getLogger(AbstractConfigModel.class);

    private String serverConfigFileName;

    // working on temporary copies, never originals
    private File serverConfigFile;
    private File instrConfigFile;

    // input file picker
    private final ConfigImportScreen serverConfigImportScreen;

    // optional custom screen
    private WizardScreen specificInstrScreen;

    // optional screen to import the instrument-specific configuration
    private ConfigImportScreen instrConfigImportScreen;

    private WizardModel configModel;

    // the server import model is reused each time
    private final WizardModel serverConfigImportModel;
    private WizardModel specificInstrModel;

    /**
     * The server import screen and its model are created once and are shown first on every pass
     * through the wizard.
     */
    public AbstractConfigModel(String serverConfigFileName) {
        this.serverConfigFileName = serverConfigFileName;
        serverConfigImportScreen = new ConfigImportScreen(
                serverConfigFileName);
        serverConfigImportModel = new DefaultWizardModel(
                serverConfigImportScreen);

    }

    /**
     * This pattern is used to choose config files in one of the choosers. By
     * default the pattern is null.
     * 
     * @return null or a pattern matching the file names
     */
    protected Pattern getServerConfigPattern() {
        return null;
    }

    /**
     * A screen that lets the user specify the peculiarities of the instrument
     * using <code>serverConfig</code> as a guide.
     * 
     * @return the screen, or null if none is needed
     */
    protected abstract WizardScreen createSpecificInstrumentChooser(
            File serverConfig);

    /**
     * This is a model that allows the user to modify the
     * <code>serverFile</code> and <code>instrumentSpecificFile</code>.
     * 
     * @param serverFile
     * @param instrumentSpecificFile
     * @return the model editing both files
     */
    protected abstract WizardModel createConfigModel(File serverFile,
            File instrumentSpecificFile);

    /**
     * specificInstrScreen is null when createSpecificInstrumentChooser returned none.
     */
    protected abstract String getInstrConfigFileName(
            WizardScreen specificInstrScreen);

    /**
     * Set only when getNextModel builds the config model; finish uses it as the target file name.
     */
    private String instrConfigFileName;

    public void setContext(Object context) {
        super.setContext(context);
        serverConfigImportModel.setContext(context);
    }

    /**
     * Never empty, because the server import screen is always shown.
     */
    public boolean isEmpty() {
        return false;
    }

    public Dimension getPreferredScreenSize() {
        return CompositeWizardModel.getPreferredScreenSize(Arrays.asList(new Object[] { serverConfigImportModel }));
    }

    /**
     * True until the config model has been reached, since it is always the last model.
     */
    protected boolean hasNextModel(WizardModel previousModel) {
        if (previousModel == null || previousModel != configModel)
            return true;
        return false;
    }

    /**
     * Stepping forward again rebuilds the config model from new temporary copies, so finish sees
     * only the model built last.
     */
    protected WizardModel getNextModel(WizardModel previousModel) {

        WizardModel nextModel = null;

        if (previousModel == serverConfigImportModel) {
            serverConfigFile = serverConfigImportScreen.getSelectedFile();

            // make temp copy now that we know exactly where the
            // original came from
            serverConfigFile = createTemp(serverConfigFile);

            specificInstrScreen = createSpecificInstrumentChooser(serverConfigFile);
            specificInstrModel = null;
            if (specificInstrScreen != null) {
                specificInstrModel = new DefaultWizardModel(specificInstrScreen);
                specificInstrModel.setContext(getContext());
                nextModel = specificInstrModel;
            }
        }

        if (nextModel == null) {

            // based on user's previous choices, find the instrument-specific
            // configuration and let the user edit both files
            instrConfigFileName = getInstrConfigFileName(specificInstrScreen);
            // Uses the directory of the file the user picked, not the directory of its temporary
            // copy, so an instrument file next to the imported server file is found first.
            File parent = serverConfigImportScreen.getSelectedFile().getParentFile();
            instrConfigFile = ConfigImportScreen.getDefault(instrConfigFileName, parent, (ConfigurationContext) getContext());
            LOGGER.debug("Importing instrument specific configuration file: " + instrConfigFile);
            instrConfigFile = createTemp(instrConfigFile);
            configModel = createConfigModel(serverConfigFile, instrConfigFile);
            configModel.setContext(getContext());
            nextModel = configModel;

        }

        return nextModel;
    }

    protected boolean hasPrevModel(WizardModel currentModel) {
        if (currentModel == serverConfigImportModel)
            return false;
        return true;

    }

    protected WizardModel getPrevModel(WizardModel currentModel) {

        // Going back from the config model returns to the chooser only if one was created. Every
        // other screen goes back to server import.
        if (currentModel == configModel && specificInstrModel != null)
            return specificInstrModel;
        else {
            // easy case
            return serverConfigImportModel;
        }
    }

    protected WizardModel getFirstModel() {
        // the pattern may be null
        serverConfigImportScreen.setPattern(getServerConfigPattern());
        return serverConfigImportModel;
    }

    /**
     * Delegates the message to all the pertinent models.
     */
    public void finish() {

        // Child models finish first, so their edits are in the temporary files before those files
        // are saved and copied.
        serverConfigImportModel.finish();
        if (specificInstrModel != null)
            specificInstrModel.finish();
        if (configModel != null)
            configModel.finish();

        // copy temporary files to configuration directory
        File configDirectory = new File(System.getProperty("config.dir"));

        // targets
        File serverConfig = new File(configDirectory, serverConfigFileName);
        File instrConfig = new File(configDirectory, instrConfigFileName);

        // save the edited configurations before copying them in place
        try {
            Configuration.fromFile(serverConfigFile).save();
            Configuration.fromFile(instrConfigFile).save();

            // The server file is copied before the instrument file. A failure on the second copy
            // therefore leaves only the server file replaced.
            FileUtils.copyFile(serverConfigFile, serverConfig, true, true);
            FileUtils.copyFile(instrConfigFile, instrConfig, true, true);

        } catch (IOException x) {
            LOGGER.warn(
                    "Unable to copy temporary configuration files into configuration directory",
                    x);
            JOptionPane.showMessageDialog(null, "Unable to copy the configuration files into "
                    + configDirectory + ":\n" + x.getMessage(), "Configuration Wizard",
                    JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Nothing is copied into the configuration directory, so the files there stay as they were.
     */
    public void cancel() {

        // cancel the models and don't save the config
        serverConfigImportModel.cancel();
        if (specificInstrModel != null)
            specificInstrModel.cancel();
        if (configModel != null)
            configModel.cancel();

    }

    protected void resetModels() {

        serverConfigImportModel.reset();
        if (specificInstrModel != null)
            specificInstrModel.reset();
        if (configModel != null)
            configModel.reset();

    }

    /**
     * Copies file to a uniquely named temp file. Only the reserved name is kept: the empty file is
     * deleted before the copy. If any step fails, the original file is returned, so later edits
     * and saves act on it directly.
     */
    private static File createTemp(File file) {

        File temp = null;
        try {
            temp = File.createTempFile("Instr", ".configuration");
            temp.deleteOnExit();
            temp.delete();
            FileUtils.copyFile(file, temp, true, true);
        } catch (IOException x) {
            LOGGER.warn(
                    "Failed to create temporary configuration file in temp directory",
                    x);
            return file;
        }
        return temp;
    }

}
