// Stand-in for the JSR-184 class Object3D: user ID, find, duplicate and keyframe animation.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
  int userID;
  Vector tracks = new Vector();

  public int getUserID() {
    return userID;
  }

  public void setUserID(int userID) {
    this.userID = userID;
  }

  public Object3D find(int userID) {
    return this.userID == userID ? this : null;
  }

  // A copy without parent; what the copy refers to stays shared unless a subclass copies it.
  public Object3D duplicate() {
    try {
      Object3D copy = (Object3D) clone();
      copy.tracks = (Vector) tracks.clone();
      copy.copied();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new Error(e.toString());
    }
  }

  void copied() {
  }

  public void addAnimationTrack(AnimationTrack track) {
    tracks.addElement(track);
  }

  public void removeAnimationTrack(AnimationTrack track) {
    tracks.removeElement(track);
  }

  // Updates this object and its descendants; the result is how long they stay valid.
  public final int animate(int worldTime) {
    update(worldTime);
    return Integer.MAX_VALUE;
  }

  void update(int worldTime) {
  }

  // The sum of the property's values over this object's playing tracks, or null when none plays.
  float[] sample(int property, int size, int worldTime) {
    float[] sum = null, value = new float[size];
    for (int i = 0; i < tracks.size(); i++) {
      AnimationTrack track = (AnimationTrack) tracks.elementAt(i);
      AnimationController controller = track.controller;
      if (track.property != property || controller == null || !controller.isActive(worldTime)) continue;
      track.sequence.sample(controller.sequenceTime(worldTime), value);
      if (sum == null) sum = new float[size];
      for (int k = 0; k < size; k++) sum[k] += value[k];
    }
    return sum;
  }
}
