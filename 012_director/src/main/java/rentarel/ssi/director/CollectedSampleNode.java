/*
 * Builds an explorer tree node for one sample run from that sample's begin and end nodes. It
 * copies every property of the begin node, takes its status from the end node, and falls back to
 * the begin node for any key it lacks. Its children are the data files in the sample's directory,
 * filtered to the span from the begin node's time up to the time given to setEndTime. Until that
 * call there is no filter and so no children, and refresh rebuilds the children and reports a
 * structure change to the tree.
 */
package rentarel.ssi.director;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.explorer.StringNode;
import rentarel.ssi.explorer.TimestampFileFilter;

public class CollectedSampleNode extends DataNode
{
	private final ArrayList children = new ArrayList();
	protected final SampleNode beginNode;
	protected final SampleNode endNode;
	private FileFilter filter = null;

	public CollectedSampleNode(SampleNode beginNode, SampleNode endNode)
	{
		// The begin node's parent must be a JobNode, or this cast throws ClassCastException.
		super((JobNode)beginNode.getParent());
		this.beginNode = beginNode;
		this.endNode = endNode;

		Iterator i = beginNode.keySet().iterator();
		while (i.hasNext())
		{
			String key = i.next().toString();
			put(key, beginNode.get(key));
		}
		// The end node must hold a Status entry; without one this line throws
		// NullPointerException.
		String status = endNode.get("Status").toString();
		put("Description", "Sample "+get("Sample")+": "+status);
		put("Status", status);
	}

	public void setEndTime(Date date)
	{
		put("Time Cap", date);
		// Setting the end time fixes the file time window and rescans at once.
		filter = new TimestampFileFilter(beginNode.getTime(), date);
		exploreChildren();
	}

	public void refresh() throws ExplorationException
	{
		exploreChildren();
		nodeStructureChanged();
	}

	private void exploreChildren()
	{
		children.clear();
		if (filter != null)
		{
			// The sample directory sits beside the job file, for example job file
			// /data/run1/job.xml with Sample 3 gives /data/run1/3; listFiles returns null when
			// that directory is missing or unreadable, which leaves no children.
			File[] files = new File(((JobNode)getParent()).getFile().getParentFile(), get("Sample").toString()).listFiles(filter);
			if (files != null)
				for (int i = 0; i < files.length; i++)
				{
					File file = files[i];
					try
					{
						DataNode childNode = getExplorer().createDataNode(this, file, filter);
						children.add(childNode);
					}
					catch (ExplorationException e)
					{
						// A file the explorer cannot turn into a node still shows up as a text
						// node holding the error, and the scan goes on with the next file.
						children.add(new StringNode(this, e.getMessage()));
					}
				}
		}
	}

	public Object get(Object key)
	{
		Object value = super.get(key);
		if (value == null)
			return beginNode.get(key);
		return value;
	}

	public String toString()
	{
		return get("Description").toString();
	}

	public boolean isLeaf()
	{
		return children.size() == 0;
	}

	public int getChildCount()
	{
		return children.size();
	}

	public TreeNode getChildAt(int index)
	{
		return (TreeNode)children.get(index);
	}

	public int getIndex(TreeNode node)
	{
		return children.indexOf(node);
	}
}
