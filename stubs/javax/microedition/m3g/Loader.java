// Stand-in for the JSR-184 class Loader: reads M3G files of uncompressed sections with the object types res/8.m3g uses.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;

public class Loader {
  private static final byte[] IDENTIFIER = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

  private byte[] data;
  private int pos;
  private Vector objects = new Vector();   // index 0 is null, 1 the header
  private Vector referenced = new Vector();

  private Loader(byte[] data) {
    this.data = data;
  }

  // The objects that no other object refers to, in file order.
  public static Object3D[] load(String name) throws IOException {
    // The name is looked up only as a class-path resource; JSR-184 takes it as a URI.
    InputStream in = Loader.class.getResourceAsStream(name);
    if (in == null) throw new IOException("no resource " + name);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
    in.close();
    try {
      return new Loader(bytes.toByteArray()).parse();
    } catch (RuntimeException e) {
      throw new IOException("malformed M3G file " + name + ": " + e);
    }
  }

  private Object3D[] parse() throws IOException {
    for (int i = 0; i < IDENTIFIER.length; i++)
      if (data[i] != IDENTIFIER[i]) throw new IOException("not an M3G file");
    pos = IDENTIFIER.length;
    objects.addElement(null);
    while (pos < data.length) readSection();
    if (objects.size() < 2) throw new IOException("no header");
    Vector roots = new Vector();
    for (int i = 2; i < objects.size(); i++)
      if (objects.elementAt(i) instanceof Object3D && !referenced.contains(objects.elementAt(i))) roots.addElement(objects.elementAt(i));
    Object3D[] result = new Object3D[roots.size()];
    roots.copyInto(result);
    return result;
  }

  private void readSection() throws IOException {
    int start = pos, scheme = u8(), total = i32(), length = i32();
    // Zlib-compressed sections, which JSR-184 inflates, throw here instead.
    if (scheme != 0) throw new IOException("compressed sections are not supported");
    if (length != total - 13 || total < 13 || start + total > data.length) throw new IOException("bad section length");
    int end = start + 9 + length;
    Adler32 adler = new Adler32();
    adler.update(data, start, total - 4);
    pos = end;
    if (i32() != (int) adler.getValue()) throw new IOException("bad section checksum");
    pos = start + 9;
    while (pos < end) {
      int type = u8(), size = i32(), objectEnd = pos + size;
      objects.addElement(readObject(type));
      if (pos != objectEnd) throw new IOException("object of type " + type + " has the wrong length");
    }
    pos = end + 4;
  }

  private Object readObject(int type) throws IOException {
    switch (type) {
      case 0: return readHeader();
      case 3: return readAppearance();
      case 5: {
        Camera camera = new Camera();
        readNode(camera);
        int projection = u8();
        // A generic projection's matrix is skipped and a parallel projection's values are dropped,
        // where JSR-184 would set them on the camera.
        if (projection == 48) skip(16 * 4);
        else {
          float fovy = f32(), aspectRatio = f32(), near = f32(), far = f32();
          if (projection == 50) camera.setPerspective(fovy, aspectRatio, near, far);
        }
        return camera;
      }
      case 9: return readGroup(new Group());
      case 11: return readStrips();
      case 12: {
        Light light = new Light();
        readNode(light);
        skip(3 * 4 + 3); // attenuation, colour
        light.setMode(u8());
        skip(3 * 4);     // intensity, spot angle and exponent
        return light;
      }
      case 14: return readMesh();
      case 20: return readVertexArray();
      case 21: return readVertexBuffer();
      case 22: {
        World world = (World) readGroup(new World());
        world.activeCamera = (Camera) ref();
        if (ref() != null) throw new IOException("backgrounds are not supported");
        return world;
      }
      // Any other type, such as Sprite3D or SkinnedMesh, throws here, while JSR-184 loads those.
      default: throw new IOException("object type " + type + " is not supported");
    }
  }

  private Object readHeader() throws IOException {
    if (objects.size() != 1 || u8() != 1 || u8() != 0) throw new IOException("bad header");
    // Files with external references throw, though JSR-184 resolves and loads them.
    if (bool()) throw new IOException("external references are not supported");
    if (i32() != data.length) throw new IOException("file size does not match its header");
    i32();
    while (u8() != 0) ; // authoring field
    return "header";
  }

  // object is null for the types kept as plain arrays
  private void readObject3D(Object3D object) throws IOException {
    int userID = i32();
    if (object != null) object.setUserID(userID);
    // Animation tracks in the file throw, and the user parameters below are skipped rather than
    // kept as the user object, as JSR-184 does.
    if (i32() != 0) throw new IOException("animation tracks are not supported");
    for (int n = i32(); n > 0; n--) {
      i32();
      skip(i32());
    }
  }

  private void readNode(Node node) throws IOException {
    readObject3D(node);
    if (bool()) {
      node.setTranslation(f32(), f32(), f32());
      node.setScale(f32(), f32(), f32());
      node.setOrientation(f32(), f32(), f32(), f32());
    }
    if (bool()) {
      float[] matrix = new float[16];
      for (int i = 0; i < 16; i++) matrix[i] = f32();
      node.transform.set(matrix);
    }
    // The rendering and picking enables and the alpha factor are read and dropped, unlike JSR-184,
    // which sets them on the node.
    bool();          // rendering enabled
    bool();          // picking enabled
    u8();            // alpha factor
    node.setScope(i32());
    if (bool()) {
      int zTarget = u8(), yTarget = u8();
      node.setAlignment((Node) ref(), zTarget, (Node) ref(), yTarget);
    }
  }

  private Group readGroup(Group group) throws IOException {
    readNode(group);
    for (int n = i32(); n > 0; n--) group.addChild((Node) ref());
    return group;
  }

  private Mesh readMesh() throws IOException {
    Mesh mesh = new Mesh();
    readNode(mesh);
    mesh.positions = (float[]) ref();
    int count = i32();
    mesh.submeshes = new int[count][][];
    mesh.appearances = new Appearance[count];
    for (int i = 0; i < count; i++) {
      mesh.submeshes[i] = (int[][]) ref();
      mesh.appearances[i] = (Appearance) ref();
    }
    return mesh;
  }

  private Appearance readAppearance() throws IOException {
    Appearance appearance = new Appearance();
    readObject3D(appearance);
    u8(); // layer
    for (int i = 0; i < 4; i++)
      if (ref() != null) throw new IOException("appearance components are not supported");
    if (i32() != 0) throw new IOException("textures are not supported");
    return appearance;
  }

  // VertexArray: its values as float[vertex][component], delta encoding undone.
  private float[][] readVertexArray() throws IOException {
    readObject3D(null);
    int size = u8(), components = u8(), encoding = u8(), count = u16();
    if (size < 1 || size > 2 || encoding > 1) throw new IOException("bad vertex array");
    float[][] values = new float[count][components];
    int[] previous = new int[components];
    for (int v = 0; v < count; v++)
      for (int c = 0; c < components; c++) {
        int raw = (size == 1) ? (byte) u8() : (short) u16();
        if (encoding == 1) raw = (size == 1) ? (byte) (previous[c] + raw) : (short) (previous[c] + raw);
        values[v][c] = previous[c] = raw;
      }
    return values;
  }

  // VertexBuffer: the positions only, scaled and biased; nothing else of it plays a part.
  private float[] readVertexBuffer() throws IOException {
    readObject3D(null);
    // A reference to a vertex buffer yields this float array of positions, not a VertexBuffer as
    // in JSR-184; normals, colours and texture coordinates are dropped.
    skip(4); // default colour
    float[][] raw = (float[][]) ref();
    float[] bias = {f32(), f32(), f32()};
    float scale = f32();
    ref();   // normals
    ref();   // colours
    for (int n = i32(); n > 0; n--) {
      ref();
      skip(4 * 4);
    }
    float[] positions = new float[raw.length * 3];
    for (int v = 0; v < raw.length; v++)
      for (int c = 0; c < 3; c++) positions[v * 3 + c] = scale * raw[v][c] + bias[c];
    return positions;
  }

  // TriangleStripArray: each strip's vertex indices.
  private int[][] readStrips() throws IOException {
    readObject3D(null);
    int encoding = u8(), width = encoding & 0x7F;
    int start = 0;
    int[] indices = null; // null: implicit, start, start + 1, ...
    if (encoding < 128) start = index(width);
    else {
      indices = new int[i32()];
      for (int i = 0; i < indices.length; i++) indices[i] = index(width);
    }
    int[][] strips = new int[i32()][];
    for (int s = 0, next = 0; s < strips.length; s++) {
      strips[s] = new int[i32()];
      for (int i = 0; i < strips[s].length; i++) strips[s][i] = (indices == null) ? start + next++ : indices[next++];
    }
    return strips;
  }

  private int index(int width) throws IOException {
    switch (width) {
      case 0: return i32();
      case 1: return u8();
      case 2: return u16();
      default: throw new IOException("bad index encoding");
    }
  }

  private Object ref() throws IOException {
    int index = i32();
    if (index == 0) return null;
    if (index < 2 || index >= objects.size()) throw new IOException("bad object reference " + index);
    Object object = objects.elementAt(index);
    referenced.addElement(object);
    return object;
  }

  private int u8() {
    return data[pos++] & 0xFF;
  }

  private int u16() {
    return u8() | (u8() << 8);
  }

  private int i32() {
    return u8() | (u8() << 8) | (u8() << 16) | (u8() << 24);
  }

  private float f32() {
    return Float.intBitsToFloat(i32());
  }

  private boolean bool() throws IOException {
    int value = u8();
    if (value > 1) throw new IOException("bad boolean");
    return value == 1;
  }

  private void skip(int count) {
    pos += count;
    if (count < 0 || pos > data.length) throw new ArrayIndexOutOfBoundsException("past the end");
  }
}
