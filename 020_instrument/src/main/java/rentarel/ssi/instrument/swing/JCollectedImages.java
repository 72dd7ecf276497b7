package rentarel.ssi.instrument.swing;

import java.util.prefs.Preferences;

import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.CollectionListener;
import rentarel.ssi.image.JUpdatingImages;

/**
 * <code>JCollectedImages</code> is an updating image display that is also a
 * <code>CollectionListener</code> and automatically displays every image that is collected.
 */
public class JCollectedImages extends JUpdatingImages implements CollectionListener {

  // Preference node for images displayed.
  private static final Preferences PREFS = Preferences.userNodeForPackage(JCollectedImages.class);

  /**
   * Creates a new collected images component that displays 1 image.
   */
  public JCollectedImages() {
    this(1);
  }

  /**
   * Creates a new collected images component that displays the specified number of images.
   *
   * @param num the number of images to be displayed at once.
   */
  public JCollectedImages(int num) {
    // PREFS comes from userNodeForPackage, so every JCollectedImages instance reads and writes the
    // same user preference node for this package, whatever its image count.
    super(num, PREFS, "Collected Images");
  }

  /**
   * @see rentarel.ssi.corex.singlextal.CollectionListener#scanQueued(CollectionEvent)
   */
  public void scanQueued(CollectionEvent event) {}

  /**
   * @see rentarel.ssi.corex.singlextal.CollectionListener#scanDequeued(CollectionEvent)
   */
  public void scanDequeued(CollectionEvent event) {}

  /**
   * @see rentarel.ssi.corex.singlextal.CollectionListener#scanCollecting(CollectionEvent)
   */
  public void scanCollecting(CollectionEvent event) {}

  /**
   * @see rentarel.ssi.corex.singlextal.CollectionListener#scanCollected(CollectionEvent)
   */
  public void scanCollected(CollectionEvent event) {}

  /**
   * Triggered by a collection event when an image has been collected. The image file
   * of the event is scheduled to be displayed later.
   */
  public void imageCollected(CollectionEvent event) {
    // The four scan callbacks and collectionUpdate have empty bodies, so this is the only event
    // that changes what is shown.
    displayLater(event.getImageFile());
  }

  /**
   * @see CollectionListener#collectionUpdate(CollectionEvent)
   */
  public void collectionUpdate(CollectionEvent event) {}
}
