// Stand-in for the JSR-184 class World: the root group and its active camera.
package javax.microedition.m3g;

public class World extends Group {
  Camera activeCamera;

  public Camera getActiveCamera() {
    return activeCamera;
  }
}
