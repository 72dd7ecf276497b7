/*
 * Samples pixel intensities along a line between two image points and keeps them together with the
 * statistics, navigation and endpoints that were used. The static factories build either an
 * arbitrary segment, a horizontal line across the whole visible width, or a vertical line across
 * the whole visible height. The constructor samples straight away. Axis-aligned lines are stepped
 * directly and thinned by the subsample factor, while any other line is walked with a midpoint
 * line algorithm. Every sampled value is also handed to the supplied Statistics.
 */
package rentarel.ssi.image.profile;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.util.Statistics;

public class ProfileInfo
{

	private final int[] intensities;

	private final Statistics stats;
	private final Navigation nav;
	private final Point p1;
	private final Point p2;
	private final IntensityCalculator ic;
	private final double subsample;



	private ProfileInfo(Statistics s, int x1, int y1, int x2, int y2, Navigation n,
			IntensityCalculator ic, double subsample)
	{
		n.getOrientation();

		this.stats = s;
		this.p1 = new Point(x1, y1);
		this.p2 = new Point(x2, y2);
		this.ic = ic;
		this.subsample = subsample;
		// calcIntensities reads stats, both endpoints, ic and subsample, so those must be assigned
		// before this call; nav is not read there, so it can be assigned afterwards.
		this.intensities = calcIntensities();
		this.nav = n;
	}


	public Point getP1()
	{
		// Returns a copy, so callers cannot move the stored endpoint; getIntensities, by contrast,
		// hands out the stored array itself.
		return new Point(p1);
	}


	public int[] getIntensities()
	{
		return intensities;
	}


	public Statistics getStatistics()
	{
		return stats;
	}


	public Navigation getNavigation()
	{
		return nav;
	}


	public static ProfileInfo create(Point p0, Point p1, Statistics s,
			Navigation n, IntensityCalculator ic, double subsample)
	{
		return new ProfileInfo(s, p0.x, p0.y, p1.x, p1.y, n, ic, subsample);

	}

	public static ProfileInfo createAlongXAxis(Point p, Statistics s,
			Navigation n, IntensityCalculator ic, double subsample)
	{
		n.getOrientation();
		return createAlongXAxisImpl(p, s, n, ic, subsample);
	}

	public static ProfileInfo createAlongXAxisImpl(Point p, Statistics s,
			Navigation n, IntensityCalculator ic, double subsample)
	{
		assert ic != null;
		int y = p.y;
		Rectangle2D r = n.getVisibleBounds();
		// The left edge is truncated and the width is rounded: bounds starting at 12.7 with width
		// 100.4 give x0 = 12 and x1 = 112, and since both ends are sampled this yields 101 values
		// at subsample 1.
		int x0 = (int) r.getX();
		int x1 = x0 + (int) (r.getWidth() + 0.5);
		return new ProfileInfo(s, x0, y, x1, y, n, ic, subsample);

	}

	public static ProfileInfo createAlongYAxis(Point p, Statistics s,
			Navigation n, IntensityCalculator ic, double subsample)
	{
		n.getOrientation();
		return createAlongYAxisImpl(p, s, n, ic, subsample);
	}

	private static ProfileInfo createAlongYAxisImpl(Point p, Statistics s,
			Navigation n, IntensityCalculator ic, double subsample)
	{
		assert ic != null;
		int x = p.x;
		Rectangle2D r = n.getVisibleBounds();
		// Same as the horizontal case: the top edge is truncated and the height is rounded to the
		// nearest pixel.
		int y0 = (int) r.getY();
		int y1 = y0 + (int) (r.getHeight() + 0.5);
		return new ProfileInfo(s, x, y0, x, y1, n, ic, subsample);

	}


	private int[] calcIntensities()
	{

		int[] temp = null;
		int x1 = p1.x;
		int y1 = p1.y;
		int x2 = p2.x;
		int y2 = p2.y;

		// A single point, with both coordinates equal, also takes this branch and yields one
		// sample when subsample is 1.
		if (x1 == x2)
		{
			// STEP ALONG Y-AXIS,
			// USE X VALUE OF P1
			temp = stepAlongY(x1, y1, y2);
		}
		else if (y1 == y2)
		{
			// STEP ALONG X-AXIS,
			// USE Y VALUE OF P1
			temp = stepAlongX(x1, x2, y1);
		}
		else
		{
			temp = midpoint(x1, y1, x2, y2);

		}

		return temp;

	}


	private int[] stepAlongX(int x1, int x2, int y)
	{
		// Both endpoints count, and the subsample factor thins the samples: from x1 = 10 to x2 =
		// 19 with subsample 2, len = 10 / 2 = 5 and the sampled x values are 10, 12, 14, 16 and
		// 18, walking from x1 toward x2 in either direction.
		int len = (int) ((Math.abs(x2-x1) + 1)/ subsample);
		int incr = x1 < x2 ? 1 : -1;
		int[] temp = new int[len];
		for (int i = 0; i < len; i++)
		{
			int x = x1 + (int)(i * incr * subsample);
			int val = ic.getIntensity(x, y);
			temp[i] = val;
			stats.add(val);
		}
		return temp;
	}



	private int[] stepAlongY(int x, int y1, int y2)
	{
		// Mirror of stepAlongX on the y axis; the int cast truncates each fractional offset toward
		// y1.
		int len = (int) ((Math.abs(y2 - y1) + 1) / subsample);
		int incr = y1 < y2 ? 1 : -1;
		int[] temp = new int[len];
		for (int i = 0; i < len; i++)
		{
			int y = y1 + (int)(i * incr * subsample);
			int val = ic.getIntensity(x, y);
			temp[i] = val;
			stats.add(val);
		}
		return temp;
	}



	/**
	 * Bresenham's line algorithm (midpoint form).
	 */
	private int[] midpoint(int x1, int y1, int x2, int y2)
	{
		// The four slope cases below only walk with x increasing, so a right-to-left segment is
		// sampled from p2 and the result is reversed to keep the order from p1 to p2.
		if (x1 > x2)
		{
			// Sample left to right, then restore the order from p1 to p2.
			int[] r = midpoint(x2, y2, x1, y1);
			for (int i = 0, j = r.length - 1; i < j; i++, j--)
			{
				int t = r[i];
				r[i] = r[j];
				r[j] = t;
			}
			return r;
		}

		int dx = x2 - x1;
		int dy = y2 - y1;
		assert(dx != 0 && dy != 0);
		double s = (double) dy / (double) dx;
		// |dx| + |dy| + 1 is an upper bound; each loop stores one sample per unit step on the
		// dominant axis, so only max(|dx|, |dy|) + 1 entries are used and the array is trimmed at
		// the end.
		int[] temp = new int[(Math.abs(dx) + Math.abs(dy) + 1)];
		int ix = 0;
		// SLOPE < -1
		if (s < -1)
		{
			int d, dx2, dy2;
			int x, y;
			d = dy + 2 * dx;
			dx2 = 2 * dx;
			dy2 = 2 * (dy + dx);
			x = x1;
			y = y1;

			temp[ix] = ic.getIntensity(x, y);
			stats.add(temp[ix]);
			// Steep downward line: y drops by one each step and x advances only when d is
			// positive.
			while (y > y2)
			{
				ix++;
				if (d <= 0)
				{
					d += dx2;
					y--;
				}
				else
				{
					d += dy2;
					y--;
					x++;
				}
				temp[ix] = ic.getIntensity(x, y);
				stats.add(temp[ix]);
			}
		}
		// SLOPE < 0
		else if (s < 0)
		{

			int d, dx2, dy2;
			int x, y;
			d = 2 * dy + dx;
			dx2 = 2 * dy;
			dy2 = 2 * (dy + dx);
			x = x1;
			y = y1;

			temp[ix] = ic.getIntensity(x, y);
			stats.add(temp[ix]);

			// Shallow downward line: x advances each step and y drops only when d is not positive.
			while (x < x2)
			{
				ix++;
				if (d <= 0)
				{
					d += dy2;
					y--;
					x++;
				}
				else
				{
					d += dx2;
					x++;
				}
				temp[ix] = ic.getIntensity(x, y);
				stats.add(temp[ix]);
			}
		}
		// SLOPE <= 1
		else if (s <= 1)
		{
			int d, dx2, dy2;
			int x, y;
			// For (0,0) to (4,2), d starts at 0 and the walk visits (0,0), (1,0), (2,1), (3,1),
			// (4,2), raising y whenever d is positive, so the trimmed result has 5 entries.
			d = 2 * dy - dx;
			dx2 = 2 * dy;
			dy2 = 2 * (dy - dx);
			x = x1;
			y = y1;

			temp[ix] = ic.getIntensity(x, y);
			stats.add(temp[ix]);
			while (x < x2)
			{
				ix++;
				if (d <= 0)
				{
					d += dx2;
					x++;
				}
				else
				{
					d += dy2;
					y++;
					x++;
				}
				temp[ix] = ic.getIntensity(x, y);
				stats.add(temp[ix]);
			}
		}
		// SLOPE > 1
		else
		{
			int d, dx2, dy2;
			int x, y;
			d = dy - 2 * dx;
			dx2 = -2 * dx;
			dy2 = 2 * (dy - dx);
			x = x1;
			y = y1;

			temp[ix] = ic.getIntensity(x, y);
			stats.add(temp[ix]);

			// Steep upward line: y advances each step and x advances only when d is not positive.
			while (y < y2)
			{
				ix++;
				if (d <= 0)
				{
					d += dy2;
					y++;
					x++;
				}
				else
				{
					d += dx2;
					y++;
				}
				temp[ix] = ic.getIntensity(x, y);
				stats.add(temp[ix]);
			}
		}


		// Trim to the ix + 1 samples actually written.
		int[] res = new int[ix + 1];
		System.arraycopy(temp, 0, res, 0, res.length);
		return res;
	}

}
