/*
 * Draws a cross marking the beam position on the image canvas and shows its image coordinates when
 * the mouse hovers near it. On every paint the position is recomputed from the image header: the
 * detector maps the negated source vector to detector coordinates, which are then converted to
 * display coordinates. Those display coordinates place a square whose size scales with the canvas
 * width. Mouse motion is tested against the last painted square, and loading also loads the
 * companion set and find tools.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.text.NumberFormat;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.prefs.ImageViewerPreferences;
import rentarel.ssi.image.prefs.MutableColor;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.Source;

public class BeamPosition extends AbstractImageTool implements Actor, MouseMotionListener
{

	/**
	 * Formatter for the hover text: at most two fraction digits, no grouping and the default
	 * locale, so 512.456 prints as 512.46.
	 */
	private static final NumberFormat FORMAT;
	private static final int DIV_WIDTH = 80;
	static
	{
		FORMAT = NumberFormat.getNumberInstance();
		FORMAT.setMaximumFractionDigits(2);
		FORMAT.setGroupingUsed(false);
	}


	private final BeamPositionSet setTool = new BeamPositionSet();
	private final BeamPositionFind findTool = new BeamPositionFind();

	private MutableColor color = ImageViewerPreferences.registerColor("Beam marker color", Color.RED.darker());


	private Point2D beam = null;
	private Rectangle bounds = null;

	public BeamPosition()
	{}

	public void load(final ImageToolHelper helper)
	{
		super.load(helper);
		helper.getImageCanvas().addActor(this, ActorLayer.DEFAULT);
		helper.getImageCanvas().getComponent().addMouseMotionListener(this);
		setTool.load(helper);
		findTool.load(helper);

	}


	public void unload(ImageToolHelper helper)
	{
		super.unload(helper);
		helper.getImageCanvas().removeActor(this, ActorLayer.DEFAULT);
		helper.getImageCanvas().getComponent().removeMouseMotionListener(this);
		setTool.unload(helper);
		findTool.unload(helper);

	}


	protected void imageChanged()
	{
		super.imageChanged();
		// Clears the hover text so a position from the previous image is not shown.
		helper.putMouseContextInfo(this, null);
	}


	private void updateBeamPosition() throws DtFormatException
	{
		DtHeader hdr = getDtHeader();
		Detector det = new Detector(hdr);
		Source source = new Source(hdr);

		double[] s0 = source.getS0();
		double wl = source.getWavelength().getNominal();
		new BigDecimal(wl);

		// Both are reset before computing, so when no detector position comes back nothing is
		// drawn and hovering shows no info.
		beam = null;
		bounds = null;

		if (det == null)
		{
			return;
		}
		det.getSpatial().getBeamPos();

		double[] detPos = det.calcDetCoords(
			new double[] {
				-s0[0], -s0[1], -s0[2] }, s0);

		if (detPos != null)
		{
			beam = new Point2D.Double(detPos[0], detPos[1]);
			// beam stays in image coordinates for the hover text, while bounds is kept in display
			// coordinates for drawing and hit-testing.
			updateBounds(helper.getNavigation().imageToDisplay(beam));
		}

	}


	private void updateBounds(Point2D p)
	{
		int w = helper.getImageCanvas().getComponent().getWidth();
		// The half-size is one eightieth of the canvas width: an 800-pixel canvas gives unit 10
		// and a 20 by 20 square centred on the rounded point, and canvases narrower than 80 pixels
		// give a zero-sized marker.
		int unit = w / DIV_WIDTH;
		int cx = (int) (p.getX() + 0.5);
		int cy = (int) (p.getY() + 0.5);
		bounds = new Rectangle(
			cx - unit,
			cy - unit,
			unit * 2, unit * 2);

	}


	public void paint(Graphics2D g)
	{
		try
		{
			// The position is recomputed on every paint, so header or navigation changes show up
			// at the next repaint.
			updateBeamPosition();
		}
		catch (DtFormatException dfe)
		{
			// ignored
		}
		if (bounds != null)
		{
			g.setColor(color.getColor());
			int x = bounds.x;
			int y = bounds.y;
			int side = bounds.width;
			int center = side / 2;
			g.drawLine(x + center, y, x + center, y + side);
			g.drawLine(x, y + center, x + side, y + center);
		}
	}


	public ToolType getType()
	{
		return ToolType.MODELESS;
	}

	public void mouseDragged(MouseEvent e)
	{
		updateMouseContextInfo(e.getPoint());
	}


	public void mouseMoved(MouseEvent e)
	{
		updateMouseContextInfo(e.getPoint());
	}


	private void updateMouseContextInfo(Point p)
	{
		String[] info = null;
		if (bounds != null)
		{
			int ww = bounds.width;
			int ww2 = ww / 2;
			int cx = bounds.x + ww2;
			int cy = bounds.y + ww2;
			// The hit test is a 19-pixel box, strictly within 10 pixels of the marker centre on
			// each axis, and does not depend on the marker size.
			if (p.x > cx - 10 && p.x < cx + 10 &&
					p.y > cy - 10 && p.y < cy + 10)
			{
				String x = FORMAT.format(beam.getX());
				String y = FORMAT.format(beam.getY());
				info = new String[] { "Beam position: ("+x+", "+y+")" };
			}
		}

		helper.putMouseContextInfo(this, info);

	}

}
