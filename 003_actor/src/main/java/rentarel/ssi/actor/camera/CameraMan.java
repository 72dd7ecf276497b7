/*
 * Declares control of several cameras, each addressed by an int index: focus, zoom, image size,
 * beam center, loop finding, snapshots and centering, plus raw remote commands. Every call except
 * getCameraCount can fail with IOException.
 */
package rentarel.ssi.actor.camera;

import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.IOException;

public interface CameraMan {
  int getCameraCount();
  String remoteExecute(String command) throws IOException;
  void init() throws IOException;
  double getFocus(int camera) throws IOException;
  double getZoom(int camera) throws IOException;
  int getImageSize(int camera) throws IOException;
  void setFocus(int camera, double focus) throws IOException;
  void setZoom(int camera, double value) throws IOException;
  java.awt.Point getBeamCenter(int camera) throws IOException;
  Loop findLoop(int camera) throws IOException;
  Image takeSnapShot(int camera) throws IOException;
  void saveSnapShot(int camera, File file) throws IOException;
  void manualCenter(int camera, double relzoom, int x, int y, boolean autofocus_flag) throws IOException;
  void autoCenter(int camera, double relzoom) throws IOException;
}
