/*
 * A modeless tool that, once loaded, is added to the canvas as an actor on the default layer and
 * draws each visible pixel's intensity as text. Painting first asks the painter whether text fits
 * inside one pixel's display square; if it does, it walks every pixel that the visible bounds
 * cover. Text color and size come from two registered viewer preferences, and a change listener
 * copies them into the painter whenever either one changes.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.prefs.ImageViewerPreferences;
import rentarel.ssi.image.prefs.MutableColor;
import rentarel.ssi.image.prefs.MutableInteger;

/**
 * IntensityText actor can be attached to a tool.  It allows formatted intensity text
 * to be displayed as an actor on the canvas.
 *
 */
public class IntensityText extends AbstractImageTool implements Actor {
  private final PixelStringPainter painter;
  private Graphics2D graphics = null;

  private final MutableColor color = ImageViewerPreferences.registerColor("Pixel value text color", Color.CYAN.darker());
  private final MutableInteger size = ImageViewerPreferences.registerInt("Pixel value text size", 12);
  public IntensityText() {
    painter = new PixelStringPainter();
    color.addChangeListenerWeak(prefListener);
    size.addChangeListenerWeak(prefListener);
  }
  
  /**
   * Instance field initializers run before the constructor body, so this listener already exists
   * when the constructor registers it, even though it is declared below.
   */
  private final ChangeListener prefListener = new ChangeListener() {
    @Override // ChangeListener
    public void stateChanged(ChangeEvent e) {
      painter.setColor(color.getColor());
      painter.setFontSize(size.getInteger());
    }
  };

  //
  // Actor routines
  // -----------------------------------------------------------------------
  @Override // AbstractImageTool
  public void load(ImageToolHelper helper) {
    super.load(helper);
    this.helper.getImageCanvas().addActor(this, ActorLayer.DEFAULT);
  }

  @Override // AbstractImageTool
  public void unload(ImageToolHelper helper) {
    super.unload(this.helper);
    this.helper.getImageCanvas().removeActor(this, ActorLayer.DEFAULT);
  }

  public void paint(Graphics2D g) {
    graphics = g;

    // A square one image pixel wide at the current scale; at scale 20 it is 20 by 20, which
    // canDraw tests against the text size.
    Rectangle2D.Double r = new Rectangle2D.Double(0, 0, helper.getNavigation().getScaleFactor(), helper.getNavigation().getScaleFactor());
    if (painter.canDraw(r, graphics)) {
      Navigation n = helper.getNavigation();
      n.getScaleFactor();
      Rectangle2D vis = n.getVisibleBounds();

      // Flooring and then looping inclusively also covers partly visible edge pixels, so x from
      // 10.3 to 14.8 gives columns 10 through 14.
      int minx = (int) Math.floor(vis.getX());
      int miny = (int) Math.floor(vis.getY());
      int maxx = (int) Math.floor(vis.getMaxX());
      int maxy = (int) Math.floor(vis.getMaxY());

      for (int x = minx; x <= maxx; ++x) {
        for (int y = miny; y <= maxy; ++y) {
          // Adding 0.5 targets the pixel centre, so the text is placed at the middle of each
          // pixel's display square.
          Point2D pt = new Point2D.Double((double) x+0.5, (double) y+0.5);
          pt = n.orientedToDisplay(pt);
          String value = String.valueOf(getIntensityCalculator().getIntensity(x, y));
          painter.drawString(graphics, value, pt.getX(), pt.getY());
        }
      }
    }
  }

  public ToolType getType() {
    return ToolType.MODELESS;
  }
}
