/*
 * Builds an explorer data node from one comma-separated log line and its time, storing sample
 * name, status, recipe, action and any Tcl parameters as named values. An empty field becomes
 * "null", and a line with too few tokens raises ExplorationException.
 */
package rentarel.ssi.director;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclParser;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;

public class SampleNode extends DataNode
{
   private final JobNode parent;

   public SampleNode(JobNode parent, Date date, String logLine)
      throws ExplorationException
   {
      super(parent);
      this.parent = parent;
      
      // Parse the line into sample name, status, recipe, and action
      StringTokenizer tokenizer = new StringTokenizer(logLine, ",", true);
      // Delimiters come back as tokens, so an empty field appears as a "," token where a value
      // would be; that comma is then already consumed, which is why the extra nextToken is
      // skipped. Example: "S1,,r,a,x" gives status "null", recipe "r", action "a" and parameter
      // text "x".
      try
      {
         // Parse sample name and status
         String name = tokenizer.nextToken();
         tokenizer.nextToken(); // comma
         String status = tokenizer.nextToken();
         if (status.equals(","))
         {
            status = "null";
         }
         else
         {
            tokenizer.nextToken(); // comma
         }
         put("Description", "Sample "+name+": "+status);
         put("Sample", name);
         put("Status", status);
         put("Time", date);
   
         // Parse recipe
         String recipe = tokenizer.nextToken();
         if (recipe.equals(","))
         {
            recipe = "null";
         }
         else
         {
            tokenizer.nextToken(); // comma
         }
         put("Recipe", recipe);
   
         // Parse action
         String action = tokenizer.nextToken();
         if (action.equals(","))
         {
            action = "null";
         }
         else
         {
            tokenizer.nextToken(); // comma
         }
         put("Action", action);
         
         // Attempt to parse what's left as tcl script params
         String text = tokenizer.nextToken();
         // Only one token is parsed, so the parameters end at the next comma; if parsing fails,
         // the node is still built and the message is stored under "Extended Information".
         TclParser parser = new TclParser();
         try
         {
            TclParams params = parser.parseTclParams(text);
            Iterator iterator = params.keySet().iterator();
            while (iterator.hasNext())
            {
               String key = iterator.next().toString();
               put(key, params.getString(key));
            }
         }
         catch (TclParseException e)
         {
            // Set extended info to error message
            put("Extended Information", "Could not be parsed: "+e.getMessage());
         }
      }
      catch (NoSuchElementException e)
      {
         // Raised when any expected field or comma is missing.
         throw new ExplorationException("Error parsing log entry");
      }
   }
   
   public String toString()
   {
      return get("Description").toString();
   }
   
   /**
    * True when the status starts with "Performing".
    */
   public boolean isCollectionStart()
   {
      return get("Status").toString().startsWith("Performing");
   }
   
   public Date getTime()
   {
      return (Date) get("Time");
   }
}
