package rentarel.ssi.director;

import java.io.File;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.DataType;
import rentarel.ssi.explorer.ExplorationException;

/**
 *  Objects of this class represent Director job logs.
 */
public class JobDataType extends DataType {

  /**
   *  Constructor.
   */
  public JobDataType () {
    super("Job", "Job log file");
  }


  /**
   *  Determines whether or not this DataType can handle the specified file.
   */
  public boolean canHandleFile (File file) {
    // Only regular files named exactly job.log are claimed, and the match is case-sensitive.
    // Directories are rejected.
    if (!file.isFile()) {
      return false;
    }

    String name = file.getName();

    return name.equals("job.log");
  }


  /**
   *  Creates a DataNode that represents a file.
   *
   *  @param  parent  Parent node
   *  @param  file    The file
   */
  public DataNode createNode (DataNode parent, File file)
                       throws ExplorationException {
    return new JobNode(parent, file);
  }
}
