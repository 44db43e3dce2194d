// Stand-in for the JSR-184 class Camera. Nothing is drawn, so the projection is only kept.
package javax.microedition.m3g;

public class Camera extends Node {
  float fovy, aspectRatio, near, far;

  public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    this.fovy = fovy;
    this.aspectRatio = aspectRatio;
    this.near = near;
    this.far = far;
  }
}
