// Stand-in for the JSR-184 class Node: parent, scope, transforms between nodes and alignment.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
  public static final int NONE = 144;
  public static final int ORIGIN = 145;
  public static final int X_AXIS = 146;
  public static final int Y_AXIS = 147;

  Node parent;
  int scope = -1;
  private Node zReference, yReference;
  private int zTarget = NONE, yTarget = NONE;

  void copied() {
    super.copied();
    parent = null;
  }

  public int getScope() {
    return scope;
  }

  public void setScope(int scope) {
    this.scope = scope;
  }

  // From this node's coordinates to target's; false when the two share no root.
  public boolean getTransformTo(Node target, Transform result) {
    if (root() != target.root()) return false;
    Transform to = target.toRoot();
    to.invert();
    to.postMultiply(toRoot().m);
    result.set(to.m);
    return true;
  }

  private Node root() {
    Node node = this;
    while (node.parent != null) node = node.parent;
    return node;
  }

  private Transform toRoot() {
    Transform result = new Transform(), composite = new Transform();
    for (Node node = this; node != null; node = node.parent) {
      node.getCompositeTransform(composite);
      composite.postMultiply(result.m);
      result.set(composite.m);
    }
    return result;
  }

  public void setAlignment(Node zReference, int zTarget, Node yReference, int yTarget) {
    this.zReference = zReference;
    this.zTarget = zTarget;
    this.yReference = yReference;
    this.yTarget = yTarget;
  }

  // Replaces R only: +Z turns onto the Z target, then +Y turns about Z as close as it gets to the
  // Y target. Targets are taken in the parent's coordinates; a null reference means the one given.
  public void align(Node reference) {
    float[] z = aim(zReference == null ? reference : zReference, zTarget);
    float[] y = aim(yReference == null ? reference : yReference, yTarget);
    if (z == null) {
      if (y != null) orientation = between(new float[] {0, 1, 0}, y);
      return;
    }
    orientation = between(new float[] {0, 0, 1}, z);
    if (y == null) return;
    float d = dot(y, z);
    float[] wanted = {y[0] - d * z[0], y[1] - d * z[1], y[2] - d * z[2]};
    if (!normalize(wanted)) return;
    float[] now = {0, 1, 0, 0};
    Transform turn = new Transform();
    turn.postRotateQuat(orientation);
    turn.transform(now);
    float angle = (float) Math.toDegrees(Math.atan2(dot(cross(now, wanted), z), dot(now, wanted)));
    orientation = Transform.mul(Transform.quat(angle, z[0], z[1], z[2]), orientation);
  }

  // Unit direction of a target in the parent's coordinates, or null for NONE.
  private float[] aim(Node reference, int target) {
    if (target == NONE) return null;
    Transform toParent = new Transform();
    reference.getTransformTo(parent, toParent);
    float[] v = new float[4];
    if (target == ORIGIN) v[3] = 1;
    else v[target - X_AXIS] = 1;
    toParent.transform(v);
    if (target == ORIGIN)
      for (int k = 0; k < 3; k++) v[k] -= translation[k];
    return normalize(v) ? v : null;
  }

  // Shortest turn taking unit vector a onto unit vector b.
  private static float[] between(float[] a, float[] b) {
    float[] axis = cross(a, b);
    float d = dot(a, b);
    if (d < -0.99999f) {
      axis = cross(a, Math.abs(a[0]) < 0.9f ? new float[] {1, 0, 0} : new float[] {0, 1, 0});
      return Transform.quat(180, axis[0], axis[1], axis[2]);
    }
    float[] q = {axis[0], axis[1], axis[2], 1 + d};
    float len = (float) Math.sqrt(dot(axis, axis) + q[3] * q[3]);
    for (int k = 0; k < 4; k++) q[k] /= len;
    return q;
  }

  static float dot(float[] a, float[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  static float[] cross(float[] a, float[] b) {
    return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  private static boolean normalize(float[] v) {
    float len = (float) Math.sqrt(dot(v, v));
    if (len < 1e-6f) return false;
    for (int k = 0; k < 3; k++) v[k] /= len;
    return true;
  }
}
