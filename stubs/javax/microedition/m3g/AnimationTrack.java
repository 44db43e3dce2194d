// Stand-in for the JSR-184 class AnimationTrack: a keyframe sequence driving one property.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
  public static final int ORIENTATION = 268;
  public static final int TRANSLATION = 275;

  KeyframeSequence sequence;
  int property;
  AnimationController controller;

  public AnimationTrack(KeyframeSequence sequence, int property) {
    this.sequence = sequence;
    this.property = property;
  }

  public void setController(AnimationController controller) {
    this.controller = controller;
  }
}
