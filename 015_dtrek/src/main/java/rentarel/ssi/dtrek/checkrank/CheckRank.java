/*
 * Runs the inherited recipe steps only when a rank read from the open sample exceeds or equals a
 * threshold. run finds the open sample directory through the registered-sample singleton, getRank
 * parses the first line of its rank.txt as an int, and super.run is reached only when that value
 * is at least threshold. threshold defaults to 100 and is a bound property: setThreshold reports
 * each change through firePropertyChange.
 */
package rentarel.ssi.dtrek.checkrank;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import rentarel.ssi.corex.recipe.DefaultRecipe;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;

public class CheckRank extends DefaultRecipe {
   private int threshold = 100;

   public CheckRank() {
      super("Check Rank");
   }

   /**
    * Synchronized on this instance, so overlapping runs of the same step take turns.
    */
   public synchronized void run() {
      File sampleDirectory = RegisteredSampleDirectories.instance().getSingleton().getSampleDirectory();

      if (sampleDirectory == null) {
         throw new RuntimeException("No sample is open");
      }

      try {
         // With threshold 100, a rank of 100 or 120 runs the steps, while 99 returns quietly with
         // no exception.
         if (getRank(sampleDirectory) >= threshold) {
            super.run();
         }
      } catch (NumberFormatException e) {
         throw new RuntimeException("rank.txt contains an illegal value");
      } catch (IOException e) {
         // A missing rank.txt ends up here, since FileNotFoundException is an IOException.
         throw new RuntimeException("Error reading rank from rank.txt");
      }
   }

   private static int getRank(File directory) throws NumberFormatException, IOException {
      File rankFile = new File(directory, "rank.txt");
      // try-with-resources closes the file even when parsing fails. Only the first line is read,
      // and parseInt does not trim, so "120 " is rejected.
      try (BufferedReader rankReader = new BufferedReader(new InputStreamReader(new FileInputStream(rankFile)))) {
         return Integer.parseInt(rankReader.readLine());
      }
   }

   /**
    * Get the value of threshold.
    * @return value of threshold.
    */
   public int getThreshold() {
      return threshold;
   }

   /**
    * Set the value of threshold.
    * @param v  Value to assign to threshold.
    */
   public void setThreshold(int v) {
      int oldThreshold = this.threshold;
      this.threshold = v;
      firePropertyChange("threshold", oldThreshold, v);
   }
}
