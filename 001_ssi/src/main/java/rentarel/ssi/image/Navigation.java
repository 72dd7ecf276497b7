package rentarel.ssi.image;

import java.awt.Point;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.event.ChangeListener;

/**
 * Navigates images, converting coordinates between display and image coordinates,
 * and providing zooming and panning controls.
 */
public interface Navigation {

  /**
   * Adds a <code>ChangeListener</code> to the listener list.
   * The event source is this <code>Navigation</code>.
   * A change event is fired when the portion of the image
   * shown changes, or when the scale factor changes.
   * 
   * @param listener A ChangeListener object
   */
  public void addChangeListener(ChangeListener listener);

  /**
   * Removes a <code>ChangeListener</code> from the listener list.
   * 
   * @param listener A ChangeListener object
   */
  public void removeChangeListener(ChangeListener listener);

  /**
   * Converts a distance between display coordinates to a distance
   * between oriented coordinates.
   *
   * @param distance distance in display coordinates
   * @return distance in oriented coordinates
   */
  public double displayToOriented(double distance);

  /**
   * Converts a point from display coordinates to oriented coordinates.
   * 
   * @param pt point in display coordinates
   * @return the point in oriented coordinates
   */
  public Point2D displayToOriented(Point2D pt);

  /**
   * Converts a dimension from display coordinates to oriented coordinates.
   * 
   * @param dim dimension in display coordinates
   * @return the dimension in oriented coordinates
   */
  public Dimension2D displayToOriented(Dimension2D dim);

  /**
   * Converts a rectangle from display coordinates to oriented coordinates.
   * 
   * @param rect rectangle in display coordinates
   * @return the rectangle in oriented coordinates
   */
  public Rectangle2D displayToOriented(Rectangle2D rect);

  /**
   * Converts a distance between oriented coordinates to a distance
   * between display coordinates.
   *
   * @param distance distance in oriented coordinates
   * @return distance in display coordinates
   */
  public double orientedToDisplay(double distance);

  /**
   * Converts a point from oriented coordinates to display coordinates.
   * 
   * @param pt point in oriented coordinates
   * @return the point in display coordinates
   */
  public Point2D orientedToDisplay(Point2D pt);

  /**
   * Converts a dimension from oriented coordinates to display coordinates.
   * 
   * @param dim dimension in oriented coordinates
   * @return the dimension in display coordinates
   */
  public Dimension2D orientedToDisplay(Dimension2D dim);

  /**
   * Converts a rectangle from oriented coordinates to display coordinates.
   * 
   * @param rect rectangle in oriented coordinates
   * @return the rectangle in display coordinates
   */
  public Rectangle2D orientedToDisplay(Rectangle2D rect);

  /**
   * Converts a point from display coordinates to image coordinates.
   * 
   * @param pt point in display coordinate system.
   * @return the point in image coordinates
   */
  public Point2D displayToImage(Point2D pt);

  /**
   * Converts an image point to display coordinates.
   * 
   * @param pt image coordinates
   * @return display coordinates
   */
  public Point2D imageToDisplay(Point2D pt);

  /**
   * Converts a rectangle in image coordinates to display coordinates.
   * 
   * @param rect rectangle in image coordinates
   * @return rectangle in display coordinates
   */
  public Rectangle2D imageToDisplay(Rectangle2D rect);

  /**
   * Sets the scaling factor and center point
   * 
   * @param scale Scaling factor
   * @param displayCenter center of zoom
   */
  public void setScaleAndCenter(double scale, Point2D displayCenter);

  /**
   * Sets the scaling factor.
   * The center of the image stays at the same point in display
   * coordinates.
   *
   * @param scale scaling factor
   */
  public void setScale(double scale);

  /**
   * Sets the scaling factor to zoom at a certain point.
   *
   * @param scale scaling factor
   * @param displayCenter location around which to zoom, in display
   * coordinates
   */
  public void setScale(double scale, Point2D displayCenter);

  /**
   * Sets the center point in display coordinates.
   * 
   * @param mid center (in display coordinates).  If <code>null</code>,
   * the center of the display is assumed.
   */
  public void setCenter(Point mid);

  /**
   * Returns the scale factor.
   * 
   * @return The factor to multiply image coordinates by to get display coordinates.
   */
  public double getScaleFactor();

  /**
   * Returns the viewport size (in display coordinates).
   * 
   * @return The viewport size
   */
  public Dimension2D getViewportSize();

  /**
   * Returns the visible bounds (in display coordinates).
   * 
   * @return The viewport bounds
   */
  public Rectangle2D getVisibleBounds();

  /**
   * Sets the visible bounds (in display coordinates)
   * 
   */
  public void setVisibleBounds(Rectangle2D bounds);

  /**
   * Sets the scale and center point so the entire image fits on screen.
   */
  public void fitOnScreen();

  /**
   * Returns the image display orientation.
   */
  public ImageDisplayOrientation getOrientation();

  /**
   * Sets the image display orientation.
   */
  public void setOrientation(ImageDisplayOrientation orientation);
}
