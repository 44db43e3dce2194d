// Stand-in for the JSR-184 class Image2D. Nothing is drawn, so the pixels are only kept.
package javax.microedition.m3g;

public class Image2D extends Object3D {
  public static final int RGBA = 100;

  int format, width, height;
  byte[] pixels;

  public Image2D(int format, int width, int height, byte[] image) {
    this.format = format;
    this.width = width;
    this.height = height;
    pixels = image.clone();
  }
}
