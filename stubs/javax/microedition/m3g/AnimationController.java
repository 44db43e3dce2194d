// Stand-in for the JSR-184 class AnimationController: when tracks play and at what sequence time.
package javax.microedition.m3g;

public class AnimationController extends Object3D {
  private int activeStart, activeEnd;
  private float referenceSequenceTime;
  private int referenceWorldTime;

  public void setActiveInterval(int start, int end) {
    activeStart = start;
    activeEnd = end;
  }

  public void setPosition(float sequenceTime, int worldTime) {
    referenceSequenceTime = sequenceTime;
    referenceWorldTime = worldTime;
  }

  // Always when the interval is empty, else from start up to but not at end.
  boolean isActive(int worldTime) {
    return activeStart == activeEnd || (activeStart <= worldTime && worldTime < activeEnd);
  }

  float sequenceTime(int worldTime) {
    return referenceSequenceTime + (worldTime - referenceWorldTime);
  }
}
