package rentarel.ssi.corex.recipe.example;

import java.io.File;

import rentarel.ssi.core.Status;
import rentarel.ssi.corex.recipe.AbstractStep;

/**
 * This simple step prints the absolute path of its file to standard output and the status bar.
 */
public class PrintFilename extends AbstractStep {
   private File file = new File( "" );

   public PrintFilename() {
      super( "Print filename" );
   }

   public void run() {
      System.out.println( file.getAbsolutePath() );
      Status.dispatchMessage( file.getAbsolutePath() );
   }

   public File getFile() {
      return file;
   }

   public void setFile( File file ) {
      File old = this.file;
      this.file = file;
      firePropertyChange( "file", old, file );
   }
}
