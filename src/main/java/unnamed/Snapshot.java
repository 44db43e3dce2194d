package unnamed;

import javax.microedition.m3g.Transform;

// Stores transformation data for mesh nodes
public class Snapshot {
	// Transformation components
	public float[] scale = new float[3];        // Scale vector (x,y,z)
	public float[] translation = new float[3];  // Translation vector (x,y,z)
	/**
	 * Angle comes first, matching what getOrientation writes and setOrientation expects.
	 */
	public float[] orientation = new float[4]; // Rotation as angle-axis (angle,x,y,z)
	public Transform transform = new Transform(); // Full transformation matrix
}
