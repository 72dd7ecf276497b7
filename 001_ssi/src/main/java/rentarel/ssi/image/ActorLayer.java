package rentarel.ssi.image;

import java.util.Arrays;
import java.util.Iterator;

/**
 *  ActorLayer is used to specify the an Actor's order relative to other
 *  Components and Actors in its host.
 */
public class ActorLayer {
    /**
     * Sized for ids 0 to 4 and declared before the constants, because static fields initialize in
     * order and each constructor stores into this array. A new layer needs a larger array.
     */
    private static final ActorLayer[] all = new ActorLayer[5];

    /**
     *  The default ActorLayer is normal for Actors.
     */
    public static final ActorLayer DEFAULT = new ActorLayer("Default", 0);

    /**
     *  Palette Actors are used for small, fixed size things like references,
     *  color legends, overlaying graphics, etc.
     */
    public static final ActorLayer PALETTE = new ActorLayer("Palette", 1);

    /**
     *  modal Actors are used for dialog boxes, info panels, etc.
     */
    public static final ActorLayer MODAL = new ActorLayer("Modal", 2);

    /**
     *  Popup Actors are used for tooltips and other popup dialogs (like
     *  droplists, for example.
     */
    public static final ActorLayer POPUP = new ActorLayer("Popup", 3);

    /**
     *  DragActors are used for things being brought to the front so it
     *  can be dragged or where it was dropped.
     */
    public static final ActorLayer DRAG = new ActorLayer("Drag", 4);

    /**
     *  Get an iterator of ActorLayers in increasing order (so they're
     *  painted in the correct order during iteration, too.
     *
     *  @return     An iterator over all ActorLayers.
     */
    public static Iterator getAll() {
        // Order is by id, not by declaration. The list is backed by the array, so the iterator
        // does not support remove.
        return Arrays.asList(all).iterator();
    }

    private final String name;

    private ActorLayer(String name, int id) {
        this.name = name;
        // The id is the layer's painting position. Reusing an id replaces the earlier layer in
        // getAll().
        all[id] = this;
    }

    /**
     *  Returns the name of this ActorLayer.
     *
     *  @return     The name of this ActorLayer.
     */
    public String toString() { return name; }
}
