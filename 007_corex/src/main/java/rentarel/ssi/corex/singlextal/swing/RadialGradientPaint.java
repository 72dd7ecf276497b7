package rentarel.ssi.corex.singlextal.swing;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * A radial gradient filling a rectangle: the inner colour at its centre, fading to the outer
 * colour at the circle touching the rectangle's shorter sides.
 */
public class RadialGradientPaint implements Paint {

	private final Paint paint;

	public RadialGradientPaint(Rectangle rect, Color inner, Color outer) {
		paint = new java.awt.RadialGradientPaint((float) rect.getCenterX(), (float) rect.getCenterY(),
				Math.max(1f, Math.min(rect.width, rect.height) / 2f),
				new float[] { 0f, 1f }, new Color[] { inner, outer });
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return paint.getTransparency();
	}
}
