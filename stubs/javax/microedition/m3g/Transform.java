// Stand-in for the JSR-184 class Transform: a 4x4 matrix, kept row-major as get and set give it.
package javax.microedition.m3g;

public class Transform {
  float[] m = new float[16];

  public Transform() {
    setIdentity();
  }

  public void setIdentity() {
    for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1 : 0;
  }

  public void get(float[] matrix) {
    System.arraycopy(m, 0, matrix, 0, 16);
  }

  public void set(float[] matrix) {
    System.arraycopy(matrix, 0, m, 0, 16);
  }

  // Each 4-component vector v in the array becomes M·v; w is neither divided by nor forced to 1.
  public void transform(float[] vectors) {
    for (int i = 0; i + 3 < vectors.length; i += 4) {
      float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
      for (int r = 0; r < 4; r++)
        vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
    }
  }

  // this = this · rotation; angle in degrees
  public void postRotate(float angle, float ax, float ay, float az) {
    postRotateQuat(quat(angle, ax, ay, az));
  }

  void postRotateQuat(float[] q) {
    float x = q[0], y = q[1], z = q[2], w = q[3];
    postMultiply(new float[] {
      1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
      2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
      2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
      0, 0, 0, 1});
  }

  void postTranslate(float[] t) {
    postMultiply(new float[] {1, 0, 0, t[0], 0, 1, 0, t[1], 0, 0, 1, t[2], 0, 0, 0, 1});
  }

  void postScale(float[] s) {
    postMultiply(new float[] {s[0], 0, 0, 0, 0, s[1], 0, 0, 0, 0, s[2], 0, 0, 0, 0, 1});
  }

  void postMultiply(float[] b) {
    float[] a = m.clone();
    for (int r = 0; r < 4; r++)
      for (int c = 0; c < 4; c++)
        m[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
  }

  // Gauss-Jordan with partial pivoting; a singular matrix is an ArithmeticException.
  void invert() {
    float[] a = m.clone();
    setIdentity();
    for (int c = 0; c < 4; c++) {
      int p = c;
      for (int r = c + 1; r < 4; r++) if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) p = r;
      if (a[p * 4 + c] == 0) throw new ArithmeticException("singular transform");
      swapRows(a, c, p);
      swapRows(m, c, p);
      float d = a[c * 4 + c];
      for (int k = 0; k < 4; k++) { a[c * 4 + k] /= d; m[c * 4 + k] /= d; }
      for (int r = 0; r < 4; r++) {
        float f = a[r * 4 + c];
        if (r == c || f == 0) continue;
        for (int k = 0; k < 4; k++) { a[r * 4 + k] -= f * a[c * 4 + k]; m[r * 4 + k] -= f * m[c * 4 + k]; }
      }
    }
  }

  private static void swapRows(float[] a, int r1, int r2) {
    for (int k = 0; k < 4; k++) { float t = a[r1 * 4 + k]; a[r1 * 4 + k] = a[r2 * 4 + k]; a[r2 * 4 + k] = t; }
  }

  // Quaternion (x, y, z, w) of a turn by angle degrees about an axis that need not be unit length.
  static float[] quat(float angle, float ax, float ay, float az) {
    float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
    if (angle == 0) return new float[] {0, 0, 0, 1};
    if (len == 0) throw new IllegalArgumentException("rotation axis is zero");
    double half = Math.toRadians(angle) / 2;
    float s = (float) Math.sin(half) / len;
    return new float[] {ax * s, ay * s, az * s, (float) Math.cos(half)};
  }

  // a · b
  static float[] mul(float[] a, float[] b) {
    return new float[] {
      a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
      a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
      a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
      a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
  }
}
