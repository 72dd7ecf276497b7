package rentarel.ssi.image;

import java.awt.image.RenderedImage;

import javax.swing.JComponent;

/**
 * This is a Swing drawing surface over an image that holds actors in separate layers. Each add or
 * remove names the layer it applies to.
 */
public interface ImageCanvas {
    /**
     * Get the AWT Component associated with this drawing canvas.
     */
    public JComponent getComponent();
        
    /**
     * Get the internal data image.
     */
    public RenderedImage getRenderedImage();

    // //////////////////////////////////////////////////////////
    // Actor methods
    // //////////////////////////////////////////////////////////
    
    /**
     * Add an actor.
     */
    public Actor addActor(Actor actor, ActorLayer layer);

    /**
     * Remove an actor.
     */
    public Actor removeActor(Actor actor, ActorLayer layer);
}
