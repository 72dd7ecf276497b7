/*
 * Draws a square pie with a red wedge for a scan's start-to-end angle range and lets the user drag
 * either edge of the wedge to change that range in a ScanWorkspace. Moving the mouse near an edge
 * switches to the move cursor, pressing there picks which edge is held, and each drag turns the
 * mouse point into an angle, rounds it to the image width and writes it to the model. The model's
 * startAngle and endAngle change events trigger a repaint, so the picture always follows the model
 * rather than the mouse.
 */
package rentarel.ssi.corex.singlextal.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Arc2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JSmartFrame;
import rentarel.ssi.core.util.ArrayMath;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;

public class JScanWidth extends JComponent implements PropertyChangeListener {
	/**
	 * TWO is not read anywhere in this class; POINT5 is the image width used when the model's
	 * width does not parse.
	 */
	private static final BigDecimal ZERO = new BigDecimal("0");
	private static final BigDecimal TWO = new BigDecimal("2.0");
	private static final BigDecimal POINT5 = new BigDecimal("0.5");
	private static final BigDecimal THREESIXTY = new BigDecimal("360");

	private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	private static final Cursor MOVE_CURSOR = Cursor
			.getPredefinedCursor(Cursor.MOVE_CURSOR);
	private static final Cursor HAND_CURSOR = Cursor
			.getPredefinedCursor(Cursor.HAND_CURSOR);

	/**
	 * Taken once, at class load, from a new panel, so the square behind the disc has the
	 * look-and-feel's panel background colour.
	 */
	private static final Color BACKGROUND = new JPanel().getBackground();

	/**
	 * Instances carry no data; the three constants below are told apart only by reference
	 * comparison.
	 */
	private static class State {
	}

	private static final State DEFAULT_STATE = new State();
	private static final State MOVING_START = new State();
	private static final State MOVING_END = new State();

	private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();
	static {
		FORMAT.setMaximumFractionDigits(2);
	}

	/**
	 * Demo window: one rotation axis, one translation axis and an image width of 0.1, so drags
	 * snap to tenths of a degree.
	 */
	public static void main(String[] args) {
		GonioConfig crysGonioConfig = new GonioConfig("Crys",
				new Axis[] { new Axis("Phi", Axis.ROT, Units.DEGREES) });
		GonioConfig detGonioConfig = new GonioConfig("Crys",
				new Axis[] { new Axis("Dist", Axis.TRANS, Units.MM) });
		Scan scan = new Scan(crysGonioConfig, detGonioConfig);
		scan.setImageWidth("0.1");
		ScanWorkspace ws = new ScanWorkspace(scan);

		JSmartFrame f = new JSmartFrame("Pie Test");

		JScanWidth comp = new JScanWidth();
		comp.setModel(ws);
		f.getContentPane().add(comp);

		f.pack();
		f.setDefaultCloseOperation(JSmartFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}

	/**
	 * Example: 1.2345 with 2 places gives factor 100, round(123.45) = 123, result 1.23.
	 */
	public static final double roundDouble(double value, int places) {
		final double factor = Math.pow(10, places);
		return (Math.round(value * factor) / factor);
	}

	/**
	 * Rounds orig to the nearest multiple of minDiffRaw.
	 */
	private static BigDecimal round(BigDecimal orig, BigDecimal minDiffRaw) {
		BigDecimal minDiff = minDiffRaw;
		// Example with minDiff 0.5: 12.37 is set to scale 1 giving 12.4, divided by 0.5 with scale
		// 0 gives 24.8 rounded to 25, and 0.5 times 25 returns 12.5.
		BigDecimal temp = orig.setScale(minDiff.scale(),
				BigDecimal.ROUND_HALF_UP).divide(minDiff, 0,
				BigDecimal.ROUND_HALF_UP);
		temp.setScale(minDiff.scale());
		return minDiff.multiply(temp);
	}

	private ScanWorkspace model = null;

	private State state = DEFAULT_STATE;

	private boolean enabled = true;

	public JScanWidth() {
		// Each handler does nothing while the component is disabled or has no model.
		this.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				if (enabled && model != null) {
					JScanWidth.this.drag(e);
				}
			}

			public void mouseMoved(MouseEvent e) {
				if (enabled && model != null) {
					JScanWidth.this.updateCursor(e.getPoint());
				}
			}
		});

		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (enabled && model != null) {
					// The press decides which edge, if any, the following drags will move.
					State newState = JScanWidth.this.calcState(e.getPoint());
					if (newState != DEFAULT_STATE) {
						JScanWidth.this.setCursor(HAND_CURSOR);
					}
					state = newState;
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (enabled && model != null) {
					// Any release ends a drag, even one that started away from an edge.
					state = DEFAULT_STATE;
					JScanWidth.this.setCursor(MOVE_CURSOR);
				}
			}
		});
	}

	public void setEnabled(boolean newValue) {
		super.setEnabled(newValue);
		this.enabled = newValue;
		// Disabling in the middle of a drag drops the held edge, so later drag events are ignored.
		if (state != DEFAULT_STATE) {
			state = DEFAULT_STATE;
			setCursor(DEFAULT_CURSOR);
		}
	}

	/**
	 * Drag the start or end edge of the wedge.
	 * 
	 */
	private void drag(MouseEvent e) {
		BigDecimal imWidth = POINT5;
		try {
			imWidth = new BigDecimal(model.getImageWidth());
		} catch (NumberFormatException numE) {
		}
		if (state == MOVING_START) {
			BigDecimal val = round(new BigDecimal(calcAngle(e.getPoint())),
					imWidth);
			try {
				BigDecimal endAngle = new BigDecimal(model.getEndAngle());
				// A negative end angle is moved into 0..360 and written back, so that it can be
				// compared with the mouse angle, which is always 0..360.
				boolean wasNegative = endAngle.compareTo(ZERO) < 0;
				while (endAngle.compareTo(ZERO) < 0) {
					endAngle = endAngle.add(THREESIXTY);
				}
				if (wasNegative) {
					model.setEndAngle(String.valueOf(endAngle));
				}
				// Keeps start at or below end. Example: end 30 and mouse at 350 gives start -10, a
				// 40-degree wedge.
				if (val.compareTo(endAngle) > 0) {
					// we are 360 too big....
					val = val.subtract(THREESIXTY);
				}
			} catch (NumberFormatException numE) {
			}
			// This line is outside the inner try, so the start is still written when the end angle
			// does not parse.
			model.setStartAngle(String.valueOf(val));

		} else if (state == MOVING_END) {
			BigDecimal val = new BigDecimal(calcAngle(e.getPoint()));
			try {
				// Start is lowered by 360 until it is at or below the mouse angle. Example: start
				// 350 and mouse 20 makes start -10, which is written back, and the span is 30.
				BigDecimal startAngle = new BigDecimal(model.getStartAngle());
				boolean was2Big = startAngle.compareTo(val) > 0;
				while (startAngle.compareTo(val) > 0) {
					startAngle = startAngle.subtract(THREESIXTY);
				}
				if (was2Big) {
					model.setStartAngle(String.valueOf(startAngle));
				}
				while (val.subtract(startAngle).compareTo(THREESIXTY) > 0) {
					val = val.subtract(THREESIXTY);
				}
				// The span is rounded rather than the end itself, so end minus start is always a
				// multiple of the image width even if start is off that grid.
				val = val.subtract(startAngle);
				val = round(val, imWidth);
				val = startAngle.add(val);
				model.setEndAngle(String.valueOf(val));
			} catch (NumberFormatException numE) {
			}
		}
	}

	/**
	 * Moves the two angle listeners from the old model to the new one; null is allowed and
	 * disables all mouse handling.
	 */
	public void setModel(ScanWorkspace ws) {
		if (this.model != null) {
			this.model.removePropertyChangeListener("startAngle", this);
			this.model.removePropertyChangeListener("endAngle", this);
		}
		this.model = ws;
		if (ws != null) {
			ws.addPropertyChangeListener("startAngle", this);
			ws.addPropertyChangeListener("endAngle", this);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("startAngle")) {
			repaint();
		} else if (evt.getPropertyName().equals("endAngle")) {
			repaint();
		}
	}

	private void updateCursor(Point p) {
		assert model != null;
		Cursor newCursor = DEFAULT_CURSOR;
		State newState = calcState(p);
		if (newState != DEFAULT_STATE) {
			newCursor = MOVE_CURSOR;
		}
		// setCursor is only called when the cursor actually changes, so plain mouse moves do no
		// extra work.
		if (getCursor() != newCursor) {
			setCursor(newCursor);
		}
	}

	private double calcAngle(Point p) {
		int d = Math.min(getWidth(), getHeight());
		double r = d / 2.0;

		double[] a = { d, r };
		double[] b = { p.x, p.y };
		double[] c = { r, r };
		// The point on the right edge at centre height, the mouse and the centre go to
		// ArrayMath.angle; its result is treated as radians.
		double angle = Math.toDegrees(ArrayMath.angle(a, b, c));
		// Screen y grows downward, so points below the centre are mirrored to 360 minus the angle.
		// Angles then run counter-clockwise from 3 o'clock, as Arc2D does.
		if (p.y > r) {
			angle = 360.0 - angle;
		}
		return angle;
	}

	private State calcState(Point p) {
		assert model != null;
		double angle = calcAngle(p);

		final double EPSILON = 5.0;
		State result = DEFAULT_STATE;

		try {
			double startAngle = Double.parseDouble(model.getStartAngle());
			while (startAngle < 0)
				startAngle += 360;
			double endAngle = Double.parseDouble(model.getEndAngle());
			while (endAngle < 0)
				endAngle += 360;
			// Both model angles are brought to 0..360 first. A difference above 355 catches the
			// wrap: start 2 and mouse 358 give 356, which selects MOVING_START. Start is tested
			// first, so it wins when both edges are within 5 degrees.
			double startDiff = Math.abs(angle - startAngle % 360);
			double endDiff = Math.abs(angle - endAngle % 360);
			if (startDiff < EPSILON || startDiff > 360 - EPSILON) {
				result = MOVING_START;
			} else if (endDiff < EPSILON || endDiff > 360 - EPSILON) {
				result = MOVING_END;
			}
		} catch (NumberFormatException ex) {
		}

		return result;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		// Everything is drawn in the top-left square whose side is the shorter component
		// dimension.
		int width = Math.min(getWidth(), getHeight());

		g2.setColor(BACKGROUND);
		g2.fillRect(0, 0, width, width);

		g2.setColor(Color.GRAY);
		g2.fillOval(2, 2, width - 4, width - 4);

		// Without a model, only the empty grey disc is shown.
		if (model == null)
			return;
		try {
			double startAngle = Double.parseDouble(model.getStartAngle());
			double endAngle = Double.parseDouble(model.getEndAngle());

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			final int OFFSET = 3;
			final int OFFSET2 = OFFSET * 2;
			g2.setColor(Color.RED);
			// A positive extent (end minus start) draws the wedge counter-clockwise from the start
			// angle.
			Arc2D.Double wedge = new Arc2D.Double(OFFSET, OFFSET, width
					- OFFSET2, width - OFFSET2, startAngle, endAngle
					- startAngle, Arc2D.PIE);
			g2.fill(wedge);

			int x = width / 2;
			int y = width / 2;
			int r = width / 2 - OFFSET;

			// The sine is negated because screen y points down; the dark line marks the start edge
			// from the centre outward.
			double[] p = ArrayMath.normalized(new double[] {
					Math.cos(Math.toRadians(startAngle)),
					-Math.sin(Math.toRadians(startAngle)) });

			int vecEndX = (int) (x + r * p[0]);
			int vecEndY = (int) (y + r * p[1]);

			Rectangle rect = new Rectangle(0, 0, width, width);
			g2.setPaint(new RadialGradientPaint(rect, Color.RED, Color.WHITE));
			g2.fill(wedge);

			// Integer division makes the stroke 0 wide, Java2D's thinnest line, when the square is
			// under 50 pixels.
			g2.setStroke(new BasicStroke(width / 50));
			g2.setColor(Color.GREEN.darker().darker());
			g2.drawLine(x, y, vecEndX, vecEndY);

		} catch (NumberFormatException ex) {
		}
	}
}
