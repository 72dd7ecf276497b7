/*
 * Loads and saves recipe step trees as XML bean archives, builds new empty recipes and finds
 * recipe files on disk. decode reads a StepWrapper with XMLDecoder through Main's class loader,
 * checks that no nested step is null, then rebuilds every step context with resolveOverrides so
 * the whole tree uses the root's RecipeContext and variables. Failures from the decoder listener,
 * the read and the rebuild are queued, and only the first is thrown once every stage has run.
 * encodeRecipe writes the same kind of tree back, and searchAndValidate runs decode on each file
 * found to wrap it in a SearchWrapper label.
 */
package rentarel.ssi.corex.recipe;

import java.awt.Dimension;
import java.beans.DefaultPersistenceDelegate;
import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Main;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.corex.recipe.swing.JRecipeView;

public class Utilities
{
   private static final Logger LOGGER = Logger.getLogger(Utilities.class);
   /**
    * Both icons are loaded from the classpath when the class is first used; CARD_ICON is the icon
    * each SearchWrapper shows.
    */
   public static final Icon CUTLERY_ICON = new ImageIcon(
      RecipeDocumentSpi.class.getResource("/images/Recipe16.gif"));
   public static final Icon CARD_ICON = new ImageIcon(
      JRecipeView.class.getResource("/images/RecipeCard16.gif"));

   /**
    * Same as the two-argument form, with no visualization attached to the decoded recipe's
    * context.
    */
   public static StepWrapper decode(InputStream in) throws IOException
   {
      return decode(in, null);
   }
   
   public static StepWrapper decode(InputStream in, Visualization vis)
      throws IOException
   {
      // Collects failures from the decoder listener, the read and the override pass so decoding
      // can continue past the first one; only the first collected exception is thrown, at the end.
      final LinkedList ioExceptions = new LinkedList();

      // The decoder gets Main's class loader so step classes from loaded modules can be found, and
      // its listener turns each problem XMLDecoder reports into a queued IOException rather than
      // letting decoding silently go on.
      XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(in), null,
            new ExceptionListener()
            {
               @Override
               public void exceptionThrown(Exception e)
               {
                  String errorMsg = e.getMessage();
                  // A missing class gets a message that names the class and points at a module
                  // that has not been loaded.
                  if(e instanceof ClassNotFoundException)
                     errorMsg = "The class " + e.getMessage() 
                        + " is required.  "
                        + "It is probably found in a module that has not "
                        + "been loaded into StructureStudio.";
                  LOGGER.debug(errorMsg, e);
                  ioExceptions.add(new IOException(errorMsg));
               }
            }, Main.getClassLoader());
      StepWrapper result = null;
      try
      {
         // Any failure here, including a ClassCastException when the root object is not a
         // StepWrapper, leaves result null and is queued.
         result = (StepWrapper)decoder.readObject();
      }
      catch(Exception e)
      {
         LOGGER.debug(e.getMessage(), e);
         ioExceptions.add(new IOException(e.getMessage()));
      }
      decoder.close();

      if(result != null)
      {
         // A null child anywhere in the tree usually means its class could not be built; this is
         // thrown at once, ahead of any queued listener error.
         if(!checkForNull(result))
           throw new IOException("Error reading step: a needed module may not be loaded");
         
         try
         {
            // Replaces result with a rebuilt tree whose every step context points at the root's
            // own RecipeContext.
            result = resolveOverrides(result, result.getRecipeContext());

            // Set after the rebuild so a freshly loaded recipe starts out marked as unmodified.
            result.getRecipeContext().setRecipeModified(false);
            result.getRecipeContext().setVisualization(vis);
         }
         catch(IntrospectionException e)
         {
            LOGGER.debug(e.getMessage(), e);
            ioExceptions.add(new IOException(e.getMessage()));
         }
         catch(Exception e)
         {
         	LOGGER.warn(e.getMessage(), e);
         	ioExceptions.add(new IOException(e.getMessage()));
         }
      }
      // Only the first queued error is raised; later ones appear only in the debug log.
      if(ioExceptions.size() > 0)
         throw (IOException)ioExceptions.get(0);

      return result;
   }
   
   /**
    * Walks the recipe tree depth first and returns false for a null root or a null child at any
    * depth, for example a nested recipe holding a null step three levels down; a non-recipe step
    * counts as true.
    */
   private static boolean checkForNull(StepWrapper step)
   {
     if(step == null)
       return false;
     if(step.isRecipe())
     {
       Recipe recipe = step.getStepAsRecipe();
       for(int i=0; i<recipe.getSize(); i++)
       {
         if(recipe.getStepWrapper(i) == null)
           return false;
         if(!checkForNull(recipe.getStepWrapper(i)))
           return false;
       }
     }
     return true;
   }
   
   /**
    * Returns a new wrapper for the same step object whose StepContext points at ertc, recursing
    * into recipe children. When the step's own context differs from ertc, its variables are merged
    * into ertc's without replacing names ertc already defines. Pre and post tasks and views carry
    * over unchanged.
    */
   public static StepWrapper resolveOverrides(StepWrapper step,
      RecipeContext ertc) throws IntrospectionException
   {
      StepContext sc = step.getStepContext();
      RecipeContext rc = sc.getRecipeContext();
      if(rc != ertc)
         ertc.getRecipeVariables().putAllNoOverride(rc.getRecipeVariables());
      
      StepOverrides so = sc.getOverrides();

      // The override entries are copied into a new map, and the new StepOverrides is bound to
      // ertc's variables instead of the old context's.
      HashMap m = new HashMap();
      m.putAll(so);

      so = new StepOverrides(m, ertc.getRecipeVariables());

      final StepContext nsc = new StepContext(ertc, so);
      nsc.setPreTask(sc.getPreTask());
      nsc.setPreViews(sc.getPreViews());
      nsc.setPostTask(sc.getPostTask());
      nsc.setPostViews(sc.getPostViews());
      
      StepWrapper result = new StepWrapper(step.getStep(), nsc);
      
      // Each child is rebuilt against the same ertc, removed and the rebuilt wrapper inserted at
      // the same index, so the recipe keeps its order and size.
      if(result.isRecipe())
      {
         Recipe recipe = result.getStepAsRecipe();
         for(int i = 0; i < recipe.getSize(); i++)
         {
          // A null child is logged together with the name of the step before it, to help locate it
          // in the recipe.
          if(recipe.getStepWrapper(i) == null)
          {
            LOGGER.warn("Step " + i + " of " + recipe.getSize() + 
              " in recipe \"" + recipe.getName() + "\" is null");
            if(i > 0)
              LOGGER.warn("Previous step is named \"" +
                recipe.getStepWrapper(i-1).getStep() + "\"");
          }
            StepWrapper sw = recipe.getStepWrapper(i);
            sw = resolveOverrides(sw, ertc);
            recipe.remove(i);
            recipe.add(i, sw);
         }
      }

      return result;
   }

   /**
    * Filter for the rcp extension, labelled for file dialogs.
    */
   public static FileFilter getFileFilter()
   {
      return new FileFilter(new String[]{"rcp"}, "Recipe Files");
   }

   /**
    * Appends .rcp when missing, e.g. "soup" becomes "soup.rcp" while "soup.rcp" is returned
    * unchanged; the test is case sensitive, so "soup.RCP" becomes "soup.RCP.rcp".
    */
   public static File resolveFilename(File aFile)
   {
      if(!aFile.getName().endsWith(".rcp"))
         aFile = new File(aFile.toString() + ".rcp");
      return aFile;
   }

   /**
    * Builds an empty DefaultRecipe with a fresh, empty variable map and its own context tied to
    * vis; any reflection failure is logged and null is returned, so callers must check the result.
    */
   public static StepWrapper newRecipe(Visualization vis)
   {
      try
      {
         HashMap m = new HashMap();
         RecipeVariables rv = new RecipeVariables(m);
         
         RecipeContext rc = new RecipeContext(rv);
         rc.setVisualization(vis);
         
         return new StepWrapper(StepClassWrapper.valueOf(DefaultRecipe.class),
            rc);
      }
      catch (IntrospectionException e)
      {
         LOGGER.warn("Failure to create recipe: "+e.getMessage());
         LOGGER.debug("Failure to create recipe: ", e);
         return null;
      }
      catch (InstantiationException e)
      {
         LOGGER.warn("Failure to create recipe: "+e.getMessage());
         LOGGER.debug("Failure to create recipe: ", e);
         return null;
      }
      catch (IllegalAccessException e)
      {
         LOGGER.warn("Failure to create recipe: "+e.getMessage());
         LOGGER.debug("Failure to create recipe: ", e);
         return null;
      }
   }

   public static void encodeRecipe(StepWrapper recipe,
                                   OutputStream fileout)
      throws IOException
   {
      {
         // Set before encoding so classes from loaded modules resolve through Main's loader; it
         // stays set on this thread after the method returns.
         Thread.currentThread().setContextClassLoader(Main.getClassLoader());
         XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(fileout));
         // Local holder so the anonymous listener can record an exception, since captured locals
         // must be final; if several are reported, the last one wins.
         class ExceptionWrapper
         {
            private Exception e = null;
         }
         final ExceptionWrapper ew = new ExceptionWrapper();

         // File has no no-argument constructor, so it is written through its path property, which
         // the File(String) constructor accepts when decoding.
         encoder.setPersistenceDelegate(
            File.class, 
            new DefaultPersistenceDelegate(new String[]{"path"}));

         encoder.setExceptionListener(new ExceptionListener()
            {
               public void exceptionThrown(Exception e)
               {
                  Logger.getLogger(RecipeDocumentSpi.class)
                     .warn("Unable to encode recipe", e);
                  ew.e = e;
               }
            });
         try
         {
            encoder.writeObject(recipe);
         }
         catch(StackOverflowError soe)
         {
            Logger.getLogger(RecipeDocumentSpi.class)
               .warn("Unable to encode recipe", soe);
            throw new IOException("Unable to encode recipe: " + soe.getMessage());
         }

         // Listener errors do not stop writeObject, so they are checked afterwards; close, which
         // flushes the buffered XML, runs only when no error was recorded.
         if(ew.e != null)
            throw new IOException("Unable to encode recipe: " + ew.e.getMessage());
         encoder.close();
      }
   }
   
   /**
    * Recursively collects every .rcp file under dir, descending into subdirectories in listFiles
    * order; the list holds File objects and nothing is decoded.
    */
   public static List search(File dir)
   {
      File[] files = dir.listFiles(new FileFilter()
         {
            @Override
            public boolean accept(File pathname)
            {
               if(pathname.isDirectory()) return true;
               return pathname.getName().endsWith(".rcp");
            }
         });

      LinkedList result = new LinkedList();
      for(int i = 0; i < files.length; i++)
      {
         File f = files[i];
         if(f.isDirectory()) result.addAll(search(f));
         else result.add(f);
      }
      
      return result;
   }
   
   /**
    * Like search, but decodes each file: those that decode become SearchWrapper entries, and those
    * that fail are logged at warn level and left out of the list.
    */
   public static List searchAndValidate(File dir)
   {
      File[] files = dir.listFiles(new FileFilter()
         {
            @Override
            public boolean accept(File pathname)
            {
               if(pathname.isDirectory()) return true;
               return pathname.getName().endsWith(".rcp");
            }
         });

      LinkedList result = new LinkedList();
      for(int i = 0; i < files.length; i++)
      {
         File f = files[i];
         if(f.isDirectory()) result.addAll(searchAndValidate(f));
         else try
         {
            StepWrapper sw = decode(new FileInputStream(f), null);
            result.add(new SearchWrapper(f, sw));
         }
         catch(Exception e)
         {
            LOGGER.warn("Error searching for and opening "+f+": "+e.getMessage());
            LOGGER.debug("Error searching for and opening "+f, e);
         }
      }
      
      return result;
   }
   
   /**
    * A JLabel showing the card icon and file name, so a list can render it directly while keeping
    * the file and its decoded step for later use.
    */
   public static class SearchWrapper extends JLabel
   {
      private final File file;
      private final StepWrapper sw;

      private SearchWrapper(File f, StepWrapper s)
      {
         super(CARD_ICON);
         setText(f.getName());
         file = f;
         sw = s;
      }

      @Override
      public String toString()
      {
         return file.getName();
      }

      public File getFile()
      {
         return file;
      }

      public StepWrapper getStepWrapper()
      {
         return sw;
      }

      /**
       * Builds a scrolling panel of file path, recipe name and description, reading the wrapped
       * step as a recipe. The TableLayout constraints are "column row" plus alignment: labels go
       * in column 1 and values in column 3, with 5- and 4-pixel gap cells between them, on rows 1,
       * 3 and 5.
       */
      public JComponent createProperties()
      {
         Recipe recipe = sw.getStepAsRecipe();
         
         JPanel panel = new JPanel();
         panel.setLayout(new TableLayout(new double[][]
            { 
               {5, TableLayout.PREFERRED, 4, TableLayout.FILL, 5}, 
               {5, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 5}
            }));
         panel.add(new JLabel("Filename:"), "1 1 l c");
         panel.add(new JLabel(file.getAbsolutePath()), "3 1 l c");
         panel.add(new JLabel("Name:"), "1 3 l c");
         panel.add(new JLabel(recipe.getName()), "3 3 l c");
         panel.add(new JLabel("Description:"), "1 5 l c");
         panel.add(new JLabel(recipe.getDescription()), "3 5 l c");
         
         JScrollPane pane = new JScrollPane(panel);
         pane.setPreferredSize(new Dimension(350, 200));
         return pane;
      }
   }
}
