// Stand-in for the JSR-184 class Light. Nothing is drawn, so the mode is only kept.
package javax.microedition.m3g;

public class Light extends Node {
  int mode;

  public void setMode(int mode) {
    this.mode = mode;
  }
}
