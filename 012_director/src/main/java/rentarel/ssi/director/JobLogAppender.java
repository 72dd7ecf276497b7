package rentarel.ssi.director;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import rentarel.ssi.core.tcl.TclParams;

/**
 * Writes the sample log of a job to job.log in the job directory, the parent of the sample's data
 * directory, one line per Sample logged by Sample.writeLog, in the layout that JobNode and
 * SampleNode read:
 * <pre>
 * yyyy-MM-dd,HH:mm:ss sample,status,recipe,action,{tcl params}
 * </pre>
 * where sample is the name of the data directory, recipe the sample's "recipe" property if it
 * has one, and the params are the sample's other properties. Commas in the fields become ';'.
 * Samples not registered with a data directory are not written.
 */
public class JobLogAppender extends AppenderSkeleton
{
   public static final String LOG_NAME = "job.log";

   private static final Map DATA_DIRECTORIES = new WeakHashMap();

   static
   {
      Logger.getLogger(Sample.class).addAppender(new JobLogAppender());
   }

   /**
    * Records the data directory of a sample being processed, so its log lines go to job.log in
    * the directory above it.
    */
   public static void register(Sample sample, File dataDirectory)
   {
      synchronized (DATA_DIRECTORIES)
      {
         DATA_DIRECTORIES.put(sample, dataDirectory);
      }
   }

   private final SimpleDateFormat dateFormat = new SimpleDateFormat(JobController.DATE_PATTERN);

   protected synchronized void append(LoggingEvent event)
   {
      if (!(event.getMessage() instanceof Sample))
         return;
      Sample sample = (Sample) event.getMessage();
      File dataDirectory;
      synchronized (DATA_DIRECTORIES)
      {
         dataDirectory = (File) DATA_DIRECTORIES.get(sample);
      }
      if (dataDirectory == null)
         return;

      SampleInfo info = sample.getJobType().getSampleInfo();
      TclParams params = new TclParams();
      Object recipe = null;
      for (int i = 0; i < info.getPropertyCount(); i++)
      {
         Object value = sample.getProperty(i);
         if (value != null && i != info.getPropertyIndex(SampleInfo.STATUS))
            params.putString(info.getPropertyName(i), value.toString());
         if (info.getPropertyName(i).equals("recipe"))
            recipe = value;
      }
      StringBuffer line = new StringBuffer(dateFormat.format(new Date(event.getTimeStamp())));
      line.append(' ').append(field(dataDirectory.getName()));
      line.append(',').append(field(sample.getStatus()));
      line.append(',').append(field(recipe));
      line.append(',');
      line.append(',').append(field(params.toString()));
      line.append('\n');

      File directory = dataDirectory.getAbsoluteFile().getParentFile();
      try
      {
         directory.mkdirs();
         Writer out = new FileWriter(new File(directory, LOG_NAME), true);
         try
         {
            out.write(line.toString());
         }
         finally
         {
            out.close();
         }
      }
      catch (IOException e)
      {
         errorHandler.error("Unable to write " + LOG_NAME + " in " + directory, e, 0);
      }
   }

   private static String field(Object value)
   {
      return value == null ? "" : value.toString().replace(',', ';');
   }

   public boolean requiresLayout()
   {
      return false;
   }

   public void close()
   {
      closed = true;
   }
}
