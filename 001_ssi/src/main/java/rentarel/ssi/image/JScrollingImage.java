package rentarel.ssi.image;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.util.EventListener;

import javax.media.jai.RenderedOp;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.util.DimensionDouble;

/**
 * Contains a <code>JImagePanel</code> object that is scrollable on the vertical and horizontal
 * axes.
 */
public class JScrollingImage extends JPanel implements Navigation {
   
   // The image that is currently on display.
   private RenderedImage originalImage;
   private RenderedImage image;
   
   // The JImagePanel object that draws the image
   private final JImagePanel imagePanel;
   
   // The scroll pane object that holds the image panel
   private final JScrollPane scrollPane;

   // The panel inside the scroll pane that contains the image panel.
   private final JScrollableImagePanel scrollableImagePanel;

   private final PopupMenuManager popupMenuManager;
   
   // Cache of the current scale factor.  Needed to test input parameters.
   private double scale = 1.0;
   // True if the scale factor has been initialized.  Needed because there are times when we must defer setting the
   // scale until we
   //really know the viewport size, ie. not just the initial size of the view.
   private boolean scaleInitialized = false;
   
   private ImageDisplayOrientation orientation;
   
   private final ListenerList listeners = new ListenerList();
   
   public JScrollingImage() {
      super(new BorderLayout());
      
      orientation = ImageDisplayOrientation.defaultInstance();
      
      // Create the image display panel
      imagePanel = new JImagePanel();
      
      // The scroll pane does not exist yet at this point, so this call must stay on the null
      // branch, which only touches imagePanel. A non-null image here would reach
      // scaleInitialized/getRootPane handling before scrollPane is assigned.
      showImage(null);
            
      // Add the scroll pane with the image panel in it.
      scrollPane = new JScrollPane();
      scrollableImagePanel = new JScrollableImagePanel(scrollPane.getViewport(), imagePanel);
      scrollPane.setViewportView(scrollableImagePanel);
      add(scrollPane);

      // Listen for when the JScrollingImage gets added to it's parent
      // so we can fit the image on screen.  We do this when adding the
      // component because we can't fit on screen until we know our size
      // and we have no reliable way to know when our size is changed.
      this.addAncestorListener(new AncestorListener() {
         // This runs once, on the first time the component joins a visible hierarchy. If no image
         // is shown yet, scaleInitialized stays false, so the next showImage call with a root pane
         // does the fit instead.
         public void ancestorAdded(AncestorEvent event) {
            // If there's an image on display then fit it on screen
            if (JScrollingImage.this.image != null) {
               // Don't allow the scale factor to be initialized by other methods
               // before we get a chance to fit the current image on screen.
               JScrollingImage.this.scaleInitialized = true;
               // The fit is deferred so it runs after the pending layout, once the viewport has
               // its real size. Calls to showImage before then only rescale at the current scale,
               // because scaleInitialized is already true.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     JScrollingImage.this.fitOnScreen();
                  }
               });
            }
            // Remove ourself as a listener otherwise this will be called every time the
            // parent hierarchy changes.
            JScrollingImage.this.removeAncestorListener(this);
         }

         public void ancestorRemoved(javax.swing.event.AncestorEvent event) {
         }

         public void ancestorMoved(javax.swing.event.AncestorEvent event) {
         }
      });
      
      // Create the popup menu manager
      this.popupMenuManager = new PopupMenuManager(this.imagePanel);
   }

   /**
    * Both image and originalImage hold the same reference. setOrientation re-shows originalImage,
    * and the current scale is kept once it has been initialized.
    */
   public void showImage(RenderedImage i) {
      final RenderedImage lastImage = this.image;
      
      // Save original image so it can be used if the orientation
      // gets changed.
      originalImage = i;
      
      image = i;
      
      // Show the image
      if (image != null) {
         // The first image shown while inside a root pane is fitted to the viewport. Every later
         // image, or one shown before the component is added, reuses the cached scale.
         if (!scaleInitialized && getRootPane() != null) {
            // Initialize the scrollingImage
            scaleInitialized = true;
            // Fit the image on screen
            fitOnScreen();
         }
         else {
            imagePanel.setImage(ImageUtilities.createScaleOp(i, scale));
         }
         
      }
      else {
         imagePanel.setImage(null);
      }
      // Make sure we show our changes
      imagePanel.repaint();
   }
   
   public RenderedImage getImage() {
      return image;
   }
   
   public void addTools(ImageTool[] list) {
      for (int i=0; i<list.length;i++) {
         addTool(list[i]);
      }
   }
   
   public void removeTools(ImageTool[] list) {
      for (int i=0; i<list.length;i++) {
         removeTool(list[i]);
      }
   }
   
   public void removeAllTools() {
      this.popupMenuManager.removeAllTools();
   }

   private void addTool(ImageTool newTool) {
      this.popupMenuManager.insertTool(newTool);
   }

   private void removeTool(ImageTool tool)
   {
      this.popupMenuManager.removeTool(tool);
   }
      
   /**
    * Every registered listener is cast to ChangeListener, so only addChangeListener may put
    * entries in this list.
    */
   protected void fireChangeEvent() {
      EventListener[] l = listeners.getListenerList();
      ChangeEvent changeEvent = new ChangeEvent(this);
      for (int i=0; i<l.length; i++) {
         ((ChangeListener)l[i]).stateChanged(changeEvent);
      }
   }
   
   public JImagePanel getImagePanel() {
      return imagePanel;
   }
   
   /**
    * This rebuilds the scaled view of the current image at the cached scale, without moving the
    * viewport.
    */
   public void updateDisplay() {
      imagePanel.setImage(ImageUtilities.createScaleOp(image, scale));
   }
   
   public void addChangeListener(ChangeListener l) {
      listeners.add(l);
   }
   
   public void removeChangeListener(ChangeListener l) {
      listeners.remove(l);
   }
   
   // =================================================================
   // <Navigation interface implementation>
   
   public double displayToOriented(final double displayValue) {
      // The orientation does not effect size.
      return displayValue / scale;
   }
   
   public Point2D displayToOriented(final Point2D displayPoint) {
      return displayToOriented(displayPoint, scale, false);
   }
   
   public Point2D displayToImage(final Point2D displayPoint) {
      return displayToImage(displayPoint, scale, false);
   }
   
   /**
    * The result is capped at the image size and rounded to whole pixels. See the private overload.
    */
   public Dimension2D displayToOriented(final Dimension2D displayDimension) {
      return displayToOriented(displayDimension, scale);
   }
   
   public Rectangle2D displayToOriented(final Rectangle2D displayRectangle) {
      return displayToOriented(displayRectangle, scale);
   }
   
   public double orientedToDisplay(double value) {
      return value * scale;
   }
   
   public Point2D orientedToDisplay(final Point2D orientedPoint) {
      return orientedToDisplay(orientedPoint, scale);
   }
   
   public Point2D imageToDisplay(final Point2D imagePoint) {
      return imageToDisplay(imagePoint, scale);
   }
   
   public Rectangle2D imageToDisplay(final Rectangle2D imageRectangle) {
      return imageToDisplay(imageRectangle, scale);
   }
   
   /**
    * This multiplies both sides by the current scale. For example, a 200x100 dimension at scale
    * 1.5 gives 300x150.
    */
   public Dimension2D orientedToDisplay(final Dimension2D imageDimension) {
      return imageToOriented(imageDimension, scale);
   }
   
   public Rectangle2D orientedToDisplay(final Rectangle2D orientedRectangle) {
      return orientedToDisplay(orientedRectangle, scale);
   }
   
   /**
    * Worked example, with a 400x300 viewport, scale 2 and center (100,50). The display point is
    * (200,100) and the corner is (0,-50), clamped to (0,0). setScale is then called with (0,0).
    * The scale is also capped at half the viewport width in pixels.
    */
   public void setScaleAndCenter(double scale, final Point2D newCenter) {
      // Can never exceed half the width of the viewport.
      scale = Math.min(scale, scrollPane.getViewport().getWidth()/2);
      
      // Translate the oriented coordinates into display coordinates at the
      // new scale factor.
      Point2D displayPoint = orientedToDisplay(newCenter, scale);
      
      // Calculate what the upper left corner of the display should be.  In other words adjust
      // the display center to the upper left corner.
      JViewport viewport = scrollPane.getViewport();
      double width = viewport.getWidth();
      double height = viewport.getHeight();
      Point newStart = new Point((int) (displayPoint.getX() - (width/2)), (int) (displayPoint.getY() - (height/2)));
      
      // Move the display if the center point is near the edges of the image.
      newStart.x = Math.max(newStart.x, 0);
      // Only the lower bound is clamped here. A corner past the right or bottom edge makes the
      // strict conversion below return null, and then nothing changes.
      newStart.y = Math.max(newStart.y, 0);
      
      // Now that the new display has been calculated calculate where
      // the displayed area is in oriented coordinates.
      Point2D orientedCenter = displayToOriented(newStart, scale, false);
      
      if (orientedCenter != null) {
         setScale(scale, orientedCenter);
      }
   }
   
   public void setScale(double displayScale) {
      setScale(displayScale, new Point(0,0));
   }
   
   /**
    * The scale is clamped to the range [0.01, viewport width]. When the viewport has zero width,
    * before layout, the result is always 0.01. orientedPoint ends up at the upper-left of the
    * view. An image must be on display, because the point conversion reads its size.
    */
   public void setScale(double displayScale, final Point2D orientedPoint) {
      // Cannot change scale for the fitOnScreen method.
      assert(scaleInitialized);
      
      // Can never have an unreasonably small scale factor.   Limit it to 0.01.
      // Limit the maximum scale factor  so it can't be larger than the viewport.
      double minWidth = 1.0;
      displayScale = Math.max(Math.min(displayScale, scrollPane.getViewport().getWidth()/minWidth), 0.01);
      
      JViewport viewport = scrollPane.getViewport();
      
      // We want to keep point pointed to by point in the upper left corner of the view.
      Point2D newDisplayStart = orientedToDisplay(orientedPoint, displayScale);
      
      // Remove the scrollableImagePanel from the scroll pane so that the scrollbars to
      // not get a change event while we update them.
      final Point viewPos = new Point((int) newDisplayStart.getX(), (int) newDisplayStart.getY());
      viewport.remove(scrollableImagePanel);

      // Update the scale factor
      this.scale = displayScale;
      
      // The scale field is updated before the new scaled image is set, so that listeners fired by
      // the resize see the new value.
      RenderedOp scaled = ImageUtilities.createScaleOp(image, displayScale);
      
      imagePanel.setImage(scaled);
      
      // Add the scrollable image panel again so that the scrollbars get a change event
      this.scrollPane.setViewportView(scrollableImagePanel);
      
      // Finally position the viewport to the new position.
      viewport.setViewPosition(viewPos);
   }
   
   /**
    * newLocation is the view's upper-left corner, not a center. It is clamped so the viewport
    * stays inside the scaled image.
    */
   public void setCenter(Point newLocation) {
      JViewport viewport = scrollPane.getViewport();
      Dimension2D displaySize = orientedToDisplay(new Dimension(image.getWidth(), image.getHeight()));
      
      int width = viewport.getWidth();
      int height = viewport.getHeight();
      
      if (!(newLocation.x + viewport.getWidth() <= displaySize.getWidth())) {
         // Stop the scroll pane from going beyond the right edge of the image
         newLocation = new Point((int) displaySize.getWidth() - width, newLocation.y);
      }
      if (!(newLocation.y + viewport.getHeight() <= displaySize.getHeight())) {
         // Stop the scroll pane from going beyond the bottom edge of the image
         newLocation = new Point(newLocation.x, (int) displaySize.getHeight() - height);
      }
      // The right and bottom limits are applied first, so an image smaller than the viewport ends
      // at 0. For example, an image 200 wide at scale 1 in a 300-wide viewport with x=50 gives
      // 50+300>200, so x becomes -100 and then 0.
      if (newLocation.x < 0) {
         newLocation = new Point(0, newLocation.y);
      }
      if (newLocation.y < 0) {
         newLocation = new Point(newLocation.x, 0);
      }
      viewport.setViewPosition(newLocation);
   }
   
   public double getScaleFactor() {
      return this.scale;
   }
   
   // Returns the size of the JScrollPane viewport in display coordinates.
   public Dimension2D getViewportSize() {
      return this.scrollPane.getViewport().getSize();
   }
   
   /**
    * The view rectangle is converted in float mode, so it is clipped to the image instead of
    * producing null.
    */
   public Rectangle2D getVisibleBounds() {
      return displayToOriented(this.scrollPane.getViewport().getViewRect());
   }
   
   /**
    * The scale is chosen so that newRect fits the viewport, and the view is then positioned on
    * newRect's center.
    */
   public void setVisibleBounds(Rectangle2D newRect) {
      // Find the scale necessary to show the new bounds.
      double scaleFactor = ImageUtilities.calcScaleFactor(getViewportSize(),
            new DimensionDouble(newRect.getWidth(), newRect.getHeight()));
      setScaleAndCenter(scaleFactor, new Point2D.Double(newRect.getCenterX(), newRect.getCenterY()));
   }
   
   public void fitOnScreen() {
      System.gc();
      // The fitted view always starts at the image origin. The 0.01 floor matches the one in
      // setScale.
      setScale(Math.max(calcFitOnScreenScaleFactor(), 0.01), new Point(0,0));
   }

   public ImageDisplayOrientation getOrientation() {
      return this.orientation;
   }
   
   public void setOrientation(final ImageDisplayOrientation newOrientation) {
      assert(newOrientation != null);
      
      // This is an identity comparison. Passing the instance already in use does nothing.
      if (newOrientation != orientation) {
         orientation = newOrientation;
         showImage(originalImage);
      }
   }
   
   // =================================================================
   // <private methods>
   
   /*
    * Calculates the scale factor needed to fit the entire image on the screen.
    */
   private double calcFitOnScreenScaleFactor() {
      // Take the minimum of the width or the height
      Dimension size = scrollPane.getSize();
      // The size measured is the scroll pane minus its border insets, so space taken by scrollbars
      // is not deducted.
      Insets insets = scrollPane.getInsets();
      return ImageUtilities.calcScaleFactor(new Dimension(size.width - insets.left - insets.right,
            size.height - insets.top - insets.bottom),
            new Dimension(this.image.getWidth(), this.image.getHeight()));
   }
      
   /*
    * Translates from screen coordinates to oriented coordinates.
    */
   private Point2D displayToOriented(final Point2D displayPoint, double displayScale, boolean floatMode) {
      // Translate scroll pane coordinates to image coordinates
      // Note:  scrolling might be active.
      double imageX = displayPoint.getX() / displayScale;
      double imageY = displayPoint.getY() / displayScale;
         
      int width = this.image.getWidth();
      int height = this.image.getHeight();
      
      // Strict mode returns null for any point outside [0,width) x [0,height). Float mode clamps
      // to [0, width-1] and [0, height-1]. For example, display x=500 at scale 2 with an image 200
      // wide gives 250, which is null in strict mode and 199 in float mode.
      if (!floatMode
            && (imageX < 0 || imageX >= width || imageY < 0 || imageY >= height)) {
         // Cursor position is out image image.
         return null;
      }
      
      // Clip to the image's bounds
      if (imageX < 0) imageX = 0;
      if (imageY < 0) imageY = 0;
      if (imageX >= width) imageX = width - 1;
      if (imageY >= height) imageY = height - 1;
         
      return new Point2D.Double(imageX, imageY);
   }
   
   /*
    * Translates from display device coordinates to default orientation image coordinates.
    */
   private Point2D displayToImage(Point2D displayPoint, double displayScale, boolean floatMode) {
      // A null from strict mode is passed through unchanged, so callers must handle points outside
      // the image.
      Point2D orientedPoint = displayToOriented(displayPoint, displayScale, floatMode);
      if (orientedPoint == null) {
         return null;
      }
      // Now translate to default coordinates.
      
      return orientation.transform(orientedPoint.getX(), orientedPoint.getY(), image.getWidth(), image.getHeight());
   }
   
   private Dimension2D displayToOriented(Dimension2D displayDimension, double displayScale) {
      // The result is capped at the image size when there is an image, and rounded half up. For
      // example, 501 display pixels at scale 2 give 250.5, which becomes 251.
      double imageWidth = displayDimension.getWidth() / displayScale;
      double imageHeight = displayDimension.getHeight() / displayScale;
      if (image != null) {
         imageWidth = Math.min(imageWidth, image.getWidth());
         imageHeight = Math.min(imageHeight, image.getHeight());
      }
      return new Dimension((int) Math.round(imageWidth), (int) Math.round(imageHeight));
   }
   
   private Rectangle2D displayToOriented(Rectangle2D displayRectangle, double displayScale) {
      Point2D upperLeft = displayToOriented(new Point2D.Double(displayRectangle.getX(),
            displayRectangle.getY()), scale, true);
      Point2D bottomRight = displayToOriented(new Point2D.Double(displayRectangle.getMaxX(),
            displayRectangle.getMaxY()), scale, true);

      double x1 = upperLeft.getX();
      double x2 = bottomRight.getX();
      double y1 = upperLeft.getY();
      double y2 = bottomRight.getY();
      // The corners are reordered so that width and height are never negative, whatever order the
      // conversion leaves them in.
      double normalizedX = (x1 < x2 ? x1 : x2);
      double normalizedY = (y1 < y2 ? y1 : y2);
      x1 = Math.abs(x1 - x2);
      y1 = Math.abs(y1 - y2);
      return new Rectangle2D.Double(normalizedX, normalizedY, x1, y1);
   }
   
   private Point2D orientedToDisplay(final Point2D orientedPoint, double displayScale) {
      double x = orientedPoint.getX();
      double y = orientedPoint.getY();
      
      int width = image.getWidth();
      int height = image.getHeight();
      
      // Scale the request rectangle coordinates to the current scaling factor.
      return new Point2D.Double(x * displayScale, y * displayScale);
   }
   
   private Point2D imageToDisplay(final Point2D imagePoint, double displayScale) {
      double x = imagePoint.getX();
      double y = imagePoint.getY();
      
      int width = image.getWidth();
      int height = image.getHeight();
      
      // Convert the point to the current orientation
      Point2D orientedPoint = orientation.inverseTransform(x, y, width, height);
      
      return new Point2D.Double(orientedPoint.getX() * displayScale, orientedPoint.getY() * displayScale);
   }
   
   private Rectangle2D imageToDisplay(final Rectangle2D imageRectangle, double displayScale) {
      // Obtain the image coordinates for the current selection
      Point2D upperLeft = imageToDisplay(new Point2D.Double(imageRectangle.getX(),
            imageRectangle.getY()), scale);
      Point2D bottomRight = imageToDisplay(new Point2D.Double(imageRectangle.getMaxX(),
            imageRectangle.getMaxY()), scale);
            
      double x1 = upperLeft.getX();
      double x2 = bottomRight.getX();
      double y1 = upperLeft.getY();
      double y2 = bottomRight.getY();
      // After the orientation transform the corners can come out in either order. Normalizing them
      // keeps the extent positive.
      double normalizedX = (x1 < x2 ? x1 : x2);
      double normalizedY = (y1 < y2 ? y1 : y2);
      x1 = Math.abs(x1 - x2);
      y1 = Math.abs(y1 - y2);
      return new Rectangle2D.Double(normalizedX, normalizedY, x1, y1);
   }
   
   private Dimension2D imageToOriented(final Dimension2D imageDimensions, double displayScale) {
      return new DimensionDouble(imageDimensions.getWidth() * displayScale,
                                 imageDimensions.getHeight() * displayScale);
   }
   
   private Rectangle2D orientedToDisplay(final Rectangle2D orientedRectangle, double displayScale) {
      // Obtain the image coordinates for the current selection
      Point2D upperLeft = orientedToDisplay(new Point2D.Double(orientedRectangle.getX(),
         orientedRectangle.getY()), scale);
      Point2D bottomRight = orientedToDisplay(new Point2D.Double(orientedRectangle.getMaxX(),
         orientedRectangle.getMaxY()), scale);
      double x1 = upperLeft.getX();
      double x2 = bottomRight.getX();
      double y1 = upperLeft.getY();
      double y2 = bottomRight.getY();
      double normalizedX = (x1 < x2 ? x1 : x2);
      double normalizedY = (y1 < y2 ? y1 : y2);
      x1 = Math.abs(x1 - x2);
      y1 = Math.abs(y1 - y2);
      return new Rectangle2D.Double(normalizedX, normalizedY, x1, y1);
   }
   
   // </private methods>
   // =================================================================
   
   private final class JScrollableImagePanel extends JPanel implements Scrollable {
      private final JViewport viewport;
      private final Component panel;
      
      
      public JScrollableImagePanel(JViewport viewport, Component panel) {
         super(new BorderLayout());
         // Add the supplied panel
         add(panel);
         this.viewport = viewport;
         this.panel = panel;
         
         // Set the size of the outer panel to always match it's child.
         panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
               // The outer panel is kept the same size as the image panel, so the scroll pane's
               // scroll range follows the scaled image.
               setSize(JScrollableImagePanel.this.panel.getSize());
            }
         });
         this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
               // Alert the scroll bar change listeners of any changes.
               if (JScrollingImage.this.image != null) {
                  fireChangeEvent();
               }
            }
            // Scrolling moves this view inside the viewport, so listeners are notified on every
            // scroll as well as on every resize.
            public void componentMoved(ComponentEvent e) {
               // Alert the scroll bar change listeners of any changes.
               if (JScrollingImage.this.image != null) {
                  fireChangeEvent();
               }
            }
         });
      }
      
      public Dimension getPreferredScrollableViewportSize() {
         return getPreferredSize();
      }
      
      public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
         if (orientation == SwingConstants.HORIZONTAL) {
            // One block scrolls a full visible page.
            return visibleRect.width;
         }
         else {
            return visibleRect.height;
         }
      }
      
      /**
       * The view never stretches to the viewport, so scrollbars appear whenever the scaled image
       * is larger than the viewport.
       */
      public boolean getScrollableTracksViewportHeight() {
         return false;
      }
      
      public boolean getScrollableTracksViewportWidth() {
         return false;
      }
      
      public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
         // Each unit step is at least 10 display pixels. At higher scales it is the scale
         // truncated, for example 25 at scale 25.9.
         return Math.max(10, (int) JScrollingImage.this.scale);
      }
      
   }
}
