/*
 * Turns one layer of cubes by 90 degrees as an animated step. The constructor finds the
 * axis-aligned plane that the drag (moveX, moveY) on the selected part lies in and gathers the
 * meshes on that plane under a new Group in the world. It then builds a two-keyframe orientation
 * track, driven by app.animController, from the group's current quaternion to the one after the
 * turn. finish() must follow: it fixes the group at the target pose, records each mesh's world
 * transform and moves the meshes back under app.cubeGroup.
 */
package unnamed;

import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

import main.dStudio;

public final class FaceRotation
{
  // zmienne
  public dStudio app;
  public Group   cubeGroup;
  public Transform      transform= new Transform();
  /**
   * World transforms of the moved meshes, allocated in attachCubes and filled in recordTransforms;
   * slot i matches cubeIndices[i].
   */
  public Transform[]    cubeTransforms= new Transform[9];

  public PlaneAxis planeAxis;
  public int[] cubeIndices= new int[9];
  /**
   * computePlane sets only one of these, to +1 or -1, so together they form the unit axis of the
   * 90-degree turn.
   */
  public float pivotX= 0, pivotY= 0, pivotZ= 0;

  /**
   * currentQuat holds quaternions (x, y, z, w) for the start and end keyframes, while
   * targetQuat.target keeps the end pose in the angle-axis form that getOrientation returns.
   */
  public QuatPair currentQuat = new QuatPair();
  public QuatPair targetQuat  = new QuatPair();
  public float[]  orientation = new float[4];
  public long     startTime;

  // konstruktor
  public FaceRotation(dStudio app, float moveX, float moveY)
  {
    this.app= app;
    app.status= "";

    computePlane(moveX, moveY);
    collectCubes();
    attachCubes();

    // aktualna orientacja z transf
    cubeGroup.getOrientation(orientation);
    // getOrientation gives the angle in degrees, so angle/360*PI is half the angle in radians;
    // e.g. 90 degrees about (0,1,0) gives sin = cos ≈ 0.707 and the quaternion (0, 0.707, 0,
    // 0.707).
    float sin = (float) Math.sin( (float)((orientation[0]/360f)*Math.PI) );
    float cos = (float) Math.cos( (float)((orientation[0]/360f)*Math.PI) );
    currentQuat.setCurrent(
      sin*orientation[1], sin*orientation[2], sin*orientation[3], cos
    );

    // oblicz nowa orientacje z transf
    cubeGroup.postRotate(90, pivotX,pivotY,pivotZ);

    // zachowaj nowa orientacje quat pair
    cubeGroup.getOrientation(orientation);

    // oblicz nowa orientacje z transf
    targetQuat.setTarget(orientation);
    sin= (float) Math.sin( (float)((orientation[0]/360f)*Math.PI) );
    cos= (float) Math.cos( (float)((orientation[0]/360f)*Math.PI) );
    currentQuat.setTarget(
      sin*orientation[1], sin*orientation[2], sin*orientation[3], cos
    );

    // interp (upewnij sie o najkrotszej drodze)
    float dot= 0;
    for (int i= 0; i < 4; i++) dot+= currentQuat.current[i] * currentQuat.target[i];
    // q and -q are the same rotation, so flipping the target when the dot product is negative
    // makes the linear blend of the two keyframes take the shorter arc.
    if (dot < 0)
    {
      for (int i= 0; i < 4; i++) currentQuat.target[i]= -currentQuat.target[i];
    }

    // utworz ciag
    KeyframeSequence sequence= new KeyframeSequence(2,4,KeyframeSequence.LINEAR);
    float[] valuesStart= {
      currentQuat.current[0],currentQuat.current[1],
      currentQuat.current[2],currentQuat.current[3]
    };
    float[] valuesTarget= {
      currentQuat.target[0], currentQuat.target[1],
      currentQuat.target[2], currentQuat.target[3]
    };

    // Both keyframes span 300 time units, and CONSTANT repeat holds the end value once the
    // controller's time passes 300.
    sequence.setDuration(300);
    sequence.setRepeatMode(KeyframeSequence.CONSTANT);
    sequence.setKeyframe(0,0,                 valuesStart);
    sequence.setKeyframe(1,300,   valuesTarget);

    app.rotationTrack= new AnimationTrack(
      sequence, AnimationTrack.ORIENTATION
    );

    cubeGroup.addAnimationTrack(app.rotationTrack);

    app.rotationTrack.setController(app.animController);
    startTime= System.currentTimeMillis();
  }

  // dokoncz obrot
  public final void finish()
  {
    // The track is removed first so it no longer drives the orientation set next; the target comes
    // from the angle-axis values kept before the quaternion conversion.
    cubeGroup.removeAnimationTrack(app.rotationTrack);
    cubeGroup.setOrientation(
      targetQuat.target[0],targetQuat.target[1],
      targetQuat.target[2],targetQuat.target[3]
    );

    // Transforms must be read while the meshes are still children of the rotated group, so that
    // the group's final turn is part of each recorded world transform.
    recordTransforms();
    detachCubes();
    commitCubes();
  }

  // util
  private void computePlane(float moveX, float moveY)
  {
    // The three points are the part's origin, the drag point in its local xy plane and a point 0.5
    // along its local z; their world differences d and e show which world axis the face lies
    // across.
    float[] base  = {0,0,0,1};
    float[] point = {moveX,moveY,0,1};
    float[] test  = {0,0,0.5f,1};

    // przekszt na ukryta podstawe, test
    app.selectedPart.getCompositeTransform(transform);
    transform.transform(base);
    transform.transform(point);
    transform.transform(test);

    float dx= point[0]-base[0]; float ex= test[0]-base[0];
    float dy= point[1]-base[1]; float ey= test[1]-base[1];
    float dz= point[2]-base[2]; float ez= test[2]-base[2];
    float mx= dx+ex; float my= dy+ey;

    // if (abs (mx) < epsilon) => na plaszczyznie x
    if (Math.abs(mx) < 0.2f)
    {
      planeAxis= new PlaneAxis(0,point[0])
      {
        public final float distanceTo(float x, float y, float z)
        { return x-fixedX; }
      };
      float denom= -dy*ez + dz*ey;
      // Dividing denom by its own magnitude keeps only its sign, so a nonzero denom gives pivotX
      // of +1 or -1, which sets the direction of the turn.
      pivotX= denom/Math.abs(denom);
    }
    else
    // if (abs (my) < epsilon) => na plaszczyznie y
    if (Math.abs(my) < 0.2f)
    {
      planeAxis= new PlaneAxis(1,point[1])
      {
        public final float distanceTo(float x, float y, float z)
        { return y-fixedY; }
      };
      float denom= dx*ez + -dz*ex;
      pivotY= denom/Math.abs(denom);
    }
    // else => na plaszczyznie z
    else
    {
      planeAxis= new PlaneAxis(2,point[2])
      {
        public final float distanceTo(float x, float y, float z)
        { return z-fixedZ; }
      };
      float denom= dy*ex + -dx*ey;
      pivotZ= denom/Math.abs(denom);
    }
  }

  private void collectCubes()
  {
    float distance; int found= 0;

    // All 26 nodes are tested; a node whose translation lies within 0.2 of the plane belongs to
    // the layer being turned.
    for (int i= 0; i < 26; i++)
    {
      distance= planeAxis.distanceTo
      (
        app.cubeFaces.nodes[i].translation[0],
        app.cubeFaces.nodes[i].translation[1],
        app.cubeFaces.nodes[i].translation[2]
      );

      if (Math.abs(distance) < 0.2)
      {
        cubeIndices[found]= i;
        found+= 1; if (found > 9) 
        {
          app.status= "Error! Too many cubes on plane"; return;
        }
      }
    }
    // With only eight matches the ninth slot is marked -1, and every later loop over cubeIndices
    // skips -1 entries.
    if (found == 8) //jesli brakuje ostatniego segm -> oznacz
    {
      cubeIndices[8]= -1;
    }
  }

  // reorganizuj sruktura drzewa, z dzieci - przetransf quartet -> nowy wezel
  private void attachCubes()
  {
    cubeGroup= new Group();
    app.world.addChild(cubeGroup);

    // Ruch
    for (int i=0; i < 9; i++)
    {
      if (cubeIndices[i] == -1) continue;

      Mesh m= app.cubeFaces.meshes[ cubeIndices[i] ];
      // Moving each mesh from app.cubeGroup into the new group is what lets the single group
      // orientation animate the whole layer.
      app.cubeGroup.removeChild(m);
      cubeGroup.addChild(m);
      cubeTransforms[i]= new Transform();
    }
  }

  // przekonwertuj transf do lok tmp
  private void recordTransforms()
  {
    for (int i=0; i < 9; i++)
    {
      if (cubeIndices[i] == -1) continue;
      app.cubeFaces.meshes[ cubeIndices[i] ].getTransformTo(app.world,cubeTransforms[i]);
    }
  }

  // reorganizuj sruktura drzewa, kopiuj nowy transf do obrotu
  private void detachCubes()
  {
    for (int i=0; i < 9; i++)
    {
      if (cubeIndices[i] == -1) continue;

      Mesh m= app.cubeFaces.meshes[ cubeIndices[i] ];
      cubeGroup.removeChild(m);
      app.cubeGroup.addChild(m);
      app.resetPosition(m);
      m.setTransform(cubeTransforms[i]);
    }
  }

  // zatwierdz zmiany
  private void commitCubes()
  {
    for (int i=0; i < 9; i++)
    {
      if (cubeIndices[i] == -1) continue;

      app.cubeFaces.setScope(cubeIndices[i]);
    }
  }
}
