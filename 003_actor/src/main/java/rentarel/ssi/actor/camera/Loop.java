/*
 * Mutable result holder returned by CameraMan.findLoop.
 */
package rentarel.ssi.actor.camera;

import java.awt.Point;

public class Loop {
  public Point center;
  public int width;
  public int points[];
}
