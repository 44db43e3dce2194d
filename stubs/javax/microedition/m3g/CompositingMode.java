// Stand-in for the JSR-184 class CompositingMode. Nothing is drawn, so the blending is only kept.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
  public static final int ALPHA = 64;

  int blending;

  public void setBlending(int mode) {
    blending = mode;
  }
}
