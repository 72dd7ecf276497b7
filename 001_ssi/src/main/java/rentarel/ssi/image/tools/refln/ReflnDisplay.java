package rentarel.ssi.image.tools.refln;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.image.ImageViewerModule;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.Rotation;
import rentarel.ssi.jdtrektools.refln.HeaderField;
import rentarel.ssi.jdtrektools.refln.Refln;
import rentarel.ssi.jdtrektools.refln.Reflnlist;
import rentarel.ssi.jdtrektools.refln.ReflnlistHeader;

/**
 * The top level of the Refln display tools. This class is a modeless tool. It creates all the other
 * reflection tools.
 */
public class ReflnDisplay extends AbstractImageTool
{
  /** The GUI reflection selection object. */
  private final MutableRefln selectedRefln = new MutableRefln();

  /** Displays reflections over the image canvas. */
  private final ReflnActorTool reflnActorTool;

  /** Creates and displays the reflection list properties. */
  private final ReflnPropsTool reflnPropsTool;

  /** Unloads the reflection list. */
  private final UnloadReflnlistTool unloadReflnlistTool;

  /** The name of the file the reflections were loaded from. */
  private String filename;

  /** The currently loaded reflection list. It is always sorted by intensity. */
  private Reflnlist reflnlist;

  /** A subset of the reflection list that is loaded. */
  private Reflnlist subReflnlist;

  /** A reference to the original refln list. */
  private Reflnlist origReflnlist;

  /** Intensity taken from the loaded reflection list. */
  private float maxIntensity;

  /** The recipients of reflection list change events. */
  private final ListenerList listeners = new ListenerList();

  /** Adds reflection list. */
  private final ReflnDisplayAction reflnDisplayAction = new ReflnDisplayAction();

  /** true if the unloader tool has been added. This flag should be set only from the EDT. */
  private boolean unloadToolAdded = false;

  /** Constructor. */
  public ReflnDisplay()
  {
    // All three tools share one MutableRefln, so a selection made in one is seen by the others.
    reflnActorTool = new ReflnActorTool(selectedRefln);
    reflnPropsTool = new ReflnPropsTool(this, selectedRefln);
    unloadReflnlistTool = new UnloadReflnlistTool(this);
  }

  /**
   * Load this tool and the tools it created.
   * 
   * @param h
   *          The helper for the currently loaded image.
   */
  public void load(final ImageToolHelper h)
  {
    super.load(h);

    reflnActorTool.load(h);
    reflnPropsTool.load(h);
    unloadReflnlistTool.load(h);
  }

  /**
   * Unload the tool and all tools connected to this tool.
   * 
   * @param h
   *          The helper for the currently loaded image.
   */
  public void unload(final ImageToolHelper h)
  {
    super.unload(h);

    // The list is dropped before the child tools are unloaded, so they are told of the unload
    // while they still hold the helper.
    if (reflnlist != null)
      unloadReflnlist();

    reflnActorTool.unload(h);
    reflnPropsTool.unload(h);
    unloadReflnlistTool.unload(h);
  }

  /* @see rentarel.ssi.image.tools.ImageTool#getAction() */
  public Action getAction()
  {
    return reflnDisplayAction;
  }

  /**
   * Overridden to reload the reflection list for the new image data.
   */
  protected void imageChanged()
  {
    // reload the reflnlist if a previous reflnlist was loaded
    if (origReflnlist != null) {
      try {
        loadReflnlist(origReflnlist);
      } catch (DtFormatException e) {
        Logger.getLogger(getClass()).warn("Unable to load reflection list: " + e.getMessage());
        Logger.getLogger(getClass()).debug("Unable to load reflection list", e);
      }
    }
  }

  /**
   * Create a Reflnlist object from the given filename. Always creates a new object. This will load
   * the reflection list and sort it by intensity.
   * 
   * @param filename
   *          The filename to load.
   * 
   * @return The new reflection list.
   */
  public static Reflnlist createReflnlist(final String filename) throws FileNotFoundException, IOException,
      DtFormatException
  {
    // The list is reverse sorted on fIntensity, so the most intense reflections come first.
    final FileInputStream in = new FileInputStream(filename);
    try {
      return Reflnlist.createReverseSorted(in, "fIntensity");
    } finally {
      in.close();
    }
  }

  /**
   * Load the given filename as a reflection list. If successful, the reflections are added to the
   * display. The reflections are sorted by intensity. Only one reflection list may be loaded at a
   * time.
   * 
   * @param filename
   *          The file to read.
   * 
   * @throws FileNotFoundException
   * @throws IOException
   * @throws DtFormatException
   */
  public synchronized void loadReflnlist(final String filename) throws FileNotFoundException, IOException,
      DtFormatException
  {
    loadReflnlist(filename, createReflnlist(filename));
  }

  /**
   * Load the given reflection list. This does NOT load ANY additional data, so ensure that the
   * given reflection list is complete before calling this function.
   * 
   * @throws DtFormatException
   */
  public synchronized void loadReflnlist(final String filename, final Reflnlist origReflnlist)
      throws DtFormatException
  {
    // Stored so imageChanged can rebuild the displayed subset later.
    this.origReflnlist = origReflnlist;
    this.filename = filename;

    loadReflnlist(this.origReflnlist);
  }

  /**
   * Implementation of the load reflnlist methods which may be called on any thread.
   * 
   * @param origReflnlist
   *          The reflection list that has been loaded from an input stream.
   */
  private synchronized void loadReflnlist(final Reflnlist origReflnlist) throws DtFormatException
  {
    // addObs and addCalc read the header and iterate this.reflnlist. It must hold the full list
    // while they run, and is only then replaced by the filtered one.
    reflnlist = origReflnlist;
    final Reflnlist tmpList = Reflnlist.createNewReverseSorted(reflnlist.getHeader(), "fIntensity");
    addObs(tmpList);
    addCalc(tmpList);
    reflnlist = tmpList;

    final HeaderField intensityField = reflnlist.getHeader().getField("fIntensity");
    for (final Iterator i = reflnlist.iterator(); i.hasNext(); ) {
      final Refln refln = (Refln) i.next();
      maxIntensity = refln.getFloat(intensityField);
      break;
    }

    // Tools are only touched on the EDT. From other threads the update is queued, and the lists
    // are captured now so that the queued call delivers this load's lists.
    if (SwingUtilities.isEventDispatchThread()) {
      updateToolsLoad(reflnlist, origReflnlist, this.filename);
    } else {
      final Reflnlist list = this.reflnlist;
      final Reflnlist origList = origReflnlist;
      final String filename = this.filename;
      SwingUtilities.invokeLater(new Runnable() {
        /* @see java.lang.Runnable#run() */
        public void run()
        {
          updateToolsLoad(list, origList, filename);
        }
      });
    }
  }

  /**
   * Notifies all the connected tools that a reflection list has been loaded. This may only be run
   * on the Event Dispatch Thread.
   * 
   * @param reflnlist
   *          The reflection list that has just been loaded. This should contain the organized
   *          reflection list which may be a subset of the origReflnlist list.
   * @param origReflnlist
   *          The complete set of reflections that were imported from the reflection file.
   * @param filename
   *          The name of the file which the reflections were imported from
   */
  private void updateToolsLoad(final Reflnlist reflnlist, final Reflnlist origReflnlist,
      final String filename)
  {
    assert SwingUtilities.isEventDispatchThread();
    reflnActorTool.reflnlistLoaded(reflnlist);
    reflnPropsTool.reflnlistLoaded(reflnlist, origReflnlist, filename);

    // The unload tool is added once per loaded list; updateToolsUnload resets the flag.
    if (!unloadToolAdded) {
      helper.addTool(unloadReflnlistTool);
      unloadToolAdded = true;
    }
  }

  /**
   * Notifies all the connected tools that a reflection list has been unloaded. This may only be run
   * on the Event Dispatch Thread.
   */
  private void updateToolsUnload()
  {
    assert SwingUtilities.isEventDispatchThread();

    // tell the tools that things have been unloaded
    reflnActorTool.reflnlistUnloaded();
    reflnPropsTool.reflnlistUnloaded();

    helper.removeTool(unloadReflnlistTool);
    unloadToolAdded = false;

    // Clearing the shared selection fires its listeners, so every tool drops its selected
    // reflection.
    selectedRefln.setRefln(null);
  }

  /**
   * Displays only the first (most intense) reflections of the loaded list.
   * 
   * @param size
   *          The number of reflections to keep.
   * @return The reduced reflection list.
   */
  Reflnlist constrainSize(final int size)
  {
    // size must not exceed the list size, or the iterator throws NoSuchElementException. The list
    // is reverse sorted by intensity, so the first size entries are the most intense. Only the
    // actor tool receives the subset.
    assert size <= reflnlist.size();

    subReflnlist = Reflnlist.createNewReverseSorted(reflnlist.getHeader(), "fIntensity");
    final Iterator i = reflnlist.iterator();
    for (int n = 0; n < size; n++) {
      subReflnlist.add((Refln) i.next());
    }

    reflnActorTool.reflnlistChanged(subReflnlist);
    return subReflnlist;
  }

  /**
   * Can be called from any thread, it moves itself to the EDT.
   */
  synchronized void unloadReflnlist()
  {
    // Fields are cleared at once on the calling thread, while the tool notification may run later
    // on the EDT.
    reflnlist = null;
    origReflnlist = null;
    if (SwingUtilities.isEventDispatchThread()) {
      updateToolsUnload();
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        /* @see java.lang.Runnable#run() */
        public void run()
        {
          updateToolsUnload();
        }
      });
    }
  }

  /** Action to load a reflection list. */
  private class ReflnDisplayAction extends AbstractAction
  {
    public ReflnDisplayAction()
    {
      super("Load reflection list");
      putValue(SHORT_DESCRIPTION, "Load reflection list");
      putValue(LONG_DESCRIPTION, "Load reflection list");
      putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
      final URL imgURL = getClass().getResource("/rentarel/ssi/image/images/LoadReflns.gif");
      putValue(SMALL_ICON, new ImageIcon(imgURL));
      final URL imgURLd = getClass().getResource("/rentarel/ssi/image/images/LoadReflns_disabled.gif");
      putValue("SmallIconDisabled", new ImageIcon(imgURLd));
    }

    /* @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
    public void actionPerformed(final ActionEvent e)
    {
      final JFileChooser fileChooser = new JFileChooser();
      final FileFilter filefilter = new FileFilter();
      filefilter.addExtension("ref");
      filefilter.setDescription("Reflection files");
      fileChooser.setFileFilter(filefilter);
      fileChooser.setCurrentDirectory(ImageViewerModule.getDefaultReflnDirectory());
      if (fileChooser.showOpenDialog(helper.getImageCanvas().getComponent()) == JFileChooser.APPROVE_OPTION) {
        ImageViewerModule.setDefaultReflnDirectory(fileChooser.getCurrentDirectory());
        final String filename = fileChooser.getSelectedFile().getAbsolutePath();
        try {
          loadReflnlist(filename);

        } catch (Exception ex) {
          JOptionPane.showMessageDialog(helper.getImageCanvas().getComponent(),
              "Failed to load reflection list: " + ex.getMessage());
          Logger.getLogger(getClass()).warn("Failed to load reflection list: " + ex);
          Logger.getLogger(getClass()).debug("Failed to load reflection list", ex);
        }
      }
    }
  }

  /* @see rentarel.ssi.image.tools.ImageTool#getType() */
  public ToolType getType()
  {
    return ToolType.MODELESS;
  }

  /** Adds the observed reflections that overlap the image rotation range. */
  private void addObs(final Reflnlist reflnlist) throws DtFormatException
  {
    // The header and source reflections come from the full list in this.reflnlist; the parameter
    // is only the destination.
    final ReflnlistHeader header = this.reflnlist.getHeader();

    HeaderField rotWidth = header.getField("fObs_rot_width");
    HeaderField rotMid = header.getField("fObs_rot_mid");
    HeaderField rotStart = header.getField("fObs_rot_start");
    HeaderField rotEnd = header.getField("fObs_rot_end");

    // The mid and width pair is preferred over start and end. With neither pair present, no
    // reflections of this kind are added.
    if (rotWidth != null && rotMid != null) {
      addReflns(reflnlist, rotWidth, rotMid);

    } else if (rotStart != null && rotEnd != null) {
      addReflnsStartEnd(reflnlist, rotStart, rotEnd);
    }
  }

  /** Adds the calculated reflections that overlap the image rotation range. */
  private void addCalc(final Reflnlist reflnlist) throws DtFormatException
  {
    final ReflnlistHeader header = this.reflnlist.getHeader();

    HeaderField rotWidth = header.getField("fCalc_rot_width");
    HeaderField rotMid = header.getField("fCalc_rot_mid");
    HeaderField rotStart = header.getField("fCalc_rot_start");
    HeaderField rotEnd = header.getField("fCalc_rot_end");

    if (rotWidth != null && rotMid != null) {
      addReflns(reflnlist, rotWidth, rotMid);

    } else if (rotStart != null && rotEnd != null) {
      addReflnsStartEnd(reflnlist, rotStart, rotEnd);
    }
  }

  /**
   * Adds the reflections whose rotation range (mid +/- width) overlaps the rotation range of the
   * image.
   */
  private void addReflns(final Reflnlist reflnlist, final HeaderField rotWidth, final HeaderField rotMid)
      throws DtFormatException
  {
    // The image's rotation range comes from its header, and a DtFormatException here aborts the
    // whole load.
    final Rotation rotation = new Rotation(getDtHeader(), Rotation.IMAGE);

    final float imageStart = rotation.getStart().floatValue();
    final float imageEnd = rotation.getEnd().floatValue();

    assert imageStart <= imageEnd;

    for (Iterator it = this.reflnlist.iterator(); it.hasNext();) {
      final Refln refln = (Refln) it.next();

      final float width = refln.getFloat(rotWidth);
      final float mid = refln.getFloat(rotMid);

      // The range is mid plus or minus width, so it spans twice the width. For example, mid 10 and
      // width 0.5 give 9.5 to 10.5.
      final float refln_start = mid - width;
      final float refln_end = mid + width;

      // Unset values are below -900; skip those reflections.
      if (width > -900) {
        assert refln_start <= refln_end;
        final float reflnWidth = (refln_end - refln_start);
        final float reflnWidthPlusImageWidth = (reflnWidth + (imageEnd - imageStart));
        final float maxUnion = Math.max(imageEnd, refln_end) - Math.min(imageStart, refln_start);
        // The sum of both widths divided by the union span exceeds 1 only when the ranges overlap
        // by a positive amount. Image 10 to 11 and reflection 10.5 to 11.5 give 2 / 1.5 = 1.33,
        // which is added. Touching ranges such as 11 to 12 give exactly 1, which is not added. The
        // small tolerance keeps float rounding on touching ranges from counting as overlap. Two
        // zero-width ranges at the same angle give 0/0 = NaN, which never passes.
        final float ratio = reflnWidthPlusImageWidth / maxUnion;

        if (ratio > 1.000001) {
          reflnlist.add(refln);
        }
      }
    }
  }

  /**
   * Adds the reflections whose rotation range (start to end) overlaps the rotation range of the
   * image.
   */
  private void addReflnsStartEnd(final Reflnlist reflnlist, final HeaderField rotStart, final HeaderField rotEnd)
  {
    Rotation rotation;

    try {
      // Unlike addReflns, a header error here is caught, and no reflections of this kind are
      // added.
      rotation = new Rotation(getDtHeader(), Rotation.IMAGE);

    } catch (DtFormatException e) {
      e.printStackTrace();
      return;
    }

    final float imageStart = rotation.getStart().floatValue();
    final float imageEnd = rotation.getEnd().floatValue();

    assert imageStart <= imageEnd;

    for (Iterator it = this.reflnlist.iterator(); it.hasNext();) {
      final Refln refln = (Refln) it.next();

      final float refln_start = refln.getFloat(rotStart);
      final float refln_end = refln.getFloat(rotEnd);

      assert refln_start <= refln_end;
      final float reflnWidth = (refln_end - refln_start);
      final float reflnWidthPlusImageWidth = (reflnWidth + (imageEnd - imageStart));
      final float maxUnion = Math.max(imageEnd, refln_end) - Math.min(imageStart, refln_start);
      // This uses the same overlap ratio as addReflns, with the range taken directly from start
      // and end.
      final float ratio = reflnWidthPlusImageWidth / maxUnion;

      if (ratio > 1.000001) {
        reflnlist.add(refln);
      }
    }
  }
}
