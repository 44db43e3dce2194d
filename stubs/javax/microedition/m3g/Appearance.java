// Stand-in for the JSR-184 class Appearance. Nothing is drawn, so what it holds is only kept.
package javax.microedition.m3g;

public class Appearance extends Object3D {
  CompositingMode compositingMode;
  Texture2D[] textures = new Texture2D[1];

  public void setCompositingMode(CompositingMode compositingMode) {
    this.compositingMode = compositingMode;
  }

  public void setTexture(int index, Texture2D texture) {
    textures[index] = texture;
  }
}
