/*
 * Base for image tools that ties a tool to an ImageToolHelper. load stores the helper and
 * subscribes to image and navigation changes, unload removes the same listener instances, and
 * subclasses override the empty hooks. The DtHeader and IntensityCalculator are read lazily from
 * the current image metadata and cached until the image changes.
 */
package rentarel.ssi.image.tools;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.jdtrektools.DtHeader;

public abstract class AbstractImageTool implements ImageTool
{

	protected ImageToolHelper helper;
	private DtHeader header;
	private IntensityCalculator ic;

	private ChangeListener imageListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			// Both caches are cleared before the hook is called, so any getter used inside
			// imageChanged reads the new image's metadata.
			header = null;
			ic = null;
			imageChanged();
		}
	};


	private ChangeListener navListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			navigationChanged();
		}
	};


	public final void updatePreferences()
	{}


	public void load(ImageToolHelper helper)
	{
		this.helper = helper;
		helper.addChangeListener(imageListener);
		helper.getNavigation().addChangeListener(navListener);
		updatePreferences();
	}


	public void unload(ImageToolHelper helper)
	{
		this.helper = helper;
		helper.removeChangeListener(imageListener);
		helper.getNavigation().removeChangeListener(navListener);
	}


	protected void imageChanged()
	{}


	protected void navigationChanged()
	{}


	protected DtHeader getDtHeader()
	{
		if (header == null)
		{
			header = SsiMetadata.getDtHeader(helper.getIIOImage().getMetadata());
		}
		return header;
	}


	protected IntensityCalculator getIntensityCalculator()
	{
		if (ic == null)
		{
			ic = SsiMetadata.getIntensityCalculator(helper.getIIOImage().getMetadata());
		}
		return ic;
	}

	public Action getAction()
	{
		return null;
	}

	public void modeGranted(boolean isImageMode)
	{}

	public void modeLost(boolean isImageMode)
	{}


}
