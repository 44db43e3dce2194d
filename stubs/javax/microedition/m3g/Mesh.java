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
    float[] d = {ray[4], ray[5], ray[6]}, e1 = new float[3], e2 = new float[3], s = new float[3];
    for (int k = 0; k < 3; k++) {
      e1[k] = positions[b * 3 + k] - positions[a * 3 + k];
      e2[k] = positions[c * 3 + k] - positions[a * 3 + k];
      s[k] = ray[k] - positions[a * 3 + k];
    }
    float[] p = cross(d, e2), q = cross(s, e1);
    float det = dot(e1, p);
    if (Math.abs(det) < 1e-9f) return -1;
    float u = dot(s, p) / det, v = dot(d, q) / det;
    if (u < 0 || v < 0 || u + v > 1) return -1;
    return dot(e2, q) / det;
  }
}
