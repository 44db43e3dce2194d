/*
 * Wraps one M3G Mesh taken from a World by its user ID, forwarding some transform calls to it and
 * copying or persisting its full transform state. copyFrom and saveState/loadState each handle the
 * same four parts: scale, orientation, translation and the generic matrix. saveState and loadState
 * share a fixed record layout of 26 floats (3 scale, 4 orientation, 3 translation, 16 matrix, 104
 * bytes) and must keep the same order. Both reuse the snapshot arrays as buffers, so a node is not
 * meant for concurrent saves and loads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// Stores information about individual mesh nodes
public final class MeshNode {
	public Mesh mesh;
	/**
	 * Four slots because orientation returns an angle plus an axis; translation and scale use only
	 * the first three.
	 */
	private float[] scratchVector = new float[4]; // Scratch buffer
	public Transform scratchTransform = new Transform(); // Temporary transform for cloning
	public Snapshot snapshot = new Snapshot();

	public MeshNode(World world, int id) {
		// The cast fails if the object with this ID is not a Mesh; if no object has the ID, mesh
		// is null and later calls fail.
		this.mesh = (Mesh) world.find(id);
	}

	// Helper methods to access mesh's transformable methods
	public final void translate(float[] vector) {
		mesh.translate(vector[0], vector[1], vector[2]);
	}

	public final void setScope(int scope) {
		mesh.setScope(scope);
	}

	public final void getCompositeTransform(Transform transform) {
		mesh.getCompositeTransform(transform);
	}

	public final void setTranslation(float[] vector) {
		mesh.setTranslation(vector[0], vector[1], vector[2]);
	}

	/**
	 * Allocates a fresh array on each call, unlike copyFrom, which reuses the scratch buffer.
	 */
	public final float[] getTranslation() {
		float[] vector = new float[3];
		mesh.getTranslation(vector);
		return vector;
	}

	public final void postRotate(float angle, float x, float y, float z) {
		mesh.postRotate(angle, x, y, z);
	}

	// Copy transform data from another node
	public final void copyFrom(MeshNode other) {
		Mesh source = other.mesh;
		
		source.getTranslation(scratchVector);
		this.mesh.setTranslation(scratchVector[0], scratchVector[1], scratchVector[2]);
		
		source.getOrientation(scratchVector);
		this.mesh.setOrientation(scratchVector[0], scratchVector[1], scratchVector[2], scratchVector[3]);
		
		source.getScale(scratchVector);
		this.mesh.setScale(scratchVector[0], scratchVector[1], scratchVector[2]);
		
		// The generic matrix is stored apart from the scale, orientation and translation parts, so
		// it is copied as well to reproduce the full composite transform.
		source.getTransform(scratchTransform);
		this.mesh.setTransform(scratchTransform);
	}

	// Save node state to record store
	public final int saveState(RecordStoreFile file, int index, boolean isNew) throws Exception {
		// Holds the 4x4 matrix in the row-major order Transform.get returns, which loadState feeds
		// back through Transform.set.
		float[] matrix = new float[16];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(stream);
		
		this.mesh.getScale(snapshot.scale);
		for(int j = 0; j < snapshot.scale.length; j++) {
			dataStream.writeFloat(snapshot.scale[j]);
		}
		
		this.mesh.getOrientation(snapshot.orientation);
		for(int j = 0; j < snapshot.orientation.length; j++) {
			dataStream.writeFloat(snapshot.orientation[j]);
		}
		
		this.mesh.getTranslation(snapshot.translation);
		for(int j = 0; j < snapshot.translation.length; j++) {
			dataStream.writeFloat(snapshot.translation[j]);
		}
		
		this.mesh.getTransform(snapshot.transform);
		snapshot.transform.get(matrix);
		for(int j = 0; j < matrix.length; j++) {
			dataStream.writeFloat(matrix[j]);
		}
		
		dataStream.close();
		
		byte[] data = stream.toByteArray();
		if(isNew) {
			file.store.addRecord(data, 0, data.length);
		} else {
			// Postfix increment overwrites the record at index and returns the next one: index 5
			// writes record 5 and returns 6.
			file.store.setRecord(index++, data, 0, data.length);
		}
		
		stream.close();		
		System.gc();
		return index;
	}

	// Load node state from record store
	public final int loadState(RecordStoreFile file, int index) throws Exception {
		// Reads the record at index and returns index+1, matching saveState's update path.
		byte[] data = file.store.getRecord(index++);
		if(data == null) throw new Exception("record empty!");
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(stream);
		float[] matrix = new float[16];
		
		// Reads in the exact order saveState wrote; a shorter record ends in an EOFException from
		// readFloat.
		for(int j = 0; j < snapshot.scale.length; j++) {
			snapshot.scale[j] = dataStream.readFloat();
		}
		this.mesh.setScale(snapshot.scale[0], snapshot.scale[1], snapshot.scale[2]);
		
		for(int j = 0; j < snapshot.orientation.length; j++) {
			snapshot.orientation[j] = dataStream.readFloat();
		}
		this.mesh.setOrientation(snapshot.orientation[0], snapshot.orientation[1], snapshot.orientation[2], snapshot.orientation[3]);
		
		for(int j = 0; j < snapshot.translation.length; j++) {
			snapshot.translation[j] = dataStream.readFloat();
		}
		this.mesh.setTranslation(snapshot.translation[0], snapshot.translation[1], snapshot.translation[2]);
		
		for(int j = 0; j < matrix.length; j++) {
			matrix[j] = dataStream.readFloat();
		}
		snapshot.transform.set(matrix);
		this.mesh.setTransform(snapshot.transform);
		
		return index;
	}
}
