package unnamed;

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

import main.dStudio;

/**
 * The 26 pieces of the cube. Piece i is the mesh with user ID i + 1, and nodes[i].translation
 * holds where it sits in the cube group, snapped to a tenth.
 */
public final class CubeFaces
{
  // zmienne
  public dStudio app;
  public Mesh[]     meshes= new Mesh[26];
  public Snapshot[] nodes = new Snapshot[26];

  private MeshNode[] parts= new MeshNode[26];
  private int scope;
  private Transform transform= new Transform();

  public CubeFaces(dStudio app) {this.app= app;}

  // znajdz segmenty w swiecie i ustaw ich zakres
  public final void initFaces(int scope)
  {
    this.scope= scope;
    for (int i= 0; i < 26; i++)
    {
      parts[i]= new MeshNode(app.world, i+1);
      meshes[i]= parts[i].mesh;
      nodes[i]= new Snapshot();
      setScope(i);
    }
  }

  /**
   * Gives piece i the scope and records its place: the composite transform applied to the
   * origin, so a turned piece, whose pose sits in its general matrix, is found too.
   */
  public final void setScope(int i)
  {
    float[] origin= {0,0,0,1};
    parts[i].setScope(scope);
    parts[i].getCompositeTransform(transform);
    transform.transform(origin);
    app.roundToTenth(origin);
    System.arraycopy(origin, 0, nodes[i].translation, 0, 3);
  }

  // One record per piece, as MeshNode writes it.
  public final int saveState(RecordStoreFile file, int index, boolean isNew) throws Exception
  {
    for (int i= 0; i < 26; i++)
    {
      index= parts[i].saveState(file, index, isNew);
      app.drawSaveGame();
    }
    return index;
  }

  public final int loadState(RecordStoreFile file, int index) throws Exception
  {
    for (int i= 0; i < 26; i++)
    {
      index= parts[i].loadState(file, index);
      setScope(i);
      app.drawLoadGame();
    }
    return index;
  }
}
