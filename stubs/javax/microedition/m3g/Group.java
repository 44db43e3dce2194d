// Stand-in for the JSR-184 class Group: child nodes, find and animate through them, and picking.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
  Vector children = new Vector();

  void copied() {
    super.copied();
    Vector own = new Vector();
    for (int i = 0; i < children.size(); i++) {
      Node child = (Node) ((Node) children.elementAt(i)).duplicate();
      child.parent = this;
      own.addElement(child);
    }
    children = own;
  }

  public void addChild(Node child) {
    // Nothing is checked, so a child that has a parent is re-parented but also stays in its old
    // group; JSR-184 throws IllegalArgumentException for such a child.
    child.parent = this;
    children.addElement(child);
  }

  public void removeChild(Node child) {
    if (children.removeElement(child)) child.parent = null;
  }

  public Node getChild(int index) {
    return (Node) children.elementAt(index);
  }

  public Object3D find(int userID) {
    Object3D found = super.find(userID);
    for (int i = 0; found == null && i < children.size(); i++) found = getChild(i).find(userID);
    return found;
  }

  void update(int worldTime) {
    super.update(worldTime);
    for (int i = 0; i < children.size(); i++) getChild(i).update(worldTime);
  }

  // The ray o + t·d is in this group's coordinates; the nearest hit on a Mesh below it whose
  // scope shares a bit with scope wins.
  public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
    if (dx == 0 && dy == 0 && dz == 0) throw new IllegalArgumentException("ray direction is zero");
    RayIntersection nearest = new RayIntersection();
    pickBelow(this, scope, new float[] {ox, oy, oz, 1, dx, dy, dz, 0}, nearest);
    if (nearest.intersected == null) return false;
    if (ri != null) {
      ri.intersected = nearest.intersected;
      ri.distance = nearest.distance;
    }
    return true;
  }

  private void pickBelow(Group group, int scope, float[] ray, RayIntersection nearest) {
    Transform toMesh = new Transform();
    for (int i = 0; i < group.children.size(); i++) {
      Node node = group.getChild(i);
      if (node instanceof Group) pickBelow((Group) node, scope, ray, nearest);
      // Picking-enabled flags are not checked here, unlike JSR-184, which skips nodes with picking
      // turned off.
      if (!(node instanceof Mesh) || (node.scope & scope) == 0) continue;
      node.getTransformTo(this, toMesh);
      toMesh.invert();
      float[] local = ray.clone();
      toMesh.transform(local);
      ((Mesh) node).pick(local, nearest);
    }
  }
}
