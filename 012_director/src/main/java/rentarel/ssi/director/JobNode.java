/*
 * Turns a job log file into tree children, one per readable line, each line starting with a
 * timestamp in JobController's date pattern. Each line goes through readSample, which yields a
 * SampleNode or null, and unreadable lines are skipped. A collection-start entry is paired with
 * the line right after it to form a CollectedSampleNode. That collection's end time is set from
 * the next readable entry, or to the latest possible date if none follows.
 */
package rentarel.ssi.director;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.explorer.FileNode;

/**
 *  Objects of this class represent Director job log files.
 */
public class JobNode extends FileNode {
  private final File jobFile;
  private final ArrayList children = new ArrayList();
  private final DateFormat dateFormat = new SimpleDateFormat(JobController.DATE_PATTERN);

  public JobNode (DataNode parent, File jobFile) throws ExplorationException {
    super(parent, jobFile);

    setIcon(new ImageIcon(getClass().getResource("/images/JobControl16.gif")));

    this.jobFile = jobFile;

    parseLogFile();
  }


  /**
   * Reparsing rebuilds the child list from the file, then the tree is told its structure changed.
   */
  public void refresh () throws ExplorationException {
    // Reparse log
    parseLogFile();

    nodeStructureChanged();
  }


  public String toString () {
    return jobFile.getName();
  }


  public boolean isLeaf () {
    return getChildCount() == 0;
  }


  public int getChildCount () {
    return children.size();
  }


  public Enumeration children () {
    return null;
  }


  public TreeNode getChildAt (int childIndex) {
    return (DataNode) children.get(childIndex);
  }


  public int getIndex (TreeNode node) {
    return children.indexOf(node);
  }


  private void parseLogFile () throws ExplorationException {
    CollectedSampleNode currentCollectionNode = null;

    // Cleared first so that refresh does not append duplicates of entries already parsed.
    children.clear();

    try (BufferedReader logReader = new BufferedReader(new FileReader(jobFile))) {
      for (String logLine = logReader.readLine(); logLine != null; logLine = logReader.readLine()) {
        SampleNode sampleNode = readSample(logLine);

        // If there was bad info
        if (sampleNode == null) {
          continue;
        }

        // If started new
        if (currentCollectionNode != null) {
          currentCollectionNode.setEndTime(sampleNode.getTime());
          currentCollectionNode = null;
        }

        // Look for collection start
        if (sampleNode.isCollectionStart()) {
          // Get collection end
          logLine = logReader.readLine();

          if (logLine == null) {
            // Missing end
            children.add(sampleNode);
            break;
          }

          SampleNode endSampleNode = readSample(logLine);

          // If the end line is unreadable, the start entry is kept alone and no collection stays
          // open.
          if (endSampleNode == null) {
            children.add(sampleNode);
          } else {
            currentCollectionNode = new CollectedSampleNode(sampleNode, endSampleNode);
            children.add(currentCollectionNode);
          }
        } else {
          children.add(sampleNode);
        }
      }

      // Shouldn't have any active collections
      if (currentCollectionNode != null) {
        // At most, include all remaining steps into this collection.
        currentCollectionNode.setEndTime(new Date(Long.MAX_VALUE));
      }
    } catch (IOException exception) {
    }
  }


  private SampleNode readSample (String logLine) throws IOException {
    if (logLine == null) throw new IOException("EOF reached");

    // Date is at the start of the line
    ParsePosition parsePosition = new ParsePosition(0);
    Date date = dateFormat.parse(logLine, parsePosition);

    if (date != null) {
      // A pattern-formatted timestamp is 19 characters, so parsing stops at index 19. The text
      // then starts at 20, skipping one separator, and the Math.min keeps a bare timestamp from
      // running past the line's end.
      String remainder = logLine.substring(Math.min(parsePosition.getIndex() + 1, logLine.length()));

      try {
        // A SampleNode that cannot be built is treated like a line without a date and yields null.
        return new SampleNode(this, date, remainder);
      } catch (ExplorationException exception) {
      }
    }

    return null;
  }
}
