package rentarel.ssi.image;

import java.awt.Graphics2D;

/**
 *  Actors are very simple graphics components which are used for certain
 *  GUI interaction tasks (like moving errors around and messing with
 *  background subtraction.  They are much simpler than Java2D's built-in
 *  Swing components.
 */
public interface Actor {
    /**
     *  paint will be called any time the GUI wants to know how the Actor
     *  appears and what area it occupies.
     *  <P>
     *  The Actor should figure out its location occupied by its bounding
     *  box and draw itself to fit in this area.
     *
     *  @param      g2          the Graphics2D context the Actor can draw itself
     *                          into.
     */
    void paint(Graphics2D g2);
}
