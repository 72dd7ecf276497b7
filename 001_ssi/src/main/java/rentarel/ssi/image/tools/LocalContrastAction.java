/*
 * Sets the display clamps from statistics of the part of the image that is currently visible. The
 * action clips the navigation's visible bounds to the image, asks the IntensityCalculator for that
 * region's statistics, sets the clamps and repaints the canvas. The calculator and
 * DisplayProperties are fetched again from the image metadata on every helper change event, so
 * setHelper must be called before the action runs or any event arrives.
 */
package rentarel.ssi.image.tools;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.DropButtonFactory;
import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.util.Statistics;
import rentarel.ssi.imageio.SsiMetadata;

/**
 * Set the contrast to use values visible in the window
 *
 */
public class LocalContrastAction extends AbstractAction implements ChangeListener {
	/**
	 * ic and props stay null until the first stateChanged; the action loads them itself if it is
	 * used before an image change.
	 */
	private ImageToolHelper helper;
	private IntensityCalculator ic;
	private DisplayProperties props;

	public LocalContrastAction(Contrast contrast) {
		putValue(NAME, "Local contrast");
		putValue(SHORT_DESCRIPTION, "Reset the contrast for the visible portion of the image");
		putValue(LONG_DESCRIPTION, "Reset the contrast for the visible portion of the image");
		putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
		// With a Contrast given, the action gets a drop-down menu holding itself and the Contrast
		// action.
		if (contrast != null) {
			JPopupMenu menu = new JPopupMenu();
			menu.add(new JMenuItem(this));
			menu.add(new JMenuItem(contrast.getAction()));
			DropButtonFactory.addToAction(this, menu);
		}
		URL iconLoc = getClass().getResource("/rentarel/ssi/image/images/LocalContrast.gif");
		putValue(SMALL_ICON, new ImageIcon(iconLoc));
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt) {
		adjustContrast();
	}

	/**
	 * Automatically adjust the contrast so that the background is suppressed, but most of the
	 * intensities are preserved.
	 */
	private void adjustContrast() {
		Rectangle2D visible = helper.getNavigation().getVisibleBounds();
		RenderedImage ri = helper.getIIOImage().getRenderedImage();

		// Width is added to the clipped start: visible bounds (-20, 10, 300, 200) on a 256 by 256
		// image give x 0 to 256 and y 10 to 210.
		int x = Math.max(0, (int) visible.getX());
		int maxx = Math.min(ri.getWidth(), x + (int) visible.getWidth());
		int y = Math.max(0, (int) visible.getY());
		int maxy = Math.min(ri.getHeight(), y + (int) visible.getHeight());
		if (ic == null || props == null) {
			stateChanged(null);
		}
		Statistics s = ic.getStatistics(x, y, maxx - x, maxy - y);
		// The low clamp is 1.5 standard deviations below the mean and the high clamp 5 above, each
		// kept inside the region's min and max; mean 100, std 20, min 50, max 400 give 70 and 200.
		double stdCutoff = 1.5;
		double stdCutoff2 = 5.0;
		double mean = s.getMean();
		double std = s.getStandardDeviation();
		int newLow = (int) Math.max(s.getMin(), mean - stdCutoff * std);
		int newHigh = (int) Math.min(s.getMax(), mean + stdCutoff2 * std);
		int currentLow = (int) props.getClampLow();
		int currentHigh = (int) props.getClampHigh();
		// No undo entry is recorded here, unlike the clamp edits made in JDisplayColor.
		props.setClampsUnpacked(newLow, newHigh);
		helper.getImageCanvas().getComponent().repaint();
	}

	public void setHelper(ImageToolHelper helper) {
		this.helper = helper;
	}

	/**
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	public void stateChanged(ChangeEvent evt) {
		// Fetched again on each change, so the action always works on the helper's current image.
		ic = SsiMetadata.getIntensityCalculator(helper.getIIOImage().getMetadata());
		props = SsiMetadata.getDisplayProperties(helper.getIIOImage().getMetadata());
	}
}
