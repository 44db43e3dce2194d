// Stand-in for the JSR-184 class Mesh: vertex positions, triangle strips and appearances per submesh.
package javax.microedition.m3g;

public class Mesh extends Node {
  float[] positions;    // x, y, z per vertex, scale and bias applied
  int[][][] submeshes;  // per submesh, its strips of vertex indices
  Appearance[] appearances;

  public Appearance getAppearance(int index) {
    return appearances[index];
  }

  // ray = origin (w 1), direction (w 0) in this mesh's coordinates; a nearer hit replaces nearest.
  void pick(float[] ray, RayIntersection nearest) {
    for (int s = 0; s < submeshes.length; s++) {
      if (appearances[s] == null) continue;
      for (int k = 0; k < submeshes[s].length; k++) {
        int[] strip = submeshes[s][k];
        for (int i = 0; i + 2 < strip.length; i++) {
          float t = intersect(ray, strip[i], strip[i + 1], strip[i + 2]);
          if (t > 0 && t < nearest.distance) {
            nearest.distance = t;
            nearest.intersected = this;
          }
        }
      }
    }
  }

  // Möller-Trumbore: t along the ray, or -1 on a miss.
  private float intersect(float[] ray, int a, int b, int c) {
    float[] e1 = new float[3], e2 = new float[3], s = new float[3];
    for (int k = 0; k < 3; k++) {
      e1[k] = positions[b * 3 + k] - positions[a * 3 + k];
      e2[k] = positions[c * 3 + k] - positions[a * 3 + k];
      s[k] = ray[k] - positions[a * 3 + k];
    }
    float[] p = cross(ray[4], ray[5], ray[6], e2), q = cross(s[0], s[1], s[2], e1);
    float det = e1[0] * p[0] + e1[1] * p[1] + e1[2] * p[2];
    if (Math.abs(det) < 1e-9f) return -1;
    float u = (s[0] * p[0] + s[1] * p[1] + s[2] * p[2]) / det;
    float v = (ray[4] * q[0] + ray[5] * q[1] + ray[6] * q[2]) / det;
    if (u < 0 || v < 0 || u + v > 1) return -1;
    return (e2[0] * q[0] + e2[1] * q[1] + e2[2] * q[2]) / det;
  }

  private static float[] cross(float x, float y, float z, float[] b) {
    return new float[] {y * b[2] - z * b[1], z * b[0] - x * b[2], x * b[1] - y * b[0]};
  }
}
