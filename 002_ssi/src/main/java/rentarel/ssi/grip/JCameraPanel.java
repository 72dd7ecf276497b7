/*
 * Shows a camera image scaled to fit the panel and centered in it, and paints overlays on top.
 * Drawn in order, these are the beam outline, the centering mark, the loop polyline, the previous
 * mark in green and the current mark in yellow. A left click inside the image becomes the current
 * mark in image coordinates and is passed to the camera as its point. Setting or saving a mark
 * notifies the registered ChangeListeners. The overlay fields are set through public setters, and
 * each setter repaints so paintComponent reads the new state.
 */
package rentarel.ssi.grip;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;

public class JCameraPanel extends JImageViewPanel {
	/** Half the length of the cross hair lines drawn for a mark. */
	private static final int MARK_HALF_SIZE = 8;
	private static final double BEAM_CENTER_RADIUS = 15;
	
	private ListenerList listeners = new ListenerList();
	
	Mark mark = null;
	Mark previousMark = null;	
	Mark center = null;
	/**
	 * Flat list of image-space coordinates as x,y pairs. It must have an even length of at least
	 * two.
	 */
	double[] loop = null;
	
	private final Camera camera;
	
	/** This panel displays an image with a cross hairs drawn over it. */
	public JCameraPanel(final Camera camera) {
		super();
		this.camera = camera;
		
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent ev) {
				if (ev.getButton() == MouseEvent.BUTTON1) {
					Point p = ev.getPoint();
					// Converts the click from panel coordinates to coordinates relative to the
					// scaled image's top-left corner.
					p.translate(-getOriginX(), -getOriginY());
					setMark(p.x, p.y);
					// If the click misses the image, setMark keeps the old mark, and that earlier
					// mark is re-sent to the camera. The (int) casts truncate fractional image
					// coordinates.
					if (mark != null)
						camera.setPoint(new Point((int)mark.x, (int)mark.y));
				}
			}
		});
		
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateZoom();
			}
			public void componentShown(ComponentEvent e) {
				updateZoom();
			}
		});
	}
	
	// ====== Listener notification ======	
	
	public void addChangeListener(ChangeListener li) {
		listeners.add(li);
	}
	
	public void removeChangeListener(ChangeListener li) {
		listeners.remove(li);
	}
	
	// ====== Image ======
	
	public void setImage(Image img) {
		super.setImage(img);
		// A new image may differ in size, so the fit zoom and the centering origin are recomputed.
		updateZoom();
	}
	
	// ====== Marks ======
	
	/** Removes the last mark and sets a new mark. */
	public void setMark(int x, int y) {
		// Clicks outside the image are ignored, and no listener is notified.
		if (hitImage(x, y)) {
			mark = new Mark(toImage(x), toImage(y));
			repaint();
			fireChange();
		}
	}
	
	/** Saves the current mark. */
	public void saveMark() {
		// The current mark becomes the green previous mark, so only one earlier mark is kept.
		previousMark = mark;
		mark = null;
		fireChange();
		repaint();
	}
	
	/** Removes all marks. */
	public void clearMarks() {
		// Unlike setMark and saveMark, clearing fires no change event.
		previousMark = mark = null;
		repaint();
	}
	
	/** Returns true if a mark exists. */
	public boolean hasMarks() {
		return mark != null || previousMark != null;
	}
	
	/** Returns the crystal mark for this image or null if not set. */
	public Mark getMark() {
		return mark;
	}
	
	/** Returns the saved mark for this image or null if not set. */
	public Mark getPreviousMark() {
		return previousMark;
	}
	
	// ====== Centering Data ======
	
	public void setCenter(double x, double y) {
		this.center = new Mark(x, y);
		repaint();
	}
	
	public void clearCenter() {
		center = null;
		repaint();
	}
	
	public void setLoop(double[] loop) {
		this.loop = loop;
		repaint();
	}
	
	public void clearLoop() {
		loop = null;
		repaint();
	}
	
	// ====== Painting ======
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		Image img = getImage();
		if (img == null) return;
		
		// Overlays are drawn with the image's top-left corner as the origin. The translation is
		// undone at the end so the Graphics is returned unchanged.
		g.translate(getOriginX(), getOriginY());
		double z = getZoom();
		
		// A beam center X of zero or less means no beam outline is drawn. The width and height are
		// centered on the beam center point.
		if (camera.getBeamCenterX() > 0) {
			Color old = g.getColor();
			g.setColor(Color.RED);
			int x = toPixel(camera.getBeamCenterX());
			int y = toPixel(camera.getBeamCenterY());
			int h = toPixel(camera.getBeamHeight());
			int w = toPixel(camera.getBeamWidth());
			if (camera.isBeamRound()) 
				g.drawOval(x-w/2, y-h/2, w, h);
			else g.drawRect(x-w/2, y-h/2, w, h);
			g.setColor(old);
		}
		
		if (center != null) drawMark(g, center, Color.WHITE);
		
		if (loop != null) {
			g.setColor(Color.WHITE);
			int prevX = toPixel(loop[0]);
			int prevY = toPixel(loop[1]);
			
			// Joins consecutive points. For example, {0,0, 10,0, 10,10} draws two segments.
			for (int i=2; i<loop.length; i+=2) {
				int newX = toPixel(loop[i+0]);
				int newY = toPixel(loop[i+1]);
				g.drawLine(prevX, prevY, newX, newY);
				prevX = newX;
				prevY = newY;
			}
		}
		
		if (previousMark != null) drawMark(g, previousMark, Color.GREEN);
		if (mark != null) drawMark(g, mark, Color.YELLOW);
		
		g.translate(-getOriginX(), -getOriginY());
	}
	
	void drawMark(Graphics g, Mark mark, Color color) {
		Color old = g.getColor();
		g.setColor(color);
		
		int x = toPixel(mark.x);
		int y = toPixel(mark.y);
		// The cross is 2*MARK_HALF_SIZE+1 = 17 pixels wide and does not scale with zoom.
		g.drawLine(x-MARK_HALF_SIZE, y, x+MARK_HALF_SIZE, y);
		g.drawLine(x, y-MARK_HALF_SIZE, x, y+MARK_HALF_SIZE);
		
		g.setColor(old);
	}
	
	// ====== Layout ======
	
	/** Updates the zoom level and origin. */
	void updateZoom() {
		Image image = getImage();
		if (image != null) {	
			int iw = image.getWidth(this);
			int ih = image.getHeight(this);
			double zw = (double)getWidth()/(double)iw;
			double zh = (double)getHeight()/(double)ih;
			// Taking the smaller ratio makes the whole image fit. For example, an 800x400 panel
			// showing a 640x480 image gives zw=1.25 and zh≈0.833. That sets z=0.833, a scaled
			// width of 533 and an origin of ((800-533)/2, 0) = (133, 0).
			double z = Math.min(zw, zh);
			
			setZoom(z);
			setOrigin(
				(getWidth()-(int)(iw*z))/2,
				(getHeight()-(int)(ih*z))/2
			);
		}
	}
	
	// ====== Change Notification ======
	
	private void fireChange() {
		// Skips allocating an event when nobody listens. Each listener receives the same
		// ChangeEvent, whose source is this panel.
		if (listeners.getListenerCount() == 0) return;
		EventListener[] li = listeners.getListenerList();
		ChangeEvent ev = new ChangeEvent(this);
		for (int i=0; i<li.length; i++) {
			((ChangeListener)li[i]).stateChanged(ev);
		}
	}
	
	// ====== Mark ======
	
	public class Mark {
		public double x, y;
		public Mark(double x, double y) {
			this.x = x;
			this.y = y;
		}
		public String toString() { return new String("[" + x + ", " + y + "]"); }
	}
}
