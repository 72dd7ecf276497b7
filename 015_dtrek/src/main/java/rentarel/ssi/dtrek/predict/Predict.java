/*
 * Image step that builds the dtpredict command from the header, the selected images, an optional
 * mosaicity and resolution limits, and sends its output to dtpredict.head. Mosaicity and the flag
 * that decides whether it is passed are properties that fire change events. After a run, the first
 * selected image is queued for display with dtpredict.ref.
 */
package rentarel.ssi.dtrek.predict;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import rentarel.ssi.corex.singlextal.FilesPreset;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.dtrek.DtrekUtilities;
import rentarel.ssi.dtrek.ImageStep;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ImageDirectory;

public class Predict extends ImageStep {
  private boolean useMosaicity = false;
  private double mosaicity = 0.6;

  public Predict() {
    super("Predict", true);

    // By default only the first ten image files are used.
    setPreset(new FilesPreset.FirstNFiles(10));
  }

  public Predict(String[] script) {
    super("Predict", script, true);

    setPreset(new FilesPreset.FirstNFiles(10));
  }

  protected File getDefaultHeader() {
    return new File("dtrefine.head");
  }

  public ScanTemplate getDefaultTemplate(ImageDirectory dir) {
    return StepUtilities.getFirstCollectTemplate(dir);
  }

  public void run() {
    super.run();

    // Runs after the superclass run; the update displays the first selected image with
    // dtpredict.ref from the processing directory.
    PredictImageUpdate.update(this);
  }

  public String getRunScript() {
    List args = new LinkedList();
    args.add("dtpredict");
    args.add(getHeader());
    args.add(DtrekUtilities.toDtrekString(getImages()));
    // Example: with the flag set and the default value, "-mosaicity" and "0.6" are added; with it
    // clear, no mosaicity option is passed.
    if (getUseMosaicity()) {
      args.add("-mosaicity"); args.add(String.valueOf(getMosaicity()));
    }
    addResln(args);
    args.add("-out"); args.add("dtpredict.head");

    return StepUtilities.createScript(args);
  }

  public double getMosaicity() {
    return mosaicity;
  }

  public boolean getUseMosaicity() {
    return useMosaicity;
  }

  public void setMosaicity(double mos) {
    double old = mosaicity;
    mosaicity = mos;

    // Old and new values are boxed so listeners receive Double objects.
    firePropertyChange("mosaicity", Double.valueOf(old), Double.valueOf(mos));
  }

  public void setUseMosaicity(boolean useMos) {
    boolean old = useMosaicity;
    useMosaicity = useMos;

    firePropertyChange("useMosaicity", old, useMos);
  }
}
