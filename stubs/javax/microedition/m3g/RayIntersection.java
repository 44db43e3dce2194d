// Stand-in for the JSR-184 class RayIntersection: the node a pick hit and how far along the ray.
package javax.microedition.m3g;

public class RayIntersection {
  Node intersected;
  float distance = Float.MAX_VALUE;

  public Node getIntersected() {
    return intersected;
  }
}
