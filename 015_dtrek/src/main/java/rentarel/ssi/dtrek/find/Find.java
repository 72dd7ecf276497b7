package rentarel.ssi.dtrek.find;

import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.PropertyVetoException;
import java.beans.XMLEncoder;
import java.io.File;
import java.util.LinkedList;

import rentarel.ssi.corex.recipe.RecipeContext;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.corex.recipe.StepOverrides;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.singlextal.FilesPreset;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.dtrek.DtrekUtilities;
import rentarel.ssi.dtrek.ImageStep;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

/**
 * This bean represents the DtFind program from the d*TREK.  It is used to
 * locate the reflections on the image and to determine a number of summary
 * values about image quality.
 */
public class Find extends ImageStep {
   /**
    * Defaults: sigma 10, min pixel 0, saturated reflections kept (no -nosaturated flag), peak
    * filter 6 (inside the allowed 1..9), and no ranking.
    */
   private double sigma        = 10;
   private double minPixelValue = 0;
   private boolean includeSaturatedReflections = true;
   private int     peakFilter = 6;
   private boolean rank = false;

   /**
    * Demonstration code.
    */
   public static void main(String[] args) throws IntrospectionException {
      ScanTemplate template = ScanTemplate.createFromTemplate("C:/Data/CCD_AFC8/Cytidine/cytidine????.img");
      ScanDescriptor scan1 = new ScanDescriptor(template, 1, 20);
      ScanSet scanSet = new ScanSet();
      scanSet.add(scan1);
      scanSet.add(
         new ScanDescriptor(
            ScanTemplate.createFromTemplate("C:/Data/CCD_AFC8/Cytidine/cytidine_screen????.img"),
            1, 4
         )
      );
      ImageDirectory imageDirectory =
         new ImageDirectory("C:/Data/CCD_AFC8/Cytidine", scanSet);
      new ProcessingDirectory(new File("C:/"), imageDirectory);

      Find find = new Find();
      FilesPreset.FirstNFiles preset = new FilesPreset.FirstNFiles(18);
      preset.setNumFiles(12);
      find.setPreset(preset);

      find.setImages(scan1.getSequenceString());
      find.setTemplate(template);

      RecipeVariables scope = new RecipeVariables();
      RecipeContext context = new RecipeContext(scope);
      StepOverrides overrides = new StepOverrides(scope);
      StepContext stepContext = new StepContext(context, overrides);
      // The wrapper, not the bare step, is what gets encoded, together with its step context.
      StepWrapper wrapper = new StepWrapper(find, stepContext);

      // Prepare encoder
      XMLEncoder xmlEncoder = new XMLEncoder(System.out);
      // Encoding errors are printed and the encoder carries on with the remaining objects.
      xmlEncoder.setExceptionListener(
         new ExceptionListener() {
            public void exceptionThrown(Exception e) {
               e.printStackTrace();
            }
         }
      );
      xmlEncoder.writeObject(wrapper);
      xmlEncoder.flush();
      xmlEncoder.close();
      System.exit(0);
   }

   public Find() {
      super("Find Spots", true);
   }

   public Find(String[] historyArguments) {
      super("Find Spots", historyArguments, true);
   }

   protected File getDefaultHeader() {
      return new File("dtprocess.head");
   }

   /**
    * Unless set otherwise, spot finding uses the image directory's first screening template.
    */
   public ScanTemplate getDefaultTemplate(ImageDirectory imageDir) {
      return StepUtilities.getFirstScreenTemplate(imageDir);
   }

   public void run() {
      // The program runs first, so the display update shows the dtfind.ref written by this run.
      super.run();
      FindImageUpdate.update(this);
   }

   /**
    * The header and image list come first, then the options. With defaults this gives: dtfind
    * <header> <images> -sigma 10.0 -min 0.0 -filter 6, followed by the resolution options and
    * -rank when ranking is on.
    */
   public String getRunScript() {
      LinkedList runScript = new LinkedList();
      runScript.add("dtfind");
			runScript.add(getHeader());
      runScript.add(DtrekUtilities.toDtrekString(getImages()));
      addStandardOptions(runScript);
      addResln(runScript);
      if (getRank()) {
         runScript.add("-rank");
      }
      return StepUtilities.createScript(runScript);
   }

   /**
    * Each option is added as a flag and its value. -nosaturated is added only when saturated
    * reflections are excluded; there is no flag for including them.
    */
   public void addStandardOptions(LinkedList runScript) {
      runScript.add("-sigma");   runScript.add(String.valueOf(getSigma()));
      runScript.add("-min");     runScript.add(String.valueOf(getMinPixelValue()));
      runScript.add("-filter");  runScript.add(String.valueOf(getPeakFilter()));
      if (!getIncludeSaturatedReflections()) {
         runScript.add("-nosaturated");
      }
   }

   /**
    * Get the value of includeSaturatedReflections.
    * @return value of includeSaturatedReflections.
    */
   public boolean getIncludeSaturatedReflections() {
      return includeSaturatedReflections;
   }

   /**
    * Get the value of rank.
    * @return value of rank.
    */
   public boolean getRank() {
      return rank;
   }
    
   /**
    * Get the value of minPixelValue.
    * @return value of minPixelValue.
    */
   public double getMinPixelValue() {
      return minPixelValue;
   }
    
   /**
    * Get the value of sigma.
    * @return value of sigma.
    */
   public double getSigma() {
      return sigma;
   }
    
   /**
    * Get the value of peakFilter.
    * @return value of peakFilter.
    */
   public int getPeakFilter() {
      return peakFilter;
   }
    
   /**
    * Set the value of includeSaturatedReflections.
    * @param v  Value to assign to includeSaturatedReflections.
    */
   public void setIncludeSaturatedReflections(boolean v) {
      boolean oldIncludeSaturatedReflections = this.includeSaturatedReflections;
      this.includeSaturatedReflections = v;
      firePropertyChange("includeSaturatedReflections", oldIncludeSaturatedReflections, v);
   }
    
   /**
    * Set the value of rank.
    * @param v  Value to assign to rank.
    */
   public void setRank(boolean v) {
      boolean oldRank = this.rank;
      this.rank = v;
      firePropertyChange("rank", oldRank, v);
   }
    
   /**
    * Set the value of minPixelValue.
    * @param v  Value to assign to minPixelValue.
    */
   public void setMinPixelValue(double v) throws PropertyVetoException {
      double oldMinPixelValue = this.minPixelValue;
      // Zero is allowed and negatives are vetoed. The veto comes before assignment, so a rejected
      // value leaves the field unchanged and fires no change event.
      if (v < 0.0) {
         throwPropertyVetoException(
            "minimum pixel value must be greater than or equal to zero",
            "minPixel", new Double(oldMinPixelValue), new Double(v)
         );
      }
      this.minPixelValue = v;
      firePropertyChange(
         "minPixelValue", new Double(oldMinPixelValue), new Double(v)
      );
   }
    
   /**
    * Set the value of sigma.
    * @param v  Value to assign to sigma.
    */
   public void setSigma(double v) {
      // There is no range check here, so zero or negative values are accepted and passed through
      // to -sigma.
      double oldSigma = this.sigma;
      this.sigma = v;
      firePropertyChange("sigma", new Double(oldSigma), new Double(v));
   }
    
   /**
    * Set the value of peakFilter.
    * @param v  Value to assign to peakFilter.
    */
   public void setPeakFilter(int v) throws PropertyVetoException {
      int oldPeakFilter = this.peakFilter;
      // Accepts 1 to 9 inclusive, which matches the "of 9" label in JFind.
      if ((v < 1) || (v > 9)) {
         throwPropertyVetoException(
            "peakFilter must be between one and nine", "peakFilter",
            new Integer(oldPeakFilter), new Integer(v)
         );
      }
      this.peakFilter = v;
      firePropertyChange(
         "peakFilter", new Integer(oldPeakFilter), new Integer(v)
      );
   }
}
