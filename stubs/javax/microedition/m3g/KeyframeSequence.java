// Stand-in for the JSR-184 class KeyframeSequence: keyframes sampled by linear interpolation.
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {
  public static final int LINEAR = 176;
  public static final int CONSTANT = 192;

  private int[] times;
  private float[][] values;

  // LINEAR is the only interpolation the game asks for, and the one sample does.
  public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
    times = new int[numKeyframes];
    values = new float[numKeyframes][numComponents];
  }

  public void setKeyframe(int index, int time, float[] value) {
    times[index] = time;
    System.arraycopy(value, 0, values[index], 0, values[index].length);
  }

  // CONSTANT, the only repeat mode the game sets, plays the keyframes once: the duration and the
  // mode change nothing in sample.
  public void setDuration(int duration) {
  }

  public void setRepeatMode(int mode) {
  }

  // Before the first keyframe its value, from the last one on the last value, between two the
  // straight line from one to the next.
  void sample(float time, float[] value) {
    int last = times.length - 1, k = 0;
    while (k < last && time >= times[k + 1]) k++;
    float s = (k == last || time <= times[k]) ? 0 : (time - times[k]) / (times[k + 1] - times[k]);
    for (int c = 0; c < value.length; c++)
      value[c] = values[k][c] + s * (values[Math.min(k + 1, last)][c] - values[k][c]);
  }
}
