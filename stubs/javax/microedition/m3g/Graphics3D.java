// Stand-in for the JSR-184 class Graphics3D: it draws no 3D, render only clears the bound Graphics' clip area to black.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
  private static Graphics3D instance;
  private Graphics target;

  public static Graphics3D getInstance() {
    if (instance == null) instance = new Graphics3D();
    return instance;
  }

  public void bindTarget(Object target) {
    this.target = (Graphics) target;
  }

  public void render(World world) {
    int color = target.getColor();
    target.setColor(0);
    target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    target.setColor(color);
  }

  public void releaseTarget() {
    target = null;
  }
}
