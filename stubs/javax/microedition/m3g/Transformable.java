// Stand-in for the JSR-184 class Transformable: translation T, orientation R, scale S, matrix M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
  float[] translation = {0, 0, 0};
  float[] scale = {1, 1, 1};
  float[] orientation = {0, 0, 0, 1}; // unit quaternion x, y, z, w
  Transform transform = new Transform();

  void copied() {
    translation = translation.clone();
    scale = scale.clone();
    orientation = orientation.clone();
    Transform own = new Transform();
    own.set(transform.m);
    transform = own;
  }

  public void setTranslation(float x, float y, float z) {
    translation = new float[] {x, y, z};
  }

  public void translate(float x, float y, float z) {
    setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
  }

  public void getTranslation(float[] xyz) {
    System.arraycopy(translation, 0, xyz, 0, 3);
  }

  public void setScale(float x, float y, float z) {
    scale = new float[] {x, y, z};
  }

  public void getScale(float[] xyz) {
    System.arraycopy(scale, 0, xyz, 0, 3);
  }

  public void setOrientation(float angle, float ax, float ay, float az) {
    orientation = Transform.quat(angle, ax, ay, az);
  }

  // angle in degrees, then the unit axis; no turn gives all zeros
  public void getOrientation(float[] angleAxis) {
    float x = orientation[0], y = orientation[1], z = orientation[2];
    float len = (float) Math.sqrt(x * x + y * y + z * z);
    angleAxis[0] = angleAxis[1] = angleAxis[2] = angleAxis[3] = 0;
    if (len == 0) return;
    angleAxis[0] = (float) Math.toDegrees(2 * Math.atan2(len, orientation[3]));
    angleAxis[1] = x / len;
    angleAxis[2] = y / len;
    angleAxis[3] = z / len;
  }

  // R = R · rotation
  public void postRotate(float angle, float ax, float ay, float az) {
    orientation = Transform.mul(orientation, Transform.quat(angle, ax, ay, az));
  }

  public void setTransform(Transform transform) {
    if (transform == null) this.transform.setIdentity();
    else this.transform.set(transform.m);
  }

  public void getTransform(Transform transform) {
    transform.set(this.transform.m);
  }

  // T · R · S · M
  public void getCompositeTransform(Transform composite) {
    composite.setIdentity();
    composite.postTranslate(translation);
    composite.postRotateQuat(orientation);
    composite.postScale(scale);
    composite.postMultiply(transform.m);
  }

  void update(int worldTime) {
    // Only translation and orientation tracks take effect; scale tracks, which JSR-184 applies,
    // are ignored.
    float[] value = sample(AnimationTrack.TRANSLATION, 3, worldTime);
    if (value != null) setTranslation(value[0], value[1], value[2]);
    value = sample(AnimationTrack.ORIENTATION, 4, worldTime);
    if (value == null) return;
    float len = (float) Math.sqrt(value[0] * value[0] + value[1] * value[1] + value[2] * value[2] + value[3] * value[3]);
    if (len > 0) orientation = new float[] {value[0] / len, value[1] / len, value[2] / len, value[3] / len};
  }
}
