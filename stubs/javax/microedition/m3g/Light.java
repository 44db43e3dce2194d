// Stand-in for the JSR-184 class Light. Nothing is drawn, so the mode is only kept.
package javax.microedition.m3g;

public class Light extends Node {
  public static final int DIRECTIONAL = 129;
  public static final int OMNI = 130;

  int mode;

  public void setMode(int mode) {
    this.mode = mode;
  }
}
