/*
 * Runs a 3D cube puzzle as an M3G MIDlet: it loads the scene, then drives every screen (title
 * attract loop, pre-game and in-game menus, scramble, timed play, demonstration, about box)
 * through one repeating TimerTask at a time, kept in currentTask and cancelled before its
 * successor is scheduled. Each tick reads and clears the public key flags or the auto flags, turns
 * them into a pending move in moveX/moveY, and then either re-aims the camera around the cube
 * (cursorOne active) or starts a face rotation (cursorTwo active). Both kinds of animation run on
 * their own 30 ms ticker and, after 300 ms, hand control back to the loop chosen by a mode number.
 * Games are saved to a record store whose record 1 is a header: 1 means no save yet, and a larger
 * value means a saved layout exists.
 */
package main;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.CubeFaces;
import unnamed.FaceRotation;
import unnamed.GameScreen;
import unnamed.ListMenu;
import unnamed.MeshNode;
import unnamed.ProgressBar;
import unnamed.QuatPair;
import unnamed.RecordStoreFile;
import unnamed.TextBlock;
import unnamed.TextureLoader;

public class dStudio extends MIDlet
{
	private Display display;

	public GameScreen canvas;
	private Timer timer;

	/**
	 * Input flags for the current key presses; nothing in this class sets them true, and each tick
	 * handler that reads one clears it so a press acts once.
	 */
	public boolean keyUp;
	public boolean keyLeft;
	public boolean keyRight;
	public boolean keyDown;
	public boolean keyMenu;
	public boolean keySwap;

	/**
	 * Scripted input set by randomMove and the demonstration script; applyQueuedMove consumes them
	 * exactly like the key flags.
	 */
	public boolean autoUp;
	public boolean autoLeft;
	public boolean autoRight;
	public boolean autoDown;
	public boolean autoSwap;

	public boolean keyUpReleased;
	public boolean keyDownReleased;

	/**
	 * Pending cursor step in the cursor's own frame, ±moveStep on each axis; every consumer resets
	 * both to 0 afterwards, and when both are non-zero moveY is dropped, so a horizontal move
	 * wins.
	 */
	public float moveX = 0;
	public float moveY = 0;
	public float moveStep = 2f;
	public World world;

	public String status = "";
	public String version = "1.1";

	/**
	 * Counts pauses not yet matched by a restart, so startApp only runs initialize on the first
	 * start, when the count is 0.
	 */
	private int pauseCount;
	/**
	 * The single repeating task driving the current screen; each scheduler cancels it before
	 * replacing it, so two loops never tick at once.
	 */
	private TimerTask currentTask;

	private Camera camera;
	private Light light;

	/**
	 * moveQueued asks for a camera move around the cube; animationReady asks for a face rotation
	 * and is raised only when cursorTwo is the active cursor.
	 */
	public boolean moveQueued;
	public boolean animationReady;

	public CubeFaces cubeFaces;

	public Group cubeGroup;

	public MeshNode selectedPart;
	public MeshNode cursorOne;
	public MeshNode cursorTwo;

	public MeshNode guideA;
	public MeshNode guideB;
	public MeshNode pivotPart;

	public Transform tmpTransform = new Transform();

	/**
	 * Index into cubeFaces.nodes of the face under the active cursor, taken from pickFace; -1
	 * until the first pick succeeds.
	 */
	public int selectedFace = -1;

	public RayIntersection rayHit = new RayIntersection();

	/**
	 * Homogeneous origin (0, 0, 0, 1); used to zero a node's translation and to put the pivot at
	 * the world origin.
	 */
	public float[] rayOrigin = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * rotStart holds the camera's start and end orientation as quaternions for the keyframes;
	 * rotEnd.target keeps the end orientation in axis-angle form for the final snap; cameraPath
	 * holds the start and end camera positions.
	 */
	public QuatPair rotStart = new QuatPair();
	public QuatPair rotEnd = new QuatPair();
	public QuatPair cameraPath = new QuatPair();
	public AnimationController animController = new AnimationController();
	public AnimationTrack rotationTrack;
	public AnimationTrack translationTrack;

	/**
	 * Wall-clock start of the current camera animation, compared with canvas.frameTime so slow
	 * ticks cannot stretch the 300 ms move.
	 */
	public long animStartTime;

	public int animElapsed;
	/**
	 * Camera distance behind the cursor; loadScene first places the camera at z = 3.1 + 8 = 11.1.
	 */
	public int cameraDistance;

	public FaceRotation faceRotation;

	public ProgressBar progressBar;
	public Random random = new Random();

	/**
	 * Last accepted random move code (0 up, 1 down, 2 left, 3 right, 4 swap); -1 means none yet,
	 * so the first pick is always accepted.
	 */
	public int lastMove = -1;

	public Image splashImage;
	public Image imageMainTitle;
	public Image downArrow;

	public int menuDelay;

	public BitmapFont font;
	public ListMenu menu;
	public TextBlock textBox;

	public int helpStep;
	public int menuMode;
	public int demoCounter;

	/**
	 * Play clock. timeMs is advanced by frameStep per tick, not by measured time, so 50 ms play
	 * ticks and 30 ms animation ticks each add their nominal period.
	 */
	public int timeMs;

	public int timeSec;
	public int timeMin;
	public int frameStep;

	/**
	 * Set when the title menu returns 4; the next title tick reloads the scene and clears it, and
	 * random moves are skipped while it is set.
	 */
	public boolean pendingResume = false;

	public String gameKeyName;

	/**
	 * Scratch buffer for getTranslation, getOrientation and getScale results; only its first 3 or
	 * 4 entries are used.
	 */
	public float[] tmpVec = new float[16];

	public RecordStoreFile saveStore;

	public void startApp()
	{
		// A restart after pauseApp only undoes the pause count; the scene and timer built on the
		// first start are kept.
		if(pauseCount > 0)
		{
			pauseCount--;
		}
		else
		{
			if(initialize())
			{
				System.gc();
				showMainMenu();
			}
		}
	}

	public void pauseApp()
	{
		pauseCount++;
	}

	public void destroyApp(boolean unconditional)
	{
		// The host may leave the MIDlet's threads running, so the game loop ends here.
		if(timer != null)
		{
			timer.cancel();
		}
	}

	public void exit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	public dStudio()
	{
		display = Display.getDisplay(this);
	}

	/**
	 * Returns false when M3G is missing, the splash image fails to load or loadAssets fails;
	 * startApp then never shows the menu.
	 */
	private boolean initialize()
	{
		canvas = new GameScreen(this, false);

		display.setCurrent(canvas);
		canvas.enterFullScreen();

		progressBar = new ProgressBar();

		String s = System.getProperty("microedition.m3g.version");

		String[] as;

		if(s != null)
		{
			as = new String[3];
			as[0] = "M3G version:";
			as[1] = s;
			as[2] = "Loading...";
		}
		else
		{
			as = new String[3];
			as[0] = "M3G version:";
			as[1] = "UNSUPPORTED!!!";
			as[2] = "Cannot run!!!";
		}

		canvas.drawMessage(as);

		// Without the M3G version property nothing can render, so the message drawn above is the
		// last screen.
		if(s == null)
		{
			return false;
		}

		try
		{
			splashImage = Image.createImage(this.getClass().getResourceAsStream("/res/splash.png"));
		}
		catch(Exception exception)
		{
			return false;
		}

		// Loading runs before the timer exists; this works because loadScene only calls
		// updateLayout with instant true, which never schedules a task.
		boolean flag = loadAssets();

		timer = new Timer();

		// The splash image is only held while the loading screens are drawn.
		splashImage = null;

		return flag;
	}

	private void drawMode(int mode)
	{
		switch(mode)
		{
			case 0:
				canvas.drawLoading();
				return;

			case 1:
				canvas.drawGame();
				return;

			case 2:
				canvas.drawLoadingIndicator();
				return;
		}
	}

	/**
	 * Splits 100 into stepCount equal steps and starts at the remainder; for 9 steps stepSize is
	 * 100 / 9 = 11 and the start value is 100 % 9 = 1, so nine steps of 11 would reach exactly
	 * 100.
	 */
	private void initProgress(int stepCount)
	{
		progressBar.setBounds(10, canvas.getWidth() - 20, 10, 20);
		progressBar.stepSize = 100 / stepCount;
		progressBar.setValue(100 % stepCount);
	}

	private boolean loadAssets()
	{
		boolean flag = false;
		// Clears any key presses made during startup so they do not act on the first menu tick.
		keyDown = keyMenu = keySwap = keyLeft = keyRight = keyUp = false;

		try
		{
			initProgress(9);

			canvas.drawLoading();

			long startTime = System.currentTimeMillis();

			// Kept for the demonstration text; an empty name makes part 4 fall back to a fixed
			// button label.
			gameKeyName = canvas.keyName(Canvas.GAME_A);
			progressBar.increment();
			canvas.drawLoading();
			font = new BitmapFont(this);
			font.load("/res/font.png", "/res/font.bin");
			font.charset = " !\"#*+,-./0123456789:?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
			font.fallbackIndex = 21;
			downArrow = Image.createImage(this.getClass().getResourceAsStream("/res/down.png"));
			progressBar.increment();
			canvas.drawLoading();
			loadScene(0);
			imageMainTitle = Image.createImage(this.getClass().getResourceAsStream("/res/maintitle.png"));
			progressBar.increment();
			canvas.drawLoading();
			menu = new ListMenu(this, "/res/arrow.png");
			progressBar.increment();
			canvas.drawLoading();
			// A new store gets a single header record holding 1, which loadGame and saveGame read
			// as "nothing saved yet".
			saveStore = new RecordStoreFile("xyzMagicCube1.1");

			if(!saveStore.exists())
			{
				flag = saveStore.create();

				if(flag)
				{
					flag = saveStore.open();
				}

				if(flag)
				{
					saveStore.writeInt(1);
					saveStore.close();
				}
			}

			long delta;

			// keep the splash screen visible for at least two seconds
			if((delta = System.currentTimeMillis() - startTime) < 2000l)
			{
				Thread.sleep(2000l - delta);
			}

			flag = true;
		}
		catch(Exception exception)
		{
			// Any loading failure is shown on screen and makes initialize return false.
			String[] as = new String[3];
			as[0] = "Exception during init!";
			as[1] = exception.toString();
			as[2] = exception.getMessage();
			canvas.drawMessage(as);
			flag = false;
		}

		return flag;
	}

	/**
	 * Rebuilds the whole scene from the resource, so every call gives a fresh, unscrambled cube.
	 * It calls progressBar.increment four times, matching initProgress(4) at the reload sites, and
	 * draws with drawMode(mode) after each step.
	 */
	private void loadScene(int mode) throws IOException
	{
		world = (World)Loader.load("/res/8.m3g")[0];
		cubeGroup = (Group)world.getChild(0);
		progressBar.increment();
		drawMode(mode);
		cubeFaces = new CubeFaces(this);
		cubeFaces.initFaces(1);
		guideA = new MeshNode(world, 28);
		guideB = new MeshNode(world, 29);
		guideA.setScope(4);
		guideB.setScope(4);
		progressBar.increment();
		drawMode(mode);

		// The pivot is a copy of mesh 28 with a new ID of 30, added under the cube group and put
		// at the origin; the camera and light always aim at its origin.
		Node pivot = (Node)world.find(28).duplicate();
		pivot.setUserID(30);
		cubeGroup.addChild(pivot);

		pivotPart = new MeshNode(world, 30);
		pivotPart.setTranslation(rayOrigin);

		camera = world.getActiveCamera();
		// 60° vertical field of view, with the aspect ratio taken from the canvas and clipping
		// from 1 to 1000.
		camera.setPerspective(60.0f, (float)canvas.getWidth() / (float)canvas.getHeight(), 1.0f, 1000.0f);
		cameraDistance = 8;
		camera.setTranslation(0f, 0f, 3.1f + cameraDistance);

		light = (Light)world.getChild(1);
		light.setMode(Light.DIRECTIONAL);
		light.setMode(Light.OMNI);
		progressBar.increment();
		drawMode(mode);

		// The cursor meshes are 27 and 31, and cursorOne starts as the active cursor.
		cursorOne = new MeshNode(world, 27);
		selectedPart = cursorOne;

		TextureLoader.applyTexture(this, cursorOne.mesh, "/res/cursor1.png", 0xff00, 0xffffff);

		cursorTwo = new MeshNode(world, 31);

		TextureLoader.applyTexture(this, cursorTwo.mesh, "/res/cursor2.png", 0xff00, 0xffffff);

		// Offset (0, 0, 3.1) is passed through the cursor's composite transform and added to its
		// translation, lifting it off the cube before the first face pick.
		float[] offset = new float[] { 0f, 0f, 3.1f, 1f };
		selectedPart.getCompositeTransform(tmpTransform);
		tmpTransform.transform(offset);
		selectedPart.translate(offset);

		selectedFace = findSelectedFace();
		// Under the M3G scope rule a node is drawn only when its scope ANDed with the camera scope
		// is non-zero. With camera scope 3, scope 2 shows the active cursor and scope 4 hides the
		// guides and the idle cursor.
		selectedPart.setScope(2);
		camera.setScope(3);
		// The controller is active for world times 0 to 2000 ms, which covers the 300 ms tracks
		// built in updateLayout.
		animController.setActiveInterval(0, 2000);
		updateLayout(true, 0);
		progressBar.increment();
		drawMode(mode);
	}

	/**
	 * Picks one of five moves but rejects the one that would undo the last move (up after down,
	 * left after right, and so on) and a second swap in a row. A rejected pick leaves lastMove
	 * unchanged and queues nothing this tick.
	 */
	private void randomMove()
	{
		int nextInt;

		switch(nextInt = random.nextInt(5))
		{
			case 0:
				if(lastMove != 1)
				{
					autoUp = true;
					lastMove = nextInt;
				}

				return;

			case 1:
				if(lastMove != 0)
				{
					autoDown = true;
					lastMove = nextInt;
				}

				return;

			case 2:
				if(lastMove != 3)
				{
					autoLeft = true;
					lastMove = nextInt;
				}

				return;

			case 3:
				if(lastMove != 2)
				{
					autoRight = true;
					lastMove = nextInt;
				}

				return;

			case 4:
				if(lastMove != 4)
				{
					autoSwap = true;
					lastMove = nextInt;
				}

				return;
		}
	}

	/**
	 * Turns the auto flags into moveX/moveY and clears them. With cursorTwo active the move
	 * becomes a face rotation (animationReady) instead of a camera move.
	 */
	private void applyQueuedMove()
	{
		if(autoUp)
		{
			moveY = moveStep;
			autoUp = false;
			moveQueued = true;
		}

		if(autoDown)
		{
			moveY = -moveStep;
			autoDown = false;
			moveQueued = true;
		}

		if(autoLeft)
		{
			moveX = -moveStep;
			autoLeft = false;
			moveQueued = true;
		}

		if(autoRight)
		{
			moveX = moveStep;
			autoRight = false;
			moveQueued = true;
		}

		// Both vertical and horizontal flags can be set in one call; callers later drop moveY when
		// both are non-zero.
		if(moveQueued && selectedPart == cursorTwo)
		{
			moveQueued = false;
			animationReady = true;
		}

		// Swapping hides the old cursor (scope 4), copies its pose into the other cursor and shows
		// that one (scope 2), so the two cursors never both render.
		if(autoSwap)
		{
			autoSwap = false;
			selectedPart.setScope(4);

			if(selectedPart == cursorOne)
			{
				selectedPart = cursorTwo;
				selectedPart.copyFrom(cursorOne);
			}
			else
			{
				selectedPart = cursorOne;
				selectedPart.copyFrom(cursorTwo);
			}

			selectedPart.setScope(2);
		}
	}

	/**
	 * Same steps as applyQueuedMove, driven by the key flags from the player.
	 */
	private void applyKeyMove()
	{
		if(keyUp)
		{
			moveY = moveStep;
			keyUp = false;
			moveQueued = true;
		}

		if(keyDown)
		{
			moveY = -moveStep;
			keyDown = false;
			moveQueued = true;
		}

		if(keyLeft)
		{
			moveX = -moveStep;
			keyLeft = false;
			moveQueued = true;
		}

		if(keyRight)
		{
			moveX = moveStep;
			keyRight = false;
			moveQueued = true;
		}

		if(moveQueued && selectedPart == cursorTwo)
		{
			moveQueued = false;
			animationReady = true;
		}

		if(keySwap)
		{
			keySwap = false;
			selectedPart.setScope(4);

			if(selectedPart == cursorOne)
			{
				selectedPart = cursorTwo;
				selectedPart.copyFrom(cursorOne);
			}
			else
			{
				selectedPart = cursorOne;
				selectedPart.copyFrom(cursorTwo);
			}

			selectedPart.setScope(2);
		}
	}

	/**
	 * Moves the active cursor by (moveX, moveY) in its own frame and rebuilds
	 * the cursor, guide, camera and light poses around it. With instant true the camera jumps there
	 * at once. Otherwise it is animated over 300 ms by a ticker chosen by mode; a mode outside
	 * 0..3 schedules nothing.
	 */
	private void updateLayout(boolean instant, int mode)
	{
		float[] point;
		point = new float[]
		{
			moveX, moveY, 0.0f, 1.0f
		};
		// Moves the cursor one step in its own frame; transformPoint rounds the result to tenths,
		// so float drift cannot build up over many moves.
		transformPoint(point, selectedPart.mesh);
		selectedPart.setTranslation(point);
		int hit;

		// When no face lies under the moved cursor, it is turned 90° about (-moveY,
		// moveX, 0) onto the adjacent side and keeps the previous selectedFace.
		if((hit = findSelectedFace()) != -1)
		{
			selectedFace = hit;
		}
		else
		{
			selectedPart.postRotate(90.0f, -moveY, moveX, 0.0f);
		}

		// Snaps the cursor onto the centre of the chosen face, then pushes it 1.1 out along its
		// own z so it floats above the face.
		selectedPart.setTranslation(cubeFaces.nodes[selectedFace].translation);
		point = new float[]
		{
			0f, 0f, 1.1f, 1f
		};
		transformPoint(point, selectedPart.mesh);
		selectedPart.setTranslation(point);
		// Guides are placed 10 units along the cursor's local y and z, then the cursor's +Z is
		// aimed at guideB and its Y at guideA; this rebuilds an exact orthogonal frame after the
		// rotation and rounding.
		point = new float[]
		{
			0f, 10f, 0f, 1f
		};
		transformPoint(point, selectedPart.mesh);
		guideA.setTranslation(point);
		point = new float[]
		{
			0f, 0f, 10f, 1f
		};
		transformPoint(point, selectedPart.mesh);
		guideB.setTranslation(point);
		selectedPart.mesh.setAlignment(guideB.mesh, Node.ORIGIN, guideA.mesh, Node.ORIGIN);
		selectedPart.mesh.align(null);
		point = selectedPart.getTranslation();
		guideA.setTranslation(point);
		// guideA then sits at the cursor with +Z aimed at the pivot, so its -Z axis points from
		// the cube out through the cursor; the camera is placed cameraDistance along that axis.
		guideA.mesh.setAlignment(pivotPart.mesh, Node.ORIGIN, selectedPart.mesh, Node.Y_AXIS);
		guideA.mesh.align(null);

		if(!instant)
		{
			point = new float[]
			{
				0f, 0f, -cameraDistance, 1f
			};
			transformPoint(point, guideA.mesh);
			// The camera's current position becomes the first keyframe and the computed point the
			// last; CONSTANT repeat holds the end value once 300 ms have passed.
			camera.getTranslation(tmpVec);
			cameraPath.setCurrent(tmpVec);
			cameraPath.setTarget(point);
			// Sequence time 0 is pinned to world time 0, so animate(animElapsed) plays the 300 ms
			// tracks from their start.
			animController.setPosition(0.0f, 0);
			KeyframeSequence translationKeys = new KeyframeSequence(2, 3, KeyframeSequence.LINEAR);
			float[] startPosition = new float[]
			{
				cameraPath.current[0], cameraPath.current[1], cameraPath.current[2]
			};
			float[] targetPosition = new float[]
			{
				cameraPath.target[0], cameraPath.target[1], cameraPath.target[2]
			};
			translationKeys.setDuration(300);
			translationKeys.setRepeatMode(KeyframeSequence.CONSTANT);
			translationKeys.setKeyframe(0, 0, startPosition);
			translationKeys.setKeyframe(1, 300, targetPosition);
			translationTrack = new AnimationTrack(translationKeys, AnimationTrack.TRANSLATION);
			camera.addAnimationTrack(translationTrack);
			translationTrack.setController(animController);

			// axis-angle orientation converted to a quaternion
			camera.getOrientation(tmpVec);
			// M3G gives orientation as an angle in degrees plus an axis; angle / 360 × π is half
			// the angle in radians, e.g. 90° gives π/4, as the quaternion formula needs.
			float halfAngle = (float)(tmpVec[0] / 360.0f * Math.PI);
			float sin = (float)Math.sin(halfAngle);
			rotStart.setCurrent(tmpVec[1] * sin, sin * tmpVec[2], sin * tmpVec[3], (float)Math.cos(halfAngle));
			// The camera and light are set to their final pose here only so the target orientation
			// can be read back; the tracks set their pose again on every animate call until the
			// final snap.
			camera.setTranslation(point[0], point[1], point[2]);
			light.setTranslation(point[0], point[1], point[2]);
			camera.setAlignment(pivotPart.mesh, Node.ORIGIN, selectedPart.mesh, Node.Y_AXIS);
			light.setAlignment(pivotPart.mesh, Node.ORIGIN, selectedPart.mesh, Node.Y_AXIS);
			// The alignment points the camera's +Z at the pivot, but M3G cameras look along -Z, so
			// x and z are negated to face the cube; two sign flips keep the frame right-handed.
			camera.setScale(-1f, 1f, -1f);
			light.setScale(-1f, 1f, -1f);
			camera.align(null);
			light.align(null);
			camera.getOrientation(tmpVec);
			rotEnd.setTarget(tmpVec);
			halfAngle = (float)(tmpVec[0] / 360.0f * Math.PI);
			sin = (float)Math.sin(halfAngle);
			rotStart.setTarget(tmpVec[1] * sin, sin * tmpVec[2], sin * tmpVec[3], (float)Math.cos(halfAngle));
			// q and -q give the same rotation; a negative dot product means linear interpolation
			// toward the target would take the long way round.
			float dot = 0.0f;
			int index = 0;

			while(index < 4)
			{
				dot += rotStart.current[index] * rotStart.target[index];
				index++;
			}

			// flip the target quaternion so the interpolation takes the short path
			if(dot < 0.0f)
			{
				index = 0;

				while(index < 4)
				{
					rotStart.target[index] = -rotStart.target[index];
					index++;
				}
			}

			KeyframeSequence rotationKeys = new KeyframeSequence(2, 4, KeyframeSequence.LINEAR);
			float[] startQuat = new float[]
			{
				rotStart.current[0], rotStart.current[1], rotStart.current[2], rotStart.current[3]
			};
			float[] targetQuat = new float[]
			{
				rotStart.target[0], rotStart.target[1], rotStart.target[2], rotStart.target[3]
			};
			rotationKeys.setDuration(300);
			rotationKeys.setRepeatMode(KeyframeSequence.CONSTANT);
			rotationKeys.setKeyframe(0, 0, startQuat);
			rotationKeys.setKeyframe(1, 300, targetQuat);
			rotationTrack = new AnimationTrack(rotationKeys, AnimationTrack.ORIENTATION);
			camera.addAnimationTrack(rotationTrack);
			rotationTrack.setController(animController);
			animStartTime = System.currentTimeMillis();

			// Mode picks which loop ticks the camera animation and gets control back: 0 the title
			// screen, 1 the demonstration, 2 scrambling, 3 timed play. Each ticker runs every 30
			// ms.
			if(mode == 0)
			{
				if(currentTask != null)
				{
					currentTask.cancel();
				}

				animElapsed = 0;
				TimerTask timertask = new TimerTask()
				{
					public final void run()
					{
						stepCameraAnim();
					}
				};
				currentTask = timertask;
				System.gc();
				timer.schedule(timertask, 0L, 30L);
			}
			// otherwise, if mode == 1
			else if(mode == 1)
			{
				if(currentTask != null)
				{
					currentTask.cancel();
				}

				animElapsed = 0;
				TimerTask timertask1 = new TimerTask()
				{
					public final void run()
					{
						animateCamera(1);
					}
				};
				currentTask = timertask1;
				System.gc();
				timer.schedule(timertask1, 0L, 30L);
			}
			// otherwise, if mode == 2
			else if(mode == 2)
			{
				if(currentTask != null)
				{
					currentTask.cancel();
				}

				animElapsed = 0;
				TimerTask timertask2 = new TimerTask()
				{
					public final void run()
					{
						animateCamera(2);
					}
				};
				currentTask = timertask2;
				System.gc();
				timer.schedule(timertask2, 0L, 30L);
			}
			// otherwise, if mode == 3
			else if(mode == 3)
			{
				if(currentTask != null)
				{
					currentTask.cancel();
				}

				animElapsed = 0;
				TimerTask timertask3 = new TimerTask()
				{
					public final void run()
					{
						animateCamera(3);
					}
				};
				currentTask = timertask3;
				System.gc();
				timer.schedule(timertask3, 0L, 30L);
			}

			return;
		}

		// Instant path: the same final camera and light pose as the animated branch, applied at
		// once with no tracks.
		point = new float[]
		{
			0f, 0f, -cameraDistance, 1f
		};
		transformPoint(point, guideA.mesh);
		camera.setTranslation(point[0], point[1], point[2]);
		light.setTranslation(point[0], point[1], point[2]);
		camera.setAlignment(pivotPart.mesh, Node.ORIGIN, selectedPart.mesh, Node.Y_AXIS);
		light.setAlignment(pivotPart.mesh, Node.ORIGIN, selectedPart.mesh, Node.Y_AXIS);
		camera.setScale(-1f, 1f, -1f);
		light.setScale(-1f, 1f, -1f);
		camera.align(null);
		light.align(null);
	}

	/**
	 * Writes from record 2 onward in the order loadGame reads back: face state, both cursors, both
	 * guides, the pivot, then which cursor is active, its scope, and minutes, seconds and
	 * milliseconds. A header above 1 means the records exist and are overwritten in place;
	 * otherwise they are added. A failed write closes the store and is passed on to performSave.
	 */
	private void saveGame() throws Exception
	{
		boolean firstSave = true;
		boolean flag;

		flag = saveStore.open();

		if(!flag)
		{
			return;
		}

		try
		{
			// Record 1 is the header: 1 for an empty store, otherwise the index of the last saved
			// record.
			int j = saveStore.readIntRecord(1);
			int k = 0;
			drawSaveGame();

			if(j > 1)
			{
				firstSave = false;
			}

			// Each saveState call writes from the given record index and returns the next free
			// index, so the sections follow one another.
			k = cubeFaces.saveState(saveStore, 2, firstSave);
			drawSaveGame();
			k = cursorOne.saveState(saveStore, k, firstSave);
			drawSaveGame();
			k = cursorTwo.saveState(saveStore, k, firstSave);
			drawSaveGame();
			k = guideA.saveState(saveStore, k, firstSave);
			drawSaveGame();
			k = guideB.saveState(saveStore, k, firstSave);
			drawSaveGame();
			k = pivotPart.saveState(saveStore, k, firstSave);
			drawSaveGame();
			int l = 0;

			if(selectedPart == cursorOne)
			{
				l = 0;
			}
			else
			{
				l = 1;
			}

			// 0 marks cursorOne as active, 1 marks cursorTwo.
			saveStore.writeIntRecord(l, k, firstSave);
			k++;
			drawSaveGame();
			saveStore.writeIntRecord(selectedPart.mesh.getScope(), k, firstSave);
			k++;
			saveStore.writeIntRecord(timeMin, k++, firstSave);
			saveStore.writeIntRecord(timeSec, k++, firstSave);
			saveStore.writeIntRecord(timeMs, k++, firstSave);
			drawSaveGame();

			if(firstSave)
			{
				// On the first save, k is one past the last record, so --k is the index of the
				// timeMs record; storing it in the header makes later saves overwrite in place.
				saveStore.writeIntRecord(--k, 1, false);
			}

			drawSaveGame();
		}
		catch(Exception exception)
		{
			saveStore.close();
			throw exception;
		}

		saveStore.close();
	}

	/**
	 * Reads records in the order saveGame wrote them. A header of 1 or less means nothing was
	 * saved, and the method returns without touching the layout.
	 */
	private void loadGame()
	{
		boolean flag2 = saveStore.open();

		if(flag2)
		{
			try
			{
				int i = 0;
				int j = saveStore.readIntRecord(1);

				if(j <= 1)
				{
					saveStore.close();
					return;
				}

				int k = 0;
				k = cubeFaces.loadState(saveStore, 2);
				drawLoadGame();
				k = cursorOne.loadState(saveStore, k);
				drawLoadGame();
				k = cursorTwo.loadState(saveStore, k);
				drawLoadGame();
				k = guideA.loadState(saveStore, k);
				drawLoadGame();
				k = guideB.loadState(saveStore, k);
				drawLoadGame();
				k = pivotPart.loadState(saveStore, k);
				drawLoadGame();
				int l = 0;
				l = saveStore.readIntRecord(k);
				k++;
				drawLoadGame();

				if(l == 0)
				{
					selectedPart = cursorOne;
				}
				else
				{
					selectedPart = cursorTwo;
				}

				// The saved scope of the active cursor; after both cursors are hidden, only the
				// active one gets it back.
				i = saveStore.readIntRecord(k++);
				timeMin = saveStore.readIntRecord(k++);
				timeSec = saveStore.readIntRecord(k++);
				timeMs = saveStore.readIntRecord(k);
				drawLoadGame();
				cursorOne.setScope(4);
				cursorTwo.setScope(4);
				selectedPart.mesh.setScope(i);
			}
			catch(Exception exception)
			{
			}

			saveStore.close();
		}

		// Re-picks the face and snaps the camera at once, so the loaded cursor pose also sets the
		// view.
		selectedFace = findSelectedFace();
		updateLayout(true, 0);
	}

	private void showMainMenu()
	{
		String[] as =
		{
			"Play", "Demonstration", "About", "Exit"
		};

		try
		{
			menu.layout(as, 0xA0FFFFFF);
		}
		catch(Exception exception)
		{
		}

		// pollMenu counts menuDelay down by one per tick and stops at 30.
		menuDelay = 100;
		helpStep = 0;
		menuMode = 0;
		autoDown = autoRight = autoLeft = autoUp = autoSwap = false;
		keyDown = keyRight = keyLeft = keyUp = keySwap = false;
		scheduleMainMenu();
	}

	private void scheduleMainMenu()
	{
		if(currentTask != null)
		{
			currentTask.cancel();
		}

		TimerTask timertask = new TimerTask()
		{
			public final void run()
			{
				updateGame();
			}
		};
		currentTask = timertask;
		System.gc();
		timer.schedule(timertask, 0L, 50L);
	}

	/**
	 * Title-screen input. Returns 0, 1 or 2 when Play, Demonstration or About was chosen, each of
	 * which has already scheduled its own task, and 3 when Exit has destroyed the MIDlet; otherwise
	 * returns -1. Result 4 goes back to the title and asks updateGame to reload the scene. While
	 * menuMode is 0 the menu is not polled, and a swap press switches to it.
	 */
	private int pollMenu()
	{
		int i = -1;
		// frameTime is refreshed on every title tick because stepCameraAnim and stepFaceAnim
		// measure elapsed time from it.
		canvas.frameTime = System.currentTimeMillis();

		if(menuDelay > 30)
		{
			menuDelay--;
		}

		if(menuMode == 0)
		{
			// helpStep cycles 0..19 while the title waits for the swap key.
			helpStep++;

			if(helpStep >= 20)
			{
				helpStep = 0;
			}

			if(keySwap)
			{
				keySwap = false;
				menuMode = 1;
			}
		}
		else
		{
			int sel;
			if((sel = menu.handleInput()) == 4)
			{
				menuMode = 0;
				pendingResume = true;
			}

			if(sel == 3)
			{
				exit();
				i = 3;
			}

			if(sel == 2)
			{
				showAbout();
				i = 2;
			}

			if(sel == 1)
			{
				startDemo(true);
				i = 1;
			}

			if(sel == 0)
			{
				showPreGameMenu();
				i = 0;
			}
		}

		return i;
	}

	private void updateGame()
	{
		int sel;

		// A menu choice has already replaced this task or exited, so the tick stops here.
		if((sel = pollMenu()) >= 0 && sel <= 3)
		{
			return;
		}

		// While a reload is pending the attract moves stop, so the old scene is not animated just
		// before it is replaced.
		if(!pendingResume)
		{
			randomMove();
			applyQueuedMove();
		}

		demoCounter = 0;

		if(animationReady)
		{
			if(moveX != 0 && moveY != 0)
			{
				moveY = 0;
			}

			// A face turn on the title screen runs on stepFaceAnim, which keeps polling the menu
			// during the turn.
			faceRotation = new FaceRotation(this, moveX, moveY);
			animationReady = false;
			moveY = moveX = 0;

			if(currentTask != null)
			{
				currentTask.cancel();
			}

			animElapsed = 0;
			TimerTask timertask = new TimerTask()
			{
				public final void run()
				{
					stepFaceAnim();
				}
			};
			currentTask = timertask;
			System.gc();
			timer.schedule(timertask, 0L, 30L);
			return;
		}

		// A camera move on the title screen goes through mode 0, whose ticker returns to
		// scheduleMainMenu when it ends.
		if(moveQueued)
		{
			if(moveX != 0 && moveY != 0)
			{
				moveY = 0;
			}

			updateLayout(false, 0);
			moveQueued = false;
		}
		else
		{
			if(pendingResume)
			{
				try
				{
					// Four progress steps match the four increments inside loadScene; mode 1 draws
					// the game view between them.
					initProgress(4);
					demoCounter = 1;
					loadScene(1);
				}
				catch(IOException exception)
				{
				}

				pendingResume = false;
			}

			canvas.drawGame();
		}

		moveY = moveX = 0;
	}

	private void showPreGameMenu()
	{
		// Mode 2 draws the loading indicator while a fresh cube is built for the new game.
		initProgress(4);

		try
		{
			loadScene(2);
		}
		catch(IOException exception)
		{
		}

		String[] as =
		{
			"Scramble cube", "Play", "Load game", "Main screen"
		};

		try
		{
			menu.layout(as, 0xA0FFFFFF);
		}
		catch(Exception exception1)
		{
		}

		keyDown = keyRight = keyLeft = keyUp = keySwap = false;

		if(currentTask != null)
		{
			currentTask.cancel();
		}

		TimerTask timertask = new TimerTask()
		{
			public final void run()
			{
				handlePreGameMenu();
			}
		};
		currentTask = timertask;
		System.gc();
		timer.schedule(timertask, 0L, 50L);
	}

	public void drawLoadGame()
	{
		helpStep++;
		progressBar.increment();
		canvas.drawLoadingFrame();
	}

	private void handlePreGameMenu()
	{
		int sel = menu.handleInput();
		canvas.drawPreGameMenu();

		switch(sel)
		{
			case 0:
				startScramble();
				break;

			case 1:
				startTimedPlay();
				break;

			case 2:
				helpStep = 0;
				// menuMode and helpStep are reset here and advanced by the load progress;
				// loadGame's drawLoadGame calls increment helpStep.
				menuMode = 5 + font.lineHeight * 2;
				initProgress(4 * 9);
				// loadGame runs synchronously on this timer tick, so the menu task does not tick
				// again until it returns and the play loop replaces it.
				loadGame();
				textBox = null;
				schedulePlayLoop();
				break;

			case 3:
				showMainMenu();
				break;

			default:
				break;
		}
	}

	private void animateCamera(int mode)
	{
		// The 30 ms step matches this ticker's period, so in mode 3 the play clock keeps counting
		// during camera moves.
		frameStep = 30;
		tickCounters(mode);
		animElapsed += 30;

		// Catch-up: if the ticks lag, elapsed time jumps to wall time; e.g. after three ticks
		// animElapsed is 90, but 150 ms since the start makes it 150.
		long l = canvas.frameTime - animStartTime;

		if(animElapsed < l)
		{
			animElapsed = (int)l;
		}

		camera.animate(animElapsed);
		camera.setScale(-1f, 1f, -1f);
		// The light copies the camera's animated pose so lighting always comes from the viewer.
		camera.getTranslation(tmpVec);
		light.setTranslation(tmpVec[0], tmpVec[1], tmpVec[2]);
		camera.getOrientation(tmpVec);
		light.setOrientation(tmpVec[0], tmpVec[1], tmpVec[2], tmpVec[3]);
		camera.getScale(tmpVec);
		light.setScale(tmpVec[0], tmpVec[1], tmpVec[2]);

		// At 300 ms the tracks are removed and the camera is set exactly to the stored end pose,
		// then control returns to the loop for this mode.
		if(animElapsed >= 300)
		{
			camera.removeAnimationTrack(translationTrack);
			camera.setTranslation(cameraPath.target[0], cameraPath.target[1], cameraPath.target[2]);
			camera.removeAnimationTrack(rotationTrack);
			camera.setOrientation(rotEnd.target[0], rotEnd.target[1], rotEnd.target[2], rotEnd.target[3]);
			camera.setScale(-1f, 1f, -1f);

			switch(mode)
			{
				case 1:
					startDemo(false);
					break;

				case 2:
					scheduleScrambleLoop();
					break;

				case 3:
					schedulePlayLoop();
					break;

				default:
					break;
			}
		}

		// The frame is still drawn on the tick that hands over control.
		switch(mode)
		{
			case 1:
				canvas.drawDemo();
				return;

			case 2:
				canvas.drawScrambling();
				return;

			case 3:
				canvas.drawClock();
				break;

			default:
				break;
		}
	}

	private void animateFace(int mode)
	{
		frameStep = 30;
		tickCounters(mode);
		animElapsed += 30;

		// Same timing as animateCamera, but measured from the face rotation's own start time.
		long l = canvas.frameTime - faceRotation.startTime;

		if(animElapsed < l)
		{
			animElapsed = (int)l;
		}

		faceRotation.cubeGroup.animate(animElapsed);

		if(animElapsed >= 300)
		{
			faceRotation.finish();
			// The turn moved pieces under the cursor, so the face is picked again before play
			// resumes.
			selectedFace = findSelectedFace();

			switch(mode)
			{
				case 1:
					startDemo(false);
					break;

				case 2:
					scheduleScrambleLoop();
					break;

				case 3:
					schedulePlayLoop();
					break;

				default:
					break;
			}
		}

		switch(mode)
		{
			case 1:
				canvas.drawDemo();
				return;

			case 2:
				canvas.drawScrambling();
				return;

			case 3:
				canvas.drawClock();
				break;

			default:
				break;
		}
	}

	private void tickCounters(int mode)
	{
		canvas.frameTime = System.currentTimeMillis();

		switch(mode)
		{
			case 2:
				// Mode 2 cycles menuMode through 0..19 during scrambling.
				menuMode++;

				if(menuMode >= 20)
				{
					menuMode = 0;
					return;
				}
				break;

			case 3:
				// Example: timeMs 980 + 50 = 1030 becomes 30 with one more second; 60 seconds roll
				// over into a minute.
				timeMs += frameStep;

				if(timeMs >= 1000)
				{
					timeMs -= 1000;
					timeSec++;

					if(timeSec >= 60)
					{
						timeSec = 0;
						timeMin++;
					}
				}
				break;

			default:
				break;
		}
	}

	private void startScramble()
	{
		menuMode = 0;
		scheduleScrambleLoop();
	}

	private void scheduleScrambleLoop()
	{
		if(currentTask != null)
		{
			currentTask.cancel();
		}

		TimerTask timertask = new TimerTask()
		{
			public final void run()
			{
				updateScrambleLoop();
			}
		};
		currentTask = timertask;
		System.gc();
		timer.schedule(timertask, 0L, 50L);
	}

	/**
	 * Returns true when it started a face rotation or a camera move; that animation's ticker then
	 * draws, so the caller skips its own draw.
	 */
	private boolean applyPendingMove(final int mode)
	{
		if(animationReady)
		{
			if(moveX != 0 && moveY != 0)
			{
				moveY = 0;
			}

			faceRotation = new FaceRotation(this, moveX, moveY);
			animationReady = false;
			moveY = moveX = 0;

			if(currentTask != null)
			{
				currentTask.cancel();
			}

			animElapsed = 0;
			TimerTask timertask = new TimerTask()
			{
				public final void run()
				{
					animateFace(mode);
				}
			};
			currentTask = timertask;
			System.gc();
			timer.schedule(timertask, 0L, 30L);
			return true;
		}

		// updateLayout with this mode schedules animateCamera(mode), which returns to the same
		// loop when it ends.
		if(moveQueued)
		{
			if(moveX != 0 && moveY != 0)
			{
				moveY = 0;
			}

			updateLayout(false, mode);
			moveY = moveX = 0;
			moveQueued = false;
			return true;
		}

		return false;
	}

	private void updateScrambleLoop()
	{
		// Each 50 ms scrambling tick makes at most one random move, which starts its own
		// animation.
		tickCounters(2);
		randomMove();
		applyQueuedMove();

		// The swap key ends scrambling and starts play with the clock at zero; the pending flags
		// are cleared so the random move from this tick does not carry over.
		if(keySwap)
		{
			moveQueued = animationReady = false;
			keySwap = false;
			startTimedPlay();
		}
		else if(!applyPendingMove(2))
		{
			canvas.drawScrambling();
		}
	}

	private void startTimedPlay()
	{
		timeMin = timeSec = timeMs = 0;
		schedulePlayLoop();
	}

	private void schedulePlayLoop()
	{
		if(currentTask != null)
		{
			currentTask.cancel();
		}

		TimerTask timertask = new TimerTask()
		{
			public final void run()
			{
				updatePlayLoop();
			}
		};
		currentTask = timertask;
		System.gc();
		timer.schedule(timertask, 0L, 50L);
	}

	private void updatePlayLoop()
	{
		// Matches the 50 ms play-loop period, so the clock advances 50 ms per tick.
		frameStep = 50;
		tickCounters(3);
		applyKeyMove();

		// The in-game menu ticker never calls tickCounters, so the clock stops while the menu is
		// open.
		if(keyMenu)
		{
			keyMenu = false;
			showInGameMenu();
		}
		else if(!applyPendingMove(3))
		{
			canvas.drawClock();
		}
	}

	private void showInGameMenu()
	{
		String[] as =
		{
			"Continue", "End game", "Save game"
		};

		try
		{
			menu.layout(as, 0xA0FFFFFF);
		}
		catch(Exception exception1)
		{
		}

		keyDown = keyRight = keyLeft = keyUp = keySwap = false;

		if(currentTask != null)
		{
			currentTask.cancel();
		}

		TimerTask timertask = new TimerTask()
		{
			public final void run()
			{
				handleInGameMenu();
			}
		};
		currentTask = timertask;
		System.gc();
		timer.schedule(timertask, 0L, 50L);
	}

	private void handleInGameMenu()
	{
		int sel = menu.handleInput();
		canvas.drawInGameMenu();

		switch(sel)
		{
			// Continue resumes the clock where it stopped, because schedulePlayLoop does not reset
			// the counters the way startTimedPlay does.
			case 0:
				schedulePlayLoop();
				break;

			case 1:
				showMainMenu();
				break;

			case 2:
				performSave();
				break;

			default:
				break;
		}
	}

	public void drawSaveGame()
	{
		helpStep++;
		progressBar.increment();
		canvas.drawSaving();
	}

	private void performSave()
	{
		// On any failure in saveGame the store is deleted and remade with the header 1, so the
		// retry adds fresh records rather than overwriting.
		initProgress(4 * 9);
		helpStep = 0;
		status = "";
		menuMode = 5 + font.lineHeight * 2;

		try
		{
			saveGame();
		}
		catch(Throwable ex)
		{
			helpStep = 0;
			// status becomes "." only on the retry path; a failure of the retry is ignored.
			status = ".";

			// recreate the record store and try once more
			try
			{
				saveStore.close();
				saveStore.delete();

				boolean flag = saveStore.create();
				if(flag)
				{
					flag = saveStore.open();
				}

				if(flag)
				{
					saveStore.writeInt(1);
					saveStore.close();
				}

				saveGame();
			}

			catch(Exception exception1)
			{
			}
		}

		// Play resumes whether or not the save succeeded.
		schedulePlayLoop();
	}

	/**
	 * Title-screen camera step. When the menu picked 1 or 2, the move completes at once and the
	 * task that choice scheduled is left running. Play (0) has loaded a fresh cube and scheduled
	 * the pre-game menu, and Exit (3) has ended the MIDlet, so the move is dropped. Otherwise the
	 * title loop is rescheduled once 300 ms have passed.
	 */
	private void stepCameraAnim()
	{
		int sel = pollMenu();

		if(sel == 0 || sel == 3)
		{
			return;
		}

		// Title-screen camera step with the same catch-up timing as animateCamera; the menu is
		// still polled each tick.
		animElapsed += 30;
		long l = canvas.frameTime - animStartTime;

		if(animElapsed < l)
		{
			animElapsed = (int)l;
		}

		camera.animate(animElapsed);
		camera.setScale(-1f, 1f, -1f);
		camera.getTranslation(tmpVec);
		light.setTranslation(tmpVec[0], tmpVec[1], tmpVec[2]);
		camera.getOrientation(tmpVec);
		light.setOrientation(tmpVec[0], tmpVec[1], tmpVec[2], tmpVec[3]);
		camera.getScale(tmpVec);
		light.setScale(tmpVec[0], tmpVec[1], tmpVec[2]);

		if(animElapsed >= 300 || sel == 2 || sel == 1)
		{
			camera.removeAnimationTrack(translationTrack);
			camera.setTranslation(cameraPath.target[0], cameraPath.target[1], cameraPath.target[2]);
			camera.removeAnimationTrack(rotationTrack);
			camera.setOrientation(rotEnd.target[0], rotEnd.target[1], rotEnd.target[2], rotEnd.target[3]);
			camera.setScale(-1f, 1f, -1f);

			// A choice of 1 or 2 has already scheduled its own task, so only the plain title case
			// goes back to scheduleMainMenu.
			if(sel < 1 || sel > 2)
			{
				scheduleMainMenu();
			}
		}

		canvas.drawGame();
	}

	/**
	 * Title-screen face-turn step, shaped like stepCameraAnim: a Demonstration or About choice
	 * finishes the turn at once, and Play or Exit drops it.
	 */
	private void stepFaceAnim()
	{
		int sel = pollMenu();

		if(sel == 0 || sel == 3)
		{
			return;
		}

		animElapsed += 30;
		long l = canvas.frameTime - faceRotation.startTime;

		if(animElapsed < l)
		{
			animElapsed = (int)l;
		}

		faceRotation.cubeGroup.animate(animElapsed);

		if(animElapsed >= 300 || sel == 2 || sel == 1)
		{
			faceRotation.finish();
			selectedFace = findSelectedFace();

			if(sel < 1 || sel > 2)
			{
				scheduleMainMenu();
			}
		}

		canvas.drawGame();
	}

	private int pickFace(float[] origin, float[] direction)
	{
		int i = -1;

		try
		{
			// Scope mask 1 limits the pick to cube nodes whose scope has bit 1; cursors (scope 2)
			// and guides (scope 4) are skipped. Mesh user IDs start at 1, so subtracting 1 gives
			// the index into cubeFaces.nodes; a miss or any exception returns -1.
			if(cubeGroup.pick(1, origin[0], origin[1], origin[2], direction[0], direction[1], direction[2], rayHit))
			{
				Mesh mesh = (Mesh)rayHit.getIntersected();
				i = mesh.getUserID() - 1;
			}
		}
		catch(Exception exception)
		{
			System.out.println(exception.toString());
		}

		return i;
	}

	private int findSelectedFace()
	{
		float[] translation = selectedPart.getTranslation();
		// The translation is zeroed first so the composite transform turns (0, 0, -1) into a
		// direction only; it is restored before the ray is cast.
		selectedPart.setTranslation(rayOrigin);
		float[] direction = new float[]
		{
			0.0F, 0.0F, -1.0F, 1.0F
		};
		selectedPart.getCompositeTransform(tmpTransform);
		tmpTransform.transform(direction);
		selectedPart.setTranslation(translation);
		// The ray starts at the cursor and runs along its local -Z, toward the face it floats
		// above.
		return pickFace(translation, direction);
	}

	public void roundToTenth(float[] values)
	{
		for(int i = 0; i < values.length; i++)
		{
			// Rounds to the nearest tenth while absorbing float error: 2.9999 gives ceil(29.899) =
			// 30, so 3.0; 3.0001 gives ceil(29.901) = 30, also 3.0; 3.05 gives 3.1; -1.0 gives
			// ceil(-10.1) = -10, so -1.0.
			values[i] = (float)Math.ceil(values[i] * 10.0f - 0.1f) / 10.0f;
		}
	}

	private void transformPoint(float[] point, Mesh mesh)
	{
		mesh.getCompositeTransform(tmpTransform);
		tmpTransform.transform(point);
		roundToTenth(point);
	}

	public void resetPosition(Mesh mesh)
	{
		mesh.setTranslation(0f, 0f, 0f);
		mesh.setOrientation(0f, 0f, 0f, 1f);
		Transform transform = new Transform();
		transform.setIdentity();
		mesh.setTransform(transform);
		mesh.setScale(1f, 1f, 1f);
	}

	private void startDemo(boolean restart)
	{
		menuMode = 0;

		// Starting from the menu begins at part 1; returning from an animation keeps the current
		// helpStep.
		if(restart)
		{
			helpStep = 0;
		}

		scheduleDemo();
	}

	private void scheduleDemo()
	{
		if(currentTask != null)
		{
			currentTask.cancel();
		}

		TimerTask timertask = new TimerTask()
		{
			public final void run()
			{
				runDemoStep();
			}
		};
		currentTask = timertask;
		System.gc();
		timer.schedule(timertask, 0L, 50L);
	}

	private void showAbout()
	{
		if(currentTask != null)
		{
			currentTask.cancel();
		}

		String s = "The Magic Cube\nver. " + version + "\n\nA free simulator created by\nSam Example\n\nCheck the following web page for the most up to date version:\nhttp://cubesim.example\n\npress OK/fire";
		textBox = new TextBlock(this, s, downArrow.getHeight() + 1, canvas.getHeight() - downArrow.getHeight() - 1, 10, canvas.getWidth() - 10, downArrow, false);
		// Clears the release flags so key releases made before the box opened are not counted.
		keyDownReleased = keyUpReleased = false;
		TimerTask timertask = new TimerTask()
		{
			public final void run()
			{
				updateAbout(0xffffff);
			}
		};
		currentTask = timertask;
		System.gc();
		timer.schedule(timertask, 0L, 50L);
	}

	private void updateAbout(int color)
	{
		// A result of 0 from the text box closes it and returns to the main menu; any other result
		// keeps it open.
		if(textBox.handleInput() == 0)
		{
			closeAbout();
			return;
		}

		canvas.fillScreen(color);
	}

	private void closeAbout()
	{
		textBox = null;
		showMainMenu();
	}

	private void closeDemo()
	{
		textBox = null;
		showMainMenu();
	}

	private void runDemoStep()
	{
		// Each demo tick cycles menuMode through 0..19.
		menuMode++;

		if(menuMode >= 20)
		{
			menuMode = 0;
		}

		// helpStep walks four parts in this order: show text, wait for the swap key, then play a
		// script timed in 50 ms ticks (step 2: ticks 20 and 40 move up, 60 to 90 left, 95 to 110
		// down, and the part ends at tick 130).
		switch(helpStep)
		{
			case 0:
				textBox = new TextBlock(this, "Part 1\nEXAMINING CUBE\n\nTo look at the cube, from a different point of view, simply move cursor with arrow keys.", downArrow.getHeight() + 1, canvas.getHeight() - 3 * downArrow.getHeight() - 2 * font.lineHeight - 1, 10, canvas.getWidth() - 10, downArrow, true);
				helpStep = 1;
				break;

			case 1:
				if(keySwap)
				{
					keySwap = false;
					helpStep = 2;
					demoCounter = 0;
					textBox = null;
					System.gc();

					// Part 1 must move the camera, so if cursorTwo is active the cursors are
					// swapped back before the script starts.
					if(selectedPart == cursorTwo)
					{
						autoSwap = true;
						applyQueuedMove();
					}

					break;
				}

				textBox.handleInput();
				break;

			case 2:
				demoCounter++;

				// The swap key skips the rest of this part's script.
				if(keySwap)
				{
					keySwap = false;
					helpStep = 3;
				}

				switch(demoCounter)
				{
					case 20:
						autoUp = true;
						break;

					case 40:
						autoUp = true;
						break;

					case 60:
						autoLeft = true;
						break;

					case 70:
						autoLeft = true;
						break;

					case 80:
						autoLeft = true;
						break;

					case 90:
						autoLeft = true;
						break;

					case 95:
						autoDown = true;
						break;

					case 100:
						autoDown = true;
						break;

					case 105:
						autoDown = true;
						break;

					case 110:
						autoDown = true;
						break;

					case 130:
						helpStep = 3;
						break;

					default:
						break;
				}

				applyQueuedMove();
				break;

			case 3:
				textBox = new TextBlock(this, "Part 2\nROTATING CUBE\n\nTo rotate a face, switch the cursor to the \"rotating\" mode...", downArrow.getHeight() + 1, canvas.getHeight() - 3 * downArrow.getHeight() - 2 * font.lineHeight - 1, 10, canvas.getWidth() - 10, downArrow, true);
				helpStep = 4;
				break;

			case 4:
				if(keySwap)
				{
					keySwap = false;
					helpStep = 5;
					demoCounter = 0;
					textBox = null;
					System.gc();

					if(selectedPart == cursorTwo)
					{
						autoSwap = true;
						applyQueuedMove();
					}

					break;
				}

				textBox.handleInput();
				break;

			case 5:
				demoCounter++;

				if(keySwap)
				{
					// Here the swap key first jumps the script to tick 20, where the cursor switch
					// happens, and only a later press skips to part 3.
					if(demoCounter < 20)
					{
						demoCounter = 20;
					}
					else
					{
						keySwap = false;
						helpStep = 6;
					}
				}

				switch(demoCounter)
				{
					case 20:
						autoSwap = true;
						break;

					case 40:
						helpStep = 6;
						break;

					default:
						break;
				}

				applyQueuedMove();
				break;

			case 6:
				textBox = new TextBlock(this, "Part 3\nROTATING CUBE\n\n... then, rotate the face with arrow keys.", downArrow.getHeight() + 1, canvas.getHeight() - 3 * downArrow.getHeight() - 2 * font.lineHeight - 1, 10, canvas.getWidth() - 10, downArrow, true);
				helpStep = 7;
				break;

			case 7:
				if(keySwap)
				{
					keySwap = false;
					helpStep = 8;
					demoCounter = 0;
					textBox = null;
					System.gc();
					break;
				}

				textBox.handleInput();
				break;

			// cursorTwo is still active from part 2, so this script has the same timing as part 1
			// but turns faces instead of moving the camera.
			case 8:
				demoCounter++;

				if(keySwap)
				{
					keySwap = false;
					helpStep = 9;
				}

				switch(demoCounter)
				{
					case 20:
						autoUp = true;
						break;

					case 40:
						autoUp = true;
						break;

					case 60:
						autoLeft = true;
						break;

					case 70:
						autoLeft = true;
						break;

					case 80:
						autoLeft = true;
						break;

					case 90:
						autoLeft = true;
						break;

					case 95:
						autoDown = true;
						break;

					case 100:
						autoDown = true;
						break;

					case 105:
						autoDown = true;
						break;

					case 110:
						autoDown = true;
						break;

					case 130:
						helpStep = 9;
						break;

					default:
						break;
				}

				applyQueuedMove();
				break;

			case 9:
				String s = "Part 4.\nUse the ";
				String s1;

				// The in-game menu key name comes from the canvas; when it is empty a fixed label
				// is used.
				if(gameKeyName.length() > 0)
				{
					s1 = s + gameKeyName + " key ";
				}
				else
				{
					s1 = s + "\"GAME A\" button ";
				}

				String s2 = s1 + "to access the in game menu.\n\nEnd of demonstration.";
				textBox = new TextBlock(this, s2, downArrow.getHeight() + 1, canvas.getHeight() - 3 * downArrow.getHeight() - 2 * font.lineHeight - 1, 10, canvas.getWidth() - 10, downArrow, true);
				helpStep = 10;
				break;

			case 10:
				// The swap key ends the demonstration and returns to the main menu.
				if(keySwap)
				{
					keySwap = false;
					textBox = null;
					System.gc();
					closeDemo();
					break;
				}

				textBox.handleInput();
				break;

			default:
				break;
		}

		// Mode 1 makes the animations return to this demo via startDemo(false).
		if(animationReady)
		{
			if(moveX != 0 && moveY != 0)
			{
				moveY = 0;
			}

			faceRotation = new FaceRotation(this, moveX, moveY);
			animationReady = false;
			moveY = moveX = 0;

			if(currentTask != null)
			{
				currentTask.cancel();
			}

			animElapsed = 0;
			TimerTask timertask = new TimerTask()
			{
				public final void run()
				{
					animateFace(1);
				}
			};
			currentTask = timertask;
			System.gc();
			timer.schedule(timertask, 0L, 30L);
			return;
		}

		if(moveQueued)
		{
			if(moveX != 0 && moveY != 0)
			{
				moveY = 0;
			}

			updateLayout(false, 1);
			moveQueued = false;
		}
		else
		{
			canvas.drawDemo();
		}

		moveY = moveX = 0;
	}
}
