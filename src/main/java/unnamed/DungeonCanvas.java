/*
 * Runs a first-person dungeon game on an M3G canvas. Dungeon.dat and Rooms.dat describe each room
 * as sparse per-tile byte lists: buildScene turns them into a World of duplicated or borrowed
 * meshes, and canOccupy reads them for walls, floors, pick-ups and doors. The game thread in run()
 * calls drawScene(null) to advance the state, then repaint leads through paint and renderFrame
 * into drawScene(graphics), and frameReady hands control back. Each update pass runs player
 * movement, scripted events, monsters and the clip table, in that order. Room changes go through
 * roomChangePending and the listener, and saveState and restoreState share one field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class DungeonCanvas
        extends BaseCanvas
        implements Runnable {

    /**
     * Rotation terms for strafing in updatePlayerMove. The cosines come out as tiny doubles (about
     * 6e-17) rather than zero, and the int casts there drop them, so a strafe is an exact quarter
     * turn of the facing vector. For example, facing (5, 0) strafes to (0, 5) on the left and to
     * (0, -5) on the right.
     */
    public static final double COS_90     = Math.cos(Math.PI * 0.5D);
    public static final double SIN_90     = Math.sin(Math.PI * 0.5D);
    public static final double COS_NEG_90 = Math.cos(-Math.PI * 0.5D);
    public static final double SIN_NEG_90 = Math.sin(-Math.PI * 0.5D);

    /**
     * Screen size and centre, read in loadAssets. They size the viewport, the scroll text area,
     * the crosshair position and the HUD buffers.
     */
    private int     screenWidth;
    private int     centerX;
    private int     screenHeight;
    private int     centerY;
    private Thread  gameThread;
    private boolean running;
    /**
     * Milliseconds the last loop of run() took, counting the update and the wait for the paint.
     * drawScene turns it into deltaScale, and every timer in this class adds it. run() substitutes
     * 10 once after a scene is built, so the time spent loading is not fed into movement.
     */
    private float   frameTime;
    private float   renderTime;
    /**
     * Set by run() after an update pass and cleared by renderFrame once that frame is drawn. run()
     * sleeps in 33 ms steps while it is set, so updates never get more than one frame ahead of
     * painting.
     */
    private boolean frameReady;
    /**
     * Width of the room grid. Room number n sits at column n % roomsPerRow and row n / roomsPerRow
     * (see roomCoords), and door targets are turned back into room numbers as row * roomsPerRow +
     * column.
     */
    public int      roomsPerRow;
    public int      roomCount;
    public int      currentLevel;
    /**
     * Parallel tables from Dungeon.dat: the byte length of each room record in Rooms.dat and the
     * room number that record belongs to. loadLevel sums the lengths of the records before a
     * room's position to find where that room starts in roomBytes.
     */
    private int[]   roomLengths;
    private int[]   roomIds;

    /**
     * Per-cell byte lists, indexed by floor * roomGridWidth * roomGridHeight + row * roomGridWidth
     * + column. tileCommands drives collision, floors, lava, healing, pick-ups and doors in
     * canOccupy, and tileObjects names what buildScene places. loadLevel fills only the cells
     * listed in the room record, so every other cell is null.
     */
    private byte[][] tileCommands;
    private byte[][] tileObjects;
    /**
     * Room dimensions read by loadLevel. roomGridWidth and roomGridHeight count tiles, and
     * tileSizeX is used as the number of floors when the cell tables are sized. tileCountX and
     * tileCountY are the world-unit size of one tile: tileX and tileY divide by them, and
     * canOccupy multiplies by them.
     */
    public int       roomGridWidth;
    public int       roomGridHeight;
    public int       tileSizeX;
    public int       tileCountX;
    public int       tileCountY;

    /**
     * Scroll trigger positions, each given as room column and row, tile column and row, and floor.
     * pickUpItem looks up a scroll's cell here, and the matching index plus 7 picks the scroll
     * text from strings, capped at 15.
     */
    public byte[]                            triggerRoomX;
    public byte[]                            triggerRoomY;
    public byte[]                            triggerTileX;
    public byte[]                            triggerTileY;
    public byte[]                            triggerFloor;
    /**
     * Rows are indexed by monsterType. Columns 0 and 1 give the width and height of the body box
     * used for player collision. Column 3 is the damage one hit deals, halved when armoured.
     * Column 4 is the attack reach and is also added to the height of the contact box. Column 5 is
     * added to the contact box's width.
     */
    public static final int[][]              MONSTER_STATS    = {{60, 60, 150, 5, 40, 20}, {60, 60, 150, 80, 60, 20}, {60, 60, 150, 80, 60, 20}, {60, 60, 150, 100, 60, 20}};

    /**
     * Per-monster tables, all indexed by the same slot. loadLevel allocates all of them from the
     * room's monster count, or sets all of them to null when the room has none, so callers check
     * monsterState != null before touching any. Positions are in world units and angles in
     * radians.
     */
    public float[]                           monsterX;
    public float[]                           monsterY;
    public int[][]                           monsterPathX;
    public int[][]                           monsterPathY;
    /**
     * monsterPathIndex is the waypoint last reached, and monsterPathStep is +1 or -1 for the
     * walking direction. A patrolling monster reverses the step at either end of its path.
     */
    public byte[]                            monsterPathIndex;
    public byte[]                            monsterType;
    public int[]                             monsterPathLength;
    public boolean[]                         monsterPatrol;
    public boolean[]                         monsterMoving;
    public int[]                             monsterPathStep;
    public float[]                           monsterAngle;
    public float[]                           monsterTargetAngle;
    public int[]                             monsterSpeed;
    /**
     * Per-leg velocity in whole units per 66 ms frame, set by state 2 of updateMonsters as the
     * leg's range divided by its step count.
     */
    public int[]                             monsterVelX;
    public int[]                             monsterVelY;
    /**
     * Turning and walking bookkeeping. monsterTurnSteps is the number of 10-degree steps a turn
     * needs, and monsterTurnElapsed counts them in deltaScale units. monsterSteps and
     * monsterMoveElapsed do the same for the legs of a walk, so both finish after a count of 66 ms
     * frames scaled to real time.
     */
    private boolean[]                        monsterTurnLeft;
    private boolean[]                        monsterChasing;
    private float[]                          monsterTurnElapsed;
    private float[]                          monsterMoveElapsed;
    private int[]                            monsterTurnSteps;
    private int[]                            monsterSteps;
    /**
     * Floor each monster stands on. Player collision only considers monsters whose floor is within
     * a few floors of currentTile, and a player exactly three floors above a monster stands on it.
     */
    private int[]                            monsterLayer;
    private int[]                            monsterHealth;
    private int[]                            monsterChaseTime;

    /**
     * Used only for monsters without a path. State 2 of updateMonsters scales these by the tile
     * size and passes them to clearOfPlayer as the maximum x, minimum x, maximum y and minimum y
     * of an area. The monster heads for the player only while the player overlaps that area.
     */
    private byte[]                           monsterTileX;
    private byte[]                           monsterTileY;
    private byte[]                           monsterTileW;
    private byte[]                           monsterTileH;
    private boolean[]                        monsterHasPath;
    /**
     * monsterDying is set when health drops below zero and the death clip starts. monsterDead
     * follows when that clip ends, and from then on the monster is skipped by drawing, collision,
     * picking and the AI.
     */
    private boolean[]                        monsterDead;
    private boolean[]                        monsterDying;

    /**
     * AI state per monster, dispatched in updateMonsters: 0 attacking, 1 walking a leg, 2 planning
     * the next leg, 5 turning and 6 working out a turn. A value with no case, such as the 4 set at
     * the end of a one-way path, leaves the monster standing where it is.
     */
    public byte[]                            monsterState;
    /**
     * Links a monster slot in a room to a flag that damageMonster sets when that monster dies.
     * buildScene checks the flag so a killed monster is not placed again when its room is
     * reloaded, and saveState stores it.
     */
    public byte[]                            chestRoom;
    public byte[]                            chestMonster;
    public boolean[]                         chestOpened;
    /**
     * Door records from Dungeon.dat: room column and row, tile column and row, the floor to arrive
     * on, a kind that sets where the player lands and faces, and the key lock (0 gold, 1 silver, 2
     * bronze, any other value none). Doors come in pairs, 2k and 2k+1, and each one leads to the
     * other.
     */
    public byte[]                            doorRoomX;
    public byte[]                            doorRoomY;
    public byte[]                            doorTileX;
    public byte[]                            doorTileY;
    public byte[]                            doorHeight;
    public byte[]                            doorKind;
    public byte[]                            doorLock;
    /**
     * Code of the last blocking wall that canOccupy examined. Its door logic uses the value to
     * pick the opening clip and to refuse kind 26 doors to an armoured player.
     */
    public byte                              tileKind;
    /**
     * Tile column and row of each door mesh, in the order placeMesh created them. Entry n has user
     * id 600 + n, which findDoorMesh returns for a door tile.
     */
    public byte[]                            doorMeshX;
    public byte[]                            doorMeshY;
    /**
     * Pick-up records: the room each one lies in, the cell index where it sits (itemId), and a
     * taken flag that persists across rooms and is saved. spawnedItems and spawnedMeshIds pair
     * each pick-up mesh placed in the current scene with its user id, so pickUpItem can remove the
     * mesh.
     */
    public byte[]                            itemRoom;
    public int[]                             itemId;
    public boolean[]                         itemTaken;
    public int[]                             spawnedItems;
    public int[]                             spawnedMeshIds;
    /**
     * Bolts left for the crossbow. The top HUD shows the count, a shot leaving the crossbow
     * decrements it, and raising or re-loading checks it first.
     */
    private byte                             boltCount;

    /**
     * Facing in radians about the vertical axis, with 0 facing +x, since movement uses its cos and
     * sin directly. drawScene converts it to degrees for the camera and the attached meshes.
     */
    private float                            playerAngle           = 0.0F;
    /**
     * Centre of the player's square in world units. movePlayer builds the square's four corners at
     * plus and minus 37 from it.
     */
    private int                              playerX;
    private int                              playerY;

    /**
     * Vertical position in units where one floor is 20, and currentTile is its floor number. Eye
     * height in world units is 150 + viewDepth * playerHeight / 20, so height 40 (floor 2) puts
     * the eye at 250 with viewDepth 50.
     */
    private float                            playerHeight;
    private int                              currentTile;
    private float                            playerPitch           = 0.0F;
    /**
     * Units moved per update, recomputed each pass as 10 * deltaScale and capped at 75.
     */
    private int                              moveSpeed             = 5;
    /**
     * Set while a sword swing, second attack, or crossbow raise, lower or shot plays.
     * updateAnimations clears it when the matching clip ends, and new attacks and the idle pose
     * wait until it is cleared.
     */
    private boolean                          attackBusy            = false;
    private boolean                          crossbowRaised;
    private boolean                          armoured;
    private boolean                          goldKey;
    private boolean                          silverKey;
    private boolean                          bronzeKey;
    private int                              health;
    private int                              score;
    private boolean                          jumping;
    private float                            verticalSpeed;
    /**
     * 0 while the melee weapons are in use, 1 while the crossbow is raised. Aiming slows turning
     * and pitch to 0.3 of normal, and buildScene restores the aiming pose when a room loads with
     * it set.
     */
    public byte                              crossbowMode;
    private boolean                          jumpPressed;
    private boolean                          moveBackHeld;
    private boolean                          moveForwardHeld;
    private boolean                          strafeRightHeld;
    private boolean                          strafeLeftHeld;
    private boolean                          turnLeftHeld;
    private boolean                          turnRightHeld;
    private boolean                          attackSword;
    private boolean                          secondAttack;
    private boolean                          crossbowHeld;
    private boolean                          lookUpHeld;
    private boolean                          lookDownHeld;
    private boolean                          inCutscene;
    /**
     * Set when a door starts opening, so canOccupy does not start a second one. The door script
     * clears it once the room change is queued, and resetState clears it too.
     */
    private boolean                          doorOpened;
    /**
     * When set, the next drawn frame is cleared to a solid colour instead of rendering the world.
     * The next update pass only clears the flag and advances nothing else, so the flash lasts one
     * frame.
     */
    public boolean                           hurtFlash             = false;
    public boolean                           pickupFlash           = false;
    public int                               flashColor;
    public Mesh                              crossbowMesh;
    public Mesh                              boltMesh;
    public Mesh                              shotBoltMesh;
    public Group                             swordGroup;
    /**
     * Scene built by buildScene for the current room; released by releaseScene and dropped by
     * saveState.
     */
    private World                            sceneRoot;
    private boolean                          sceneReady            = false;
    /**
     * Scene spacing. placeMesh and placeWallMesh step one tile by viewHalfWidth in x and
     * viewHalfHeight in y, and one floor by viewDepth in z, so with the defaults a tile is 100 by
     * 100 and a floor is 50 high.
     */
    private int                              viewHalfWidth         = 100;
    private int                              viewHalfHeight        = 100;
    private int                              viewDepth             = 50;
    public SkinnedMesh                       handMesh;
    public Mesh                              helmetMesh;
    public Camera                            playerCamera;
    public Camera                            introCamera;
    public Camera                            cameraAnimCamera;
    public Light                             sceneLight;
    /**
     * Table of running clips, each a 7-int row laid out as described at setAnimation.
     * updateAnimations advances every row once per update pass and, when a row reaches its end,
     * acts on the row's id and start time.
     */
    private int[][]                          animations;
    public byte                              cutsceneStep;
    /**
     * Row in animations that holds each monster's clip, recorded when buildScene appends it.
     * updateAnimations searches this table to find which monster a finished clip in the 500 range
     * belongs to.
     */
    public int[]                             monsterAnimMeshIndex;
    /**
     * Pending actions as 4-byte rows: kind (0 door transition, 2 second-attack hit, 3 sword hit),
     * tile column and row for doors, and a ready byte. updateScripts runs only rows whose ready
     * byte is 1. updateAnimations sets it through the index in a clip row's sixth slot, and every
     * clip appended in this class carries 0 there, so it flags the first pending row.
     */
    public byte[][]                          scriptedEvents;
    private int                              gameTime;
    public Image                             ghostImage;
    /**
     * Text shown centred over the view for 2.5 s after messageShowing is set with messageTimer at
     * 0.
     */
    public String                            messageText           = "";

    public boolean                           messageShowing;
    public int                               messageTimer;
    /**
     * Scroll overlay state. scrollStage runs 0 set up, 1 unroll, 2 read, 3 roll up, 4 close.
     * scrollAnimTime is the time fed to scrollWorld.animate, and scrollTextIndex picks the text
     * from strings. scrollTextY is the text's top, and scrollTextEnd is the lowest value it may
     * take.
     */
    public byte                              scrollStage;
    public int                               scrollAnimTime;
    public int                               scrollTextEnd;
    public int                               scrollTextIndex;
    public boolean                           scrollOpen;
    public boolean                           scrollTextVisible;
    public boolean                           immortalActive;
    public String                            dialogText            = "";
    public int                               scrollTextY;
    /**
     * Top and height of the text band while the scroll unrolls or rolls up. The band stays centred
     * on the text area and grows or shrinks with the animation.
     */
    public int                               viewportBase;
    public int                               scrollClipHeight;
    private int                              scrollEndTime;
    /**
     * When set, the next drawn frame gives the active camera a 60-degree field of view with near
     * 1.1 and far 50000, keeps the aspect ratio already in the camera, and clears the flag.
     */
    public boolean                           needsProjectionSetup  = true;
    public Graphics3D                        graphics3D            = Graphics3D.getInstance();
    public Background                        clearBackground       = new Background();
    /**
     * Vertical placement of the 3D viewport. loadDungeon sets its height to the screen less the
     * top status bar and viewportY.
     */
    public int                               viewportY;
    public int                               viewportHeight;
    /**
     * Crossbow draw. It grows by 24 per update while the fire key is held and the crossbow is
     * raised, stops once it passes 400 (at 408), and is forced to 400 when the draw clip ends.
     * Releasing at 400 or more fires, and any lower value is dropped.
     */
    public int                               chargeValue;
    public boolean                           introActive           = false;
    public boolean                           cutsceneActive        = false;
    /**
     * The whole of Rooms.dat. Each room record is found by offset from roomLengths.
     */
    public byte[]                            roomBytes;
    /**
     * Asks run() to use 10 ms as the next frameTime instead of measuring, so the frame that
     * follows a scene build does not carry the load time.
     */
    public boolean                           resetFrameTime        = false;
    public int                               tileDataCount;
    /**
     * frameTime divided by 66, so speeds written per 66 ms frame scale with real time. A 33 ms
     * frame gives 0.5 and halves every step.
     */
    public float                             deltaScale;
    private float                            moveDeltaX;
    private float                            moveDeltaY;
    /**
     * Five viewport points in 0..1 coordinates used for picking: four corners of a box 0.1 off
     * centre, plus the centre itself. A target slightly off the crosshair therefore still
     * registers.
     */
    public static float[]                    pickRayX              = {0.4F, 0.6F, 0.4F, 0.6F, 0.5F};
    public static float[]                    pickRayY              = {0.4F, 0.6F, 0.6F, 0.4F, 0.5F};
    /**
     * Which weapon the current hit belongs to. damageMonster reads these flags to choose the
     * damage and whether the monster starts chasing.
     */
    public boolean                           swordActive;
    public boolean                           secondAttackActive;
    public boolean                           crossbowActive;
    /**
     * The player's four corners, rebuilt at the start of every movePlayer call and shifted one
     * unit at a time during its sweeps. clearOfPlayer tests against them, so monster and attack
     * checks see the position from the last move.
     */
    public int[]                             playerCornersX        = new int[4];
    public int[]                             playerCornersY        = new int[4];
    /**
     * Ground and tile flags, cleared at the start of movePlayer and set again by canOccupy while
     * it tests corner tiles. They describe the tiles under the corners, and they feed gravity,
     * climbing, lava damage and healing on the next call.
     */
    public boolean                           onGround;
    public boolean                           hitCeiling;
    public boolean                           inLava;
    public boolean                           inHealPool;
    /**
     * Milliseconds accumulated toward the next lava tick (every 500 ms) and the next healing tick
     * (every 1500 ms). Each resets to 0 as soon as the player leaves the tile.
     */
    public int                               damageTimer           = 0;
    public int                               healTimer;
    public boolean                           canClimb;
    /**
     * Scratch corners of the box under test, filled at the start of each clearOfPlayer call.
     */
    public int[]                             testCornersX          = new int[4];
    public int[]                             testCornersY          = new int[4];
    /**
     * True until a brighter copy of the scene light has been added to scrollWorld. After that,
     * buildScene stops adding copies.
     */
    public boolean                           lightPending          = true;
    public Mesh                              extraPartMesh;
    /**
     * User id of the hand mesh taken from playerWorld (41 normally, 63 when armoured). resetMeshes
     * restores this id when it gives the mesh back.
     */
    public int                               playerMeshId;
    /**
     * Set when buildScene moves intro or cutscene meshes out of their source worlds, so
     * resetMeshes knows to move them back before the next build.
     */
    public boolean                           cutsceneMeshSwapped   = false;
    public boolean                           introMeshSwapped      = false;
    /**
     * Number of door meshes placed in the current scene. loadLevel resets it to 0 before
     * buildScene, and it supplies the 600 + n user ids.
     */
    private byte                             doorMeshCount;
    public Appearance                        tileAppearance;
    public PolygonMode                       tilePolygonMode;
    /**
     * Draws a small white cross at the screen centre while the crossbow is ready to shoot.
     */
    public boolean                           crosshair;
    /**
     * Once aimAtTarget launches a shot, boltDrop grows by 20 per full-speed frame and is added
     * again each frame to the translation in boltTransform. The bolt therefore moves 20, then 40,
     * then 60 units on successive frames.
     */
    public boolean                           boltFlying;
    public int                               boltDrop;
    public Transform                         boltTransform         = new Transform();
    /**
     * Source worlds, loaded once by loadAssets (spareWorld and skeletonWorld load on demand in
     * buildScene). Scenes are made from duplicates of their buffers and appearances, or from
     * meshes taken out of them, and resetMeshes must put those meshes back.
     */
    public World                             basicScene;
    public World                             collectablesWorld;
    public World                             skeletonWorld;
    public World                             inEyesCameraWorld;
    public World                             playerWorld;
    public World                             spareWorld;
    public World                             sceneryWorld;
    public World                             introWorld;
    public World                             doorlockWorld;
    public World                             crossbowWorld;
    public World                             armourWorld;
    public World                             fountainWorld;
    public World                             scrollWorld;
    public World                             ghostWorld;
    /**
     * Players created in loadAssets. The slot order of the file list there is the number playSound
     * takes.
     */
    public Object[]                          sounds;
    /**
     * ghostTexture is the flash skin put on a ghost when it is struck. ghostSkinTexture is a copy
     * of the ghost's own texture that puts the skin back after 250 ms.
     */
    public Texture2D                         ghostSkinTexture;
    public Texture2D                         ghostTexture;
    public boolean                           ghostFlashing;
    public int                               ghostFlashTimer;
    /**
     * When set by action 12, each pass loads the next entry of roomIds through the listener,
     * starting from index 1, and after the last entry exits with finalScore 666.
     */
    public boolean                           loadingRooms          = false;
    /**
     * Multiplier of 1 to 3 on the monster health values read from the room data, set from the menu
     * difficulty in startGame.
     */
    public int                               difficultyLevel;
    public int                               loadingRoomIndex      = 0;
    /**
     * Set by a door script. The next update pass clears the scene state, drops sceneReady and
     * sends roomCommand to the listener.
     */
    public boolean                           roomChangePending;
    public Image                             statusBarTopImage;
    public Image                             statusBarBottomImage;
    public Image                             smallOptionsImage;
    public Image                             topHudBuffer;
    public Image                             bottomHudBuffer;
    /**
     * The HUD bars are cached in topHudBuffer and bottomHudBuffer. These flags make drawHud
     * rebuild the top buffer (keys, bolts) or the bottom buffer (score, health, armour) on the
     * next frame.
     */
    public boolean                           hudDirty;
    public boolean                           statusDirty;
    private Image                            healthBarImage;
    private Image                            goldKeyImage;
    private Image                            silverKeyImage;
    private Image                            bronzeKeyImage;
    private Image                            goldSwordImage;
    private Image                            goldHelmetImage;
    /**
     * Room number the next room load should use. Door scripts and the room-loading cycle set it,
     * and reloadLevel reads it.
     */
    public int                               currentRoom;
    /**
     * Action number from keyToAction. The next update pass applies it and resets it to -1.
     */
    private int                              pendingKeyAction      = -1;
    /**
     * Scratch references to the row being processed. setAnimation also writes currentAnim, so code
     * in updateAnimations that calls setAnimation must not rely on currentAnim afterwards.
     */
    public byte[]                            currentScript;
    public int[]                             currentAnim;

    /**
     * Registers thirteen words with the base canvas through addCheat, one call each.
     */
    public DungeonCanvas() {
        addCheat("quiver");
        addCheat("immortal");
        addCheat("rich");
        addCheat("goldkey");
        addCheat("silverkey");
        addCheat("bronzekey");
        addCheat("doomed");
        addCheat("allkeys");
        addCheat("dorian");
        addCheat("heromode");
        addCheat("fullhealth");
        addCheat("dorcombo");
        addCheat("stressmeout");
    }

    // With a Graphics this draws the frame, with null it advances the game state.
    private synchronized void drawScene(Graphics graphics) {
        // drawScene is synchronized, like movePlayer, updatePlayerMove and aimAtTarget, so a paint
        // from the UI thread never interleaves with an update pass from the game thread.
        if (graphics != null) {
            try {
                // Nothing is drawn until buildScene has finished a room. A pending room change
                // clears sceneReady again.
                if (sceneReady) {
                    // While a scroll is open, only scrollWorld is rendered, on black. The game
                    // world and the HUD are not drawn, and the text is clipped over the scroll.
                    if (scrollOpen) {
                        graphics3D.bindTarget(graphics);
                        clearBackground.setColor(0);
                        graphics3D.clear(clearBackground);
                        graphics3D.setViewport(0, 0, screenWidth, screenHeight);
                        graphics3D.render(scrollWorld);
                        graphics3D.releaseTarget();
                        if (scrollTextVisible) {
                            // During unrolling (stage 1) and rolling up (stage 3), the text is
                            // clipped to the growing or shrinking band. Otherwise it is clipped to
                            // the full text area, which runs from x 34 to 25 short of the right
                            // edge and from y 58 to 52 above the bottom.
                            if (scrollStage != 1 && scrollStage != 3)
                                graphics.setClip(34, 58, screenWidth - 34 - 25, screenHeight - 58 - 52);
                            else
                                graphics.setClip(34, viewportBase, screenWidth - 34 - 25, scrollClipHeight);
                            drawString(graphics, dialogText, BaseCanvas.resources.font, 34, scrollTextY, 20);
                        }
                    } else {
                        // Converts radians to degrees, since the M3G rotation calls take degrees.
                        // 6.2831855 is 2 pi.
                        float playerAngleDeg = playerAngle / 6.2831855F * 360.0F;
                        graphics3D.bindTarget(graphics);
                        clearBackground.setColor(0xff0000);
                        graphics3D.clear(clearBackground);
                        // Runs once per scene, because buildScene sets the flag. The camera's
                        // current projection is read first, so proj[1] keeps its aspect ratio
                        // while the field of view and clip planes are replaced.
                        if (needsProjectionSetup) {
                            float[] proj = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
                            Camera camera3;
                            (camera3 = sceneRoot.getActiveCamera()).getProjection(proj);
                            needsProjectionSetup = false;
                            proj[0] = 60.0F;
                            proj[2] = 1.1F;
                            proj[3] = 50000.0F;
                            camera3.setPerspective(proj[0], proj[1], proj[2], proj[3]);
                        }
                        // During the intro, the camera group 1800 follows the player, offset by
                        // tileCountY in x and by half of viewHalfWidth in y, at eye height. The
                        // intro camera's own clip drives the view.
                        if (introActive) {
                            graphics3D.setViewport(0, viewportY, screenWidth, viewportHeight);
                            Group lookAtGroup;
                            (lookAtGroup = (Group) sceneRoot.find(1800)).setTranslation(playerX + tileCountY,
                                    playerY - (viewHalfWidth >> 1), 150.0F + viewDepth * playerHeight / 20.0F);
                        } else if (cutsceneActive) {
                            graphics3D.setViewport(0, viewportY, screenWidth, viewportHeight);
                            Group lookAtGroup = (Group) sceneRoot.find(2201);
                            lookAtGroup.setTranslation(playerX, playerY, 150.0F + viewDepth * playerHeight / 20.0F);
                            Transform transform = new Transform();
                            // The camera turns by the player's yaw about its own Y axis and then
                            // pitches about X. The 90-degree offset lines the camera's forward
                            // axis up with playerAngle 0 facing +x.
                            float[] quat = quatMultiply(axisAngleQuat(playerAngleDeg + 90.0F, 0, 1, 0), axisAngleQuat(playerPitch, 1, 0, 0));
                            transform.postRotateQuat(quat[0], quat[1], quat[2], quat[3]);
                            playerCamera.setTransform(transform);
                            playerCamera.setTranslation(playerX, playerY, 150.0F + viewDepth * playerHeight / 20.0F);
                        } else {
                            graphics3D.setViewport(0, viewportY, screenWidth, viewportHeight);
                            float[] quat = quatMultiply(axisAngleQuat(playerAngleDeg + 90.0F, 0, 1, 0), axisAngleQuat(playerPitch, 1, 0, 0));
                            Transform transform;
                            (transform = new Transform()).postRotateQuat(quat[0], quat[1], quat[2], quat[3]);
                            playerCamera.setTransform(transform);
                            playerCamera.setTranslation(playerX, playerY, 150.0F + viewDepth * playerHeight / 20.0F);
                            // The hand and crossbow are placed in world axes. They take the same
                            // yaw about Z instead of Y, and the pitch negated, so they turn and
                            // tilt with the view while sitting at eye height.
                            float[] quat1 = quatMultiply(axisAngleQuat(playerAngleDeg + 90.0F, 0, 0, 1), axisAngleQuat(-playerPitch, 1, 0, 0));
                            Transform transform1;
                            (transform1 = new Transform()).postRotateQuat(quat1[0], quat1[1], quat1[2], quat1[3]);
                            handMesh.setTransform(transform1);
                            handMesh.setTranslation(playerX, playerY, viewDepth * playerHeight / 20.0F + 150.0F);
                            Transform transform2;
                            (transform2 = new Transform()).postRotate(playerAngleDeg + 90.0F, 0.0F, 0.0F, 1.0F);
                            // The helmet follows yaw only and sits 103 units below the eye (offset
                            // 47 against 150), so it is not in front of the camera.
                            helmetMesh.setTransform(transform2);
                            helmetMesh.setTranslation(playerX, playerY, viewDepth * playerHeight / 20.0F + 47.0F);
                            crossbowMesh.setTransform(transform1);
                            crossbowMesh.setTranslation(playerX, playerY, viewDepth * playerHeight / 20.0F + 150.0F);
                        }
                        // Each living monster's group (id 1300 + slot) is moved to its current
                        // position and heading every drawn frame. The AI changes only the arrays.
                        if (monsterState != null) {
                            for (int j = 0; j < monsterPatrol.length; j++) {
                                if (!monsterDead[j]) {
                                    Transformable transformable = (Group) sceneRoot.find(1300 + j);
                                    float f2 = monsterX[j];
                                    float f3 = monsterY[j];
                                    // Heading for the model: the monster's angle in degrees plus
                                    // 180, then 90 less in the rotation, so an angle of 0 turns
                                    // the group by 90 degrees about Z.
                                    float f4 = monsterAngle[j] / 6.2831855F * 360.0F + 180.0F;
                                    Transform transform3;
                                    (transform3 = new Transform()).postRotate(f4 - 90.0F, 0.0F, 0.0F, 1.0F);
                                    transformable.setTransform(transform3);
                                    // Height is the monster's floor times viewDepth. buildScene
                                    // first places it one floor higher, and the first drawn frame
                                    // overwrites that.
                                    transformable.setTranslation(f2, f3, monsterLayer[j] * viewDepth);
                                }
                            }
                        }
                        // A flash frame skips the world render and clears the viewport to the
                        // flash colour instead. Setting statusDirty makes the bottom HUD redraw
                        // once the flash is over.
                        if (!hurtFlash && !pickupFlash)
                            graphics3D.render(sceneRoot);
                        if (hurtFlash) {
                            statusDirty = true;
                            Background background = new Background();
                            background.setColor(11075584);
                            graphics3D.clear(background);
                        } else if (pickupFlash) {
                            statusDirty = true;
                            Background background = new Background();
                            background.setColor(flashColor);
                            graphics3D.clear(background);
                        }
                        graphics3D.releaseTarget();
                        graphics.setColor(0xffffff);
                        // A 7-pixel plus sign at the screen centre.
                        if (crosshair) {
                            int xLeft = centerX - 3;
                            int xRight = centerX + 3;
                            int x = centerX;
                            int yTop = centerY - 3;
                            int yBottom = centerY + 3;
                            int y = centerY;
                            graphics.drawLine(xLeft, y, xRight, y);
                            graphics.drawLine(x, yTop, x, yBottom);
                        }
                        // drawHud draws the cached bars and rebuilds only the ones marked dirty.
                        drawHud(graphics);
                    }
                    // The timed message is drawn over the view, but not over the scroll or the
                    // pause text.
                    if (messageShowing & !scrollOpen & !paused) {
                        drawString(graphics, messageText, BaseCanvas.resources.font, centerX, centerY, 17);
                    }
                    if (paused) {
                        wrapText(toGlyphs(BaseCanvas.resources.labels[5], BaseCanvas.resources.glyphMap), screenWidth);
                        drawString(graphics, strings[0], BaseCanvas.resources.font, centerX, centerY, 17);
                    }
                }
            } catch (Exception e) {
                // Releases the render target, so a failure part way through a frame does not leave
                // it bound for the next bindTarget.
                graphics3D.releaseTarget();
                System.out.println((new StringBuffer()).append("drawing failed - ").append(e).toString());
            }
            return;
        }
        // The update pass after a flash frame only clears the flag, so game time, movement and
        // monsters all hold still for that one pass.
        if (hurtFlash) {
            hurtFlash = false;
        } else if (pickupFlash) {
            pickupFlash = false;
        } else if (sceneReady) {
            // deltaScale normalises to a 66 ms frame. At 33 ms it is 0.5, and a frame that took 99
            // ms gives 1.5.
            gameTime = (int) (gameTime + frameTime);
            deltaScale = frameTime / 66.0F;
            if (scrollOpen) {
                switch (scrollStage) {
                case 0: {
                    // End of the roll-up clip: 8000 for text 6, which is shown when a game starts,
                    // and 6400 for every other scroll.
                    if (scrollTextIndex == 6)
                        scrollEndTime = 8000;
                    else
                        scrollEndTime = 6400;
                    // Sound 11 plays slot 10 (see playSound). Level 36 uses it because that scroll
                    // ends the game.
                    if (currentLevel == 36)
                        playSound((byte) 11);
                    else
                        playSound((byte) 3);
                    scrollAnimTime = 0;
                    scrollTextY = 58;
                    scrollTextVisible = false;
                    scrollWorld.animate(scrollAnimTime);
                    // The text is the chosen string, a blank line and strings[5], wrapped to the
                    // 59-pixel-narrower text area.
                    dialogText = wrapText((new StringBuffer()).append(strings[scrollTextIndex])
                            .append(BaseCanvas.resources.separator).append(BaseCanvas.resources.separator).append(strings[5]).toString(),
                            screenWidth - 59);
                    // Lowest scrollTextY, at which the text's last line reaches the area's bottom.
                    // With screenHeight 320 the area is 210 high, so a text 500 high gives 58 +
                    // 210 - 500 = -232.
                    scrollTextEnd = -textHeight(dialogText) + (screenHeight - 58 - 52) + 58;
                    scrollStage = 1;
                    break;
                }

                case 1: {
                    scrollTextVisible = false;
                    // Unrolls over 1600 ms of clip time. Halfway through (800 ms) on a 320-high
                    // screen, the band is 105 high and starts at 58 + 105 - 52 = 111.
                    if (scrollAnimTime + frameTime < 1600.0F) {
                        scrollAnimTime = (int) (scrollAnimTime + frameTime);
                    } else {
                        scrollAnimTime = 1600;
                        scrollStage = 2;
                    }
                    scrollWorld.animate(scrollAnimTime);
                    float unrollProgress = (float) scrollAnimTime / 1600;
                    int destHeight = screenHeight - 58 - 52;
                    viewportBase = 58 + destHeight / 2 - (int) (destHeight * unrollProgress / 2.0F);
                    scrollClipHeight = (int) (destHeight * unrollProgress);
                    break;
                }

                case 2: {
                    scrollTextVisible = true;
                    // Forward scrolls the text back toward its start at 58, and back scrolls it on
                    // until scrollTextEnd, 10 pixels per 66 ms. The clip time moves with the text
                    // and wraps within 1750..3025, so the rolling graphic keeps cycling.
                    if (moveForwardHeld && scrollTextY < 58) {
                        scrollTextY = (int) (scrollTextY + 10.0F * deltaScale);
                        scrollAnimTime = (int) (scrollAnimTime - frameTime);
                        if (scrollAnimTime <= 1750)
                            scrollAnimTime = 3025;
                    } else if (moveBackHeld && scrollTextY >= scrollTextEnd) {
                        scrollTextY = (int) (scrollTextY - 10.0F * deltaScale);
                        scrollAnimTime = (int) (scrollAnimTime + frameTime);
                        if (scrollAnimTime >= 3025)
                            scrollAnimTime = 1750;
                    } else if (crossbowHeld || attackSword || secondAttack) {
                        scrollStage = 3;
                        playSound((byte) 3);
                        scrollAnimTime = 4950;
                    }
                    scrollWorld.animate(scrollAnimTime);
                    break;
                }

                case 3: {
                    scrollTextVisible = false;
                    // Rolls up from clip time 4950 to scrollEndTime. With an end of 6400 the span
                    // is 1450, so at 5675 the band is half open.
                    if (scrollAnimTime + frameTime < scrollEndTime) {
                        scrollAnimTime = (int) (scrollAnimTime + frameTime);
                    } else {
                        scrollAnimTime = 8000;
                        scrollStage = 4;
                        scrollTextVisible = false;
                    }
                    scrollWorld.animate(scrollAnimTime);
                    int rollUpTime = scrollEndTime - 4950;
                    float openFraction = 1.0F - (float) (scrollAnimTime - 4950) / rollUpTime;
                    int destHeight = screenHeight - 58 - 52;
                    viewportBase = 58 + destHeight / 2 - (int) (destHeight * openFraction / 2.0F);
                    scrollClipHeight = (int) (destHeight * openFraction);
                    break;
                }

                case 4:
                    // Closing the last scroll, on level 36, reports the score to the listener and
                    // exits. Any other scroll just closes and hands control back to play.
                    if (currentLevel == 36) {
                        finalScore = score;
                        listener.commandAction(exitCommand, this);
                    } else {
                        scrollOpen = false;
                    }
                    // Text 6 plays sound slot 1 as it closes.
                    if (scrollTextIndex == 6)
                        playSound((byte) 1);
                    scrollStage = 0;
                    break;

                default:
                    break;
                }
            } else {
                // Death happens once health drops below zero, not at exactly zero, unless the
                // immortal flag is set. The first time, it hides the first-person meshes, levels
                // the view, shows strings[1], plays the death sound and vibrates. inCutscene then
                // blocks further input.
                if ((health < 0) & !immortalActive) {
                    if (!inCutscene) {
                        helmetMesh.setRenderingEnable(false);
                        handMesh.setRenderingEnable(false);
                        crossbowMesh.setRenderingEnable(false);
                        boltMesh.setRenderingEnable(false);
                        playerPitch = 0.0F;
                        messageText = wrapText(strings[1], screenWidth);
                        messageShowing = true;
                        messageTimer = 0;
                        playSound((byte) 9);
                        // Queues a clip on the player camera (id 2700) from 8000 to 10000. When it
                        // ends, updateAnimations reports the score and exits.
                        animations = appendIntArray(animations, new int[]{2700, 0, 8000, 10000, 8000, 0, 0});
                        vibrate(10, 1000);
                    }
                    inCutscene = true;
                }
                // The order matters. Movement refreshes the corners that monster attacks test.
                // Scripts act on events that the last pass's clips flagged. updateAnimations then
                // advances clips that the earlier steps restarted with setAnimation.
                updatePlayerMove();
                updateScripts();
                updateMonsters();
                updateAnimations();
                // The step grows each pass and is applied on top of the translation already in
                // boltTransform, so the bolt speeds up the longer it flies.
                if (boltFlying) {
                    boltDrop = (int) (boltDrop + 20.0F * deltaScale);
                    boltTransform.postTranslate(0.0F, 0.0F, -boltDrop);
                    shotBoltMesh.setTransform(boltTransform);
                }
                // Messages stay for 2.5 s of unpaused, scroll-free time.
                if (messageShowing & !scrollOpen & !paused) {
                    messageTimer = (int) (messageTimer + frameTime);
                    if (messageTimer > 2500)
                        messageShowing = false;
                }
                // A ghost struck in melee wears ghostTexture for 250 ms. After that, every type-0
                // monster gets its own skin texture back.
                if (ghostFlashing & !scrollOpen) {
                    ghostFlashTimer = (int) (ghostFlashTimer + frameTime);
                    if (ghostFlashTimer > 250) {
                        ghostFlashing = false;
                        for (int k = 0; k < monsterState.length; k++) {
                            if (monsterType[k] == 0) {
                                SkinnedMesh ghostMesh = (SkinnedMesh) sceneRoot.find(500 + k);
                                Appearance ghostLook;
                                (ghostLook = ghostMesh.getAppearance(0)).setTexture(0, ghostSkinTexture);
                            }
                        }
                    }
                }
                // Armour cutscene. Steps 0 and 9 walk the player along x, to 450 and later back to
                // -100. Steps 1, 4, 6 and 8 set up the next part and move straight on. The steps
                // with no case wait for updateAnimations, which moves them on when a clip ends: 3,
                // 4, 6 and 8 come from the camera, skeleton, skull and camera clips.
                if (cutsceneActive) {
                    switch (cutsceneStep) {
                    case 0: {
                        float f2 = playerAngle / 6.2831855F * 360.0F;
                        Transform transform3 = new Transform();
                        float[] quat2 = quatMultiply(axisAngleQuat(f2 + 90.0F, 0, 0, 1), axisAngleQuat(-playerPitch, 1, 0, 0));
                        transform3.postRotateQuat(quat2[0], quat2[1], quat2[2], quat2[3]);
                        transform3.postTranslate(0.0F, 0.0F, 35.0F);
                        handMesh.setTransform(transform3);
                        handMesh.setTranslation(playerX, playerY, viewDepth * playerHeight / 20.0F + 150.0F);
                        // ceilHypot(0, n) is n for n >= 0, so this is 5 * deltaScale truncated,
                        // times the x part of the facing. At 33 ms that is 2 units per pass.
                        int xMove = (int) (ceilHypot(0, (int) (5.0F * deltaScale)) * Math.cos(playerAngle));
                        if (playerX + xMove < 450) {
                            movePlayer(xMove, 0);
                            break;
                        }
                        playerX = 450;
                        cutsceneStep = 1;
                        break;
                    }

                    case 1: {
                        Group summonedSkeletonAnimate;
                        (summonedSkeletonAnimate = (Group) sceneRoot.find(2203)).setTranslation(playerX, playerY, 150.0F + playerHeight - 121.0F);
                        animations = appendIntArray(animations, new int[]{2202, 0, 1000, 7100, 1000, 0, 0});
                        cutsceneStep = 2;
                        break;
                    }

                    case 2:
                        setAnimation(2202, 7100, 1000);
                        break;

                    case 4:
                        animations = appendIntArray(animations, new int[]{2206, 0, 0, 3200, 0, 0, 0});
                        cutsceneStep = 5;
                        break;

                    // Moves the skeleton group 100000 units away, puts the armour group where the
                    // player stands, and hides the two loot meshes.
                    case 6: {
                        Transformable armourGroup = (Group) sceneRoot.find(2205);
                        Group skeleWall;
                        (skeleWall = (Group) sceneRoot.find(2203)).setTranslation(100000.0F, 0.0F, 0.0F);
                        armourGroup.setTranslation(playerX, playerY, 150.0F + playerHeight - 121.0F);
                        Mesh loot1;
                        (loot1 = (Mesh) sceneRoot.find(2207)).setRenderingEnable(false);
                        Mesh loot2;
                        (loot2 = (Mesh) sceneRoot.find(2208)).setRenderingEnable(false);
                        cutsceneStep = 7;
                        break;
                    }

                    case 8: {
                        Group skeleWall;
                        (skeleWall = (Group) sceneRoot.find(2205)).setTranslation(100000.0F, 0.0F, 0.0F);
                        handMesh.setRenderingEnable(false);
                        playerAngle -= 3.1415927F;
                        cutsceneStep = 9;
                        sceneRoot.setActiveCamera(playerCamera);
                        break;
                    }

                    case 9: {
                        Transformable skeleton = (SkinnedMesh) sceneRoot.find(2004);
                        float f2 = playerAngle / 6.2831855F * 360.0F;
                        Transform transform3 = new Transform();
                        float[] quat = quatMultiply(axisAngleQuat(f2 + 90.0F, 0, 0, 1), axisAngleQuat(-playerPitch, 1, 0, 0));
                        transform3.postRotateQuat(quat[0], quat[1], quat[2], quat[3]);
                        transform3.postTranslate(0.0F, 0.0F, 35.0F);
                        skeleton.setTransform(transform3);
                        skeleton.setTranslation(playerX, playerY, viewDepth * playerHeight / 20.0F + 150.0F);
                        int xMove = (int) (ceilHypot(0, (int) (5.0F * deltaScale)) * Math.cos(playerAngle));
                        if (playerX + xMove > -100) {
                            movePlayer(xMove, 0);
                            break;
                        }
                        playerX = -100;
                        break;
                    }

                    default:
                        break;
                    }
                }
            }
            // An action from keyPressed is applied between passes, not in the key callback, so it
            // cannot interleave with the update. Each case assigns its values outright, so
            // repeating an action changes nothing more.
            if (pendingKeyAction != -1) {
                switch (pendingKeyAction) {
                case 0:
                    boltCount = 49;
                    break;

                case 1:
                    immortalActive = true;
                    break;

                case 2:
                    score = 9999;
                    break;

                case 3:
                    goldKey = true;
                    break;

                case 4:
                    silverKey = true;
                    break;

                case 5:
                    bronzeKey = true;
                    break;

                case 6:
                    health = -1;
                    break;

                case 7:
                    goldKey = true;
                    silverKey = true;
                    bronzeKey = true;
                    break;

                case 8:
                    boltCount = 49;
                    score = 9999;
                    goldKey = true;
                    silverKey = true;
                    bronzeKey = true;
                    break;

                case 9:
                    armoured = true;
                    break;

                case 10:
                    health = 1000;
                    break;

                case 11:
                    immortalActive = true;
                    boltCount = 49;
                    score = 9999;
                    goldKey = true;
                    silverKey = true;
                    bronzeKey = true;
                    armoured = true;
                    health = 1000;
                    break;

                // Starts the room-loading cycle handled at the end of this method.
                case 12:
                    loadingRooms = true;
                    loadingRoomIndex = 0;
                    break;

                default:
                    break;
                }
                // Every applied action redraws the top HUD and flashes in the last flashColor.
                hudDirty = true;
                pickupFlash = true;
                pendingKeyAction = -1;
            }
            // sceneReady drops to false, so neither this method nor drawing touches the old scene
            // while the listener handles roomCommand. The event and clip tables are emptied,
            // because they refer to nodes of the old scene.
            if (roomChangePending) {
                sceneReady = false;
                roomChangePending = false;
                scriptedEvents = new byte[0][];
                animations = new int[0][];
                listener.commandAction(roomCommand, this);
            }
        }
        // Runs outside the sceneReady check, so the cycle keeps going while rooms are rebuilt. The
        // index is incremented before use, so the first request is roomIds[1].
        if (loadingRooms) {
            loadingRoomIndex++;
            if (loadingRoomIndex < roomIds.length) {
                System.out.println((new StringBuffer()).append("loading room=").append(loadingRoomIndex).toString());
                currentRoom = roomIds[loadingRoomIndex];
                listener.commandAction(roomCommand, this);
                return;
            }
            loadingRooms = false;
            loadingRoomIndex = 0;
            finalScore = 666;
            listener.commandAction(exitCommand, this);
        }
    }

    public final void run() {
        // In any state other than 2, the base canvas runs its own loop.
        if (state != 2) {
            super.run();
            return;
        }
        while (running) {
            try {
                // One loop is one update, one paint and the wait between them. The measured time
                // feeds the next update as frameTime.
                long startTime = System.currentTimeMillis();
                drawScene((Graphics) null);
                renderTime = System.currentTimeMillis() - startTime;
                frameReady = true;
                repaint();
                // Waits for renderFrame to clear frameReady, checking every 33 ms. Clearing
                // running also ends the wait, so hideNotify can stop the loop.
                while (frameReady && running) {
                    Thread.sleep(33L);
                }
                // frameTime includes the wait. An 8 ms update plus one 33 ms sleep gives about 41
                // ms, so deltaScale is about 0.62.
                if (resetFrameTime) {
                    frameTime = 10F;
                    resetFrameTime = false;
                } else {
                    frameTime = System.currentTimeMillis() - startTime;
                }
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("exception=").append(e).toString());
            }
        }
    }

    private void loadDungeon() {
        // Reads Dungeon.dat in a fixed order: a byte roomsPerRow and three skipped bytes, a byte
        // count, the start x and y as ints, the start floor as a byte, then the door, trigger,
        // room, item and chest tables, each with a count first. Any change to the file must keep
        // this order.
        playerAngle = 0.0F;
        try {
            // The 3D viewport takes the screen height left after the top status bar.
            viewportHeight = screenHeight - statusBarTopImage.getHeight() - viewportY;
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/Dungeon.dat"));
            roomsPerRow = dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            roomCount = dataInputStream.readByte();
            // The file gives a tile corner. Adding 37 plus half the slack centres the player's
            // square in the tile: with viewHalfWidth 100, (100 - 75) / 2 is 12, so x is the file
            // value plus 49.
            playerX = dataInputStream.readInt() + 37 + (viewHalfWidth - 75) / 2;
            playerY = dataInputStream.readInt() + 37 + (viewHalfHeight - 75) / 2;
            currentTile = dataInputStream.readByte();
            playerHeight = currentTile * 20;
            // Door and trigger counts are signed bytes, so each table holds at most 127 entries.
            // Each door takes 7 bytes and each trigger 5.
            byte doorCount = dataInputStream.readByte();
            doorRoomX = new byte[doorCount];
            doorRoomY = new byte[doorCount];
            doorTileX = new byte[doorCount];
            doorTileY = new byte[doorCount];
            doorHeight = new byte[doorCount];
            doorKind = new byte[doorCount];
            doorLock = new byte[doorCount];
            for (int im = 0; im < doorCount; im++) {
                doorRoomX[im] = dataInputStream.readByte();
                doorRoomY[im] = dataInputStream.readByte();
                doorTileX[im] = dataInputStream.readByte();
                doorTileY[im] = dataInputStream.readByte();
                doorHeight[im] = dataInputStream.readByte();
                doorKind[im] = dataInputStream.readByte();
                doorLock[im] = dataInputStream.readByte();
            }

            byte triggerCount = dataInputStream.readByte();
            triggerRoomX = new byte[triggerCount];
            triggerRoomY = new byte[triggerCount];
            triggerTileX = new byte[triggerCount];
            triggerTileY = new byte[triggerCount];
            triggerFloor = new byte[triggerCount];
            for (int im = 0; im < triggerCount; im++) {
                triggerRoomX[im] = dataInputStream.readByte();
                triggerRoomY[im] = dataInputStream.readByte();
                triggerTileX[im] = dataInputStream.readByte();
                triggerTileY[im] = dataInputStream.readByte();
                triggerFloor[im] = dataInputStream.readByte();
            }

            // The room count is read again here and replaces the value read from the header.
            roomCount = dataInputStream.readByte();
            roomLengths = new int[roomCount];
            roomIds = new int[roomCount];
            int totalLength = 0;
            for (int im = 0; im < roomCount; im++) {
                roomLengths[im] = dataInputStream.readInt();
                totalLength += roomLengths[im];
                roomIds[im] = dataInputStream.readByte();
            }

            // Item and chest counts are ints. Each item is a byte room and an int cell, and each
            // chest is a byte room and a byte monster slot.
            int itemCount = dataInputStream.readInt();
            itemRoom = new byte[itemCount];
            itemId = new int[itemCount];
            itemTaken = new boolean[itemCount];
            for (int im = 0; im < itemCount; im++) {
                itemTaken[im] = false;
                itemRoom[im] = dataInputStream.readByte();
                itemId[im] = dataInputStream.readInt();
            }

            int chestCount = dataInputStream.readInt();
            chestRoom = new byte[chestCount];
            chestMonster = new byte[chestCount];
            chestOpened = new boolean[chestCount];
            for (int im = 0; im < chestCount; im++) {
                chestOpened[im] = false;
                chestRoom[im] = dataInputStream.readByte();
                chestMonster[im] = dataInputStream.readByte();
            }

            dataInputStream.close();
            // Rooms.dat is read in one piece. Its length must equal the sum of the room lengths,
            // or readFully fails.
            DataInputStream roomStream = new DataInputStream(getClass().getResourceAsStream("/Rooms.dat"));
            roomBytes = new byte[totalLength];
            roomStream.readFully(roomBytes);
            roomStream.close();
            gameTime = 0;
        } catch (Exception e) {
            // On failure, the fields read so far keep their new values and the rest keep their old
            // ones. Only a log line records the failure.
            System.out.println((new StringBuffer()).append("loading dungeon failed - ").append(e).toString());
        }
    }

    private synchronized void loadLevel(int level, Gauge gauge) {
        // Borrowed meshes go back to their source worlds before the room's data replaces the
        // monster tables, because resetMeshes looks monsters up by the old types.
        if (sceneRoot != null)
            resetMeshes();
        try {
            // Input stays blocked while an intro or cutscene is running for the new room.
            if (!cutsceneActive && !introActive)
                inCutscene = false;
            else
                inCutscene = true;
            currentLevel = level;
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(roomBytes));
            int roomIndex = 0;
            boolean searching = true;
            // roomIndex is the position of the level in roomIds. The record's offset in roomBytes
            // is the sum of the lengths before it.
            for (int l = 0; l < roomIds.length && searching; l++) {
                if (roomIds[l] == level) {
                    searching = false;
                } else {
                    roomIndex++;
                }
            }
            int offset = 0;
            if (roomIndex != 0) {
                for (int j1 = 0; j1 < roomIndex; j1++) {
                    offset += roomLengths[j1];
                }
            }
            dataInputStream.skipBytes(offset);
            // Room header: five bytes (grid width, grid height, floors, tile size x, tile size y)
            // and two int counts for the command cells and object cells.
            roomGridWidth = dataInputStream.readByte();
            roomGridHeight = dataInputStream.readByte();
            tileSizeX = dataInputStream.readByte();
            tileCountX = dataInputStream.readByte();
            tileCountY = dataInputStream.readByte();
            int commandCount = dataInputStream.readInt();
            tileDataCount = dataInputStream.readInt();
            // The tables are sized grid width * grid height * floors. Each listed cell is an int
            // index, a byte length and that many bytes.
            tileCommands = new byte[roomGridWidth * roomGridHeight * tileSizeX][];
            tileObjects = new byte[roomGridWidth * roomGridHeight * tileSizeX][];
            for (int i2 = 0; i2 < commandCount; i2++) {
                int cell = dataInputStream.readInt();
                byte length = dataInputStream.readByte();
                tileCommands[cell] = new byte[length];
                for (int j3 = 0; j3 < length; j3++) {
                    byte value = dataInputStream.readByte();
                    tileCommands[cell][j3] = value;
                }
            }

            for (int j2 = 0; j2 < tileDataCount; j2++) {
                int cell = dataInputStream.readInt();
                byte length = dataInputStream.readByte();
                tileObjects[cell] = new byte[length];
                for (int k4 = 0; k4 < length; k4++) {
                    byte value = dataInputStream.readByte();
                    tileObjects[cell][k4] = value;
                }
            }

            // A UTF string in the record is read and dropped.
            dataInputStream.readUTF();
            int monsterCount;
            // A monster count of -1 means the room has none. All the per-monster tables are then
            // nulled, which the monster code checks through monsterState.
            if ((monsterCount = dataInputStream.readInt()) != -1) {
                monsterPathLength = new int[monsterCount];
                monsterPathX = new int[monsterCount][];
                monsterPathY = new int[monsterCount][];
                monsterPatrol = new boolean[monsterCount];
                monsterMoving = new boolean[monsterCount];
                monsterState = new byte[monsterCount];
                monsterTileX = new byte[monsterCount];
                monsterTileY = new byte[monsterCount];
                monsterTileW = new byte[monsterCount];
                monsterTileH = new byte[monsterCount];
                monsterHasPath = new boolean[monsterCount];
                monsterDead = new boolean[monsterCount];
                monsterDying = new boolean[monsterCount];
                monsterSteps = new int[monsterCount];
                monsterLayer = new int[monsterCount];
                monsterTurnSteps = new int[monsterCount];
                monsterTurnElapsed = new float[monsterCount];
                monsterTurnLeft = new boolean[monsterCount];
                monsterChasing = new boolean[monsterCount];
                monsterSpeed = new int[monsterCount];
                monsterVelX = new int[monsterCount];
                monsterVelY = new int[monsterCount];
                monsterHealth = new int[monsterCount];
                monsterAngle = new float[monsterCount];
                monsterTargetAngle = new float[monsterCount];
                monsterX = new float[monsterCount];
                monsterY = new float[monsterCount];
                monsterPathIndex = new byte[monsterCount];
                monsterMoveElapsed = new float[monsterCount];
                monsterPathStep = new int[monsterCount];
                monsterType = new byte[monsterCount];
                monsterChaseTime = new int[monsterCount];
                monsterAnimMeshIndex = new int[monsterCount * 2];
                for (int l2 = 0; l2 < monsterCount; l2++) {
                    readMonster(dataInputStream, l2);
                }

            } else {
                monsterState = null;
                monsterPathLength = null;
                monsterPathX = (int[][]) null;
                monsterPathY = (int[][]) null;
                monsterPatrol = null;
                monsterMoving = null;
                monsterState = null;
                monsterTileX = null;
                monsterTileY = null;
                monsterTileW = null;
                monsterTileH = null;
                monsterHasPath = null;
                monsterDead = null;
                monsterDying = null;
                monsterSteps = null;
                monsterLayer = null;
                monsterTurnSteps = null;
                monsterTurnElapsed = null;
                monsterTurnLeft = null;
                monsterChasing = null;
                monsterSpeed = null;
                monsterVelX = null;
                monsterVelY = null;
                monsterHealth = null;
                monsterAngle = null;
                monsterTargetAngle = null;
                monsterX = null;
                monsterY = null;
                monsterPathIndex = null;
                monsterMoveElapsed = null;
                monsterPathStep = null;
                monsterType = null;
                monsterChaseTime = null;
                monsterAnimMeshIndex = null;
            }
            attackBusy = false;
            // Re-entering a room with the crossbow raised shows the crosshair and restarts the
            // draw from 0.
            if (crossbowMode == 1) {
                crosshair = true;
                chargeValue = 0;
            } else {
                crosshair = false;
            }
        } catch (Exception e) {
        }
        doorMeshCount = 0;
        // The true argument tells buildScene to place the monsters, and doorMeshCount restarts so
        // door ids begin at 600.
        buildScene(true, gauge);
        onGround = true;
    }

    private void readMonster(DataInputStream dataInputStream, int i) {
        try {
            // Monster record: a byte path length and that many int x,y pairs, a byte floor, a
            // boolean patrol, a byte speed, an int health, an int path step, a byte state, four
            // tile-box bytes, a boolean has-path and a byte type.
            monsterPathLength[i] = dataInputStream.readByte();
            monsterPathX[i] = new int[monsterPathLength[i]];
            monsterPathY[i] = new int[monsterPathLength[i]];
            for (int j = 0; j < monsterPathLength[i]; j++) {
                monsterPathX[i][j] = dataInputStream.readInt();
                monsterPathY[i][j] = dataInputStream.readInt();
            }

            monsterLayer[i] = dataInputStream.readByte();
            // The monster starts on its first waypoint. A path length of 0 throws here, and the
            // exception is caught and logged, so the slot's later fields keep their defaults.
            monsterX[i] = monsterPathX[i][0];
            monsterY[i] = monsterPathY[i][0];
            monsterPatrol[i] = dataInputStream.readBoolean();
            monsterSpeed[i] = dataInputStream.readByte();
            // Health scales with difficulty: a stored 100 becomes 300 at difficultyLevel 3.
            monsterHealth[i] = difficultyLevel * dataInputStream.readInt();
            monsterPathStep[i] = dataInputStream.readInt();
            monsterState[i] = dataInputStream.readByte();
            monsterTileX[i] = dataInputStream.readByte();
            monsterTileY[i] = dataInputStream.readByte();
            monsterTileW[i] = dataInputStream.readByte();
            monsterTileH[i] = dataInputStream.readByte();
            monsterDead[i] = false;
            monsterDying[i] = false;
            monsterHasPath[i] = dataInputStream.readBoolean();
            monsterType[i] = dataInputStream.readByte();
            // Type 1 monsters move at twice their stored speed, so 4 becomes 8.
            if (monsterType[i] == 1)
                monsterSpeed[i] += monsterSpeed[i];
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("exception in monster creation=").append(e).toString());
        }
    }

    private synchronized void updatePlayerMove() {
        int moveX = 0;
        int moveY = 0;
        // A zero frameTime means no time has passed yet, so nothing moves.
        if (frameTime == 0.0F)
            return;
        // At 33 ms per frame, moveSpeed is 5. The cap of 75 covers frames longer than about half a
        // second.
        moveSpeed = (int) (10.0F * deltaScale);
        if (moveSpeed > 75)
            moveSpeed = 75;
        // During a cutscene, movement comes from the cutscene steps instead, so input stops here
        // after moveSpeed is set.
        if (inCutscene)
            return;
        float speedFactor = 1.0F;
        if (crossbowMode == 1)
            speedFactor = 0.3F;
        int forward = 0;
        // Turning is 2 pi / 64, about 5.6 degrees per 66 ms, and about 1.7 degrees while aiming.
        if (turnLeftHeld)
            playerAngle -= speedFactor * 6.2831855F * deltaScale / 64.0F;
        if (turnRightHeld)
            playerAngle += speedFactor * 6.2831855F * deltaScale / 64.0F;
        // Pitch is in degrees, 10 per 66 ms, clamped to -45 looking up and 55 looking down.
        if (lookUpHeld) {
            float pitchStep = -speedFactor * 2.0F * 5.0F * deltaScale;
            if (playerPitch + pitchStep > -45F)
                playerPitch += pitchStep;
            else
                playerPitch = -45F;
        }
        if (lookDownHeld) {
            float pitchStep = speedFactor * 2.0F * 5.0F * deltaScale;
            if (playerPitch + pitchStep < 55F)
                playerPitch += pitchStep;
            else
                playerPitch = 55F;
        }
        // The facing vector scaled by moveSpeed. Strafing rotates it a quarter turn each way.
        int dirX = (int) (moveSpeed * Math.cos(playerAngle));
        int dirY = (int) (moveSpeed * Math.sin(playerAngle));
        // Each later movement key overwrites the earlier ones, so only one direction applies:
        // forward beats back, back beats either strafe, and strafe right beats strafe left.
        if (strafeLeftHeld) {
            moveX = (int) (dirX * COS_90 - dirY * SIN_90);
            moveY = (int) (dirX * SIN_90 + dirY * COS_90);
        }
        if (strafeRightHeld) {
            moveX = (int) (dirX * COS_NEG_90 - dirY * SIN_NEG_90);
            moveY = (int) (dirX * SIN_NEG_90 + dirY * COS_NEG_90);
        }
        if (moveBackHeld) {
            forward = moveSpeed;
            // ceilHypot(0, n) gives |n|, so back (forward = moveSpeed) and forward (forward =
            // -moveSpeed) both move moveSpeed units. The sign of forward matters only to the jump
            // push.
            moveX = -(int) (ceilHypot(0, forward) * Math.cos(playerAngle));
            moveY = -(int) (ceilHypot(0, forward) * Math.sin(playerAngle));
        }
        if (moveForwardHeld) {
            forward = -moveSpeed;
            moveX = (int) (ceilHypot(0, forward) * Math.cos(playerAngle));
            moveY = (int) (ceilHypot(0, forward) * Math.sin(playerAngle));
        }
        // A jump lasts until movePlayer finds the ground again. verticalSpeed starts at 5.5 only
        // while still on the ground.
        if (jumpPressed)
            jumping = true;
        if (jumping & onGround) {
            verticalSpeed = 5.5F;
            moveDeltaX = (int) (ceilHypot(forward, moveSpeed << 1) * Math.cos(playerAngle));
            moveDeltaY = (int) (ceilHypot(forward, moveSpeed << 1) * Math.sin(playerAngle));
        }
        // While a jump lasts it adds a push along the facing of ceilHypot(forward, 6 * moveSpeed).
        // With moveSpeed 5 and forward held (forward -5) that is 31 units per pass before the
        // clamp, and 30 standing still.
        if (!jumping) {
            moveDeltaX = 0.0F;
            moveDeltaY = 0.0F;
        } else if (jumping) {
            moveDeltaX = (int) (ceilHypot(forward, 6 * moveSpeed) * Math.cos(playerAngle));
            moveDeltaY = (int) (ceilHypot(forward, 6 * moveSpeed) * Math.sin(playerAngle));
        }
        // Sword swing: the hand plays 2310..2800 and a kind-3 event is queued. When the clip ends,
        // updateAnimations flags the event, and updateScripts does the hit test and plays
        // 2800..3300, whose end clears attackBusy. With the crossbow raised, the key lowers it
        // instead.
        if (attackSword & !attackBusy) {
            if (crossbowMode == 0) {
                attackBusy = true;
                swordActive = true;
                secondAttackActive = false;
                crossbowActive = false;
                setAnimation(2004, 2800, 2310);
                scriptedEvents = appendByteArray(scriptedEvents, new byte[]{3, 0, 0, 0});
            } else {
                setAnimation(2000, 7100, 6400);
                attackBusy = true;
                crossbowMode = 0;
            }
        }
        // Second attack follows the same path with hand times 1000..2000, a kind-2 event and a
        // 2000..2300 follow-through.
        if (secondAttack & !attackBusy) {
            if (crossbowMode == 0) {
                attackBusy = true;
                swordActive = false;
                secondAttackActive = true;
                crossbowActive = false;
                setAnimation(2004, 2000, 1000);
                scriptedEvents = appendByteArray(scriptedEvents, new byte[]{2, 0, 0, 0});
            } else {
                setAnimation(2000, 7100, 6400);
                attackBusy = true;
                crossbowMode = 0;
            }
        }
        // The fire key raises the crossbow when bolts remain: the hand plays 5600..6800.
        // updateAnimations then starts the load clip, and the crosshair appears when that ends.
        if (crossbowHeld & !attackBusy) {
            swordActive = false;
            secondAttackActive = false;
            crossbowActive = true;
            if (crossbowMode == 1) {
                // Charging stops once chargeValue / 4 exceeds 100. Steps of 24 run 0, 24, ... 384,
                // 408, and the first step starts the draw clip from 3200.
                if (chargeValue >> 2 <= 100) {
                    if (chargeValue == 0)
                        setAnimation(2000, 5500, 3200);
                    chargeValue += 24;
                }
            } else if (boltCount > 0) {
                crossbowRaised = true;
                attackBusy = true;
                setAnimation(2004, 6800, 5600);
                crossbowMode = 1;
            }
        } else {
            // This branch also runs while the key is held but an attack is busy, and the reset
            // below then drops any charge. Aiming and idle keeps the crossbow's idle pose.
            if (crossbowMode == 1 && !attackBusy)
                setAnimation(2000, 1600, 1601);
            // Releasing a full draw plays the shot sound and clip 5601..5900. The bolt leaves in
            // aimAtTarget when that clip ends.
            if (!crossbowHeld && chargeValue >= 400) {
                attackBusy = true;
                playSound((byte) 8);
                setAnimation(2000, 5900, 5601);
            }
            chargeValue = 0;
        }
        // Walk and jump push are summed, then clamped to 19 units per axis, so one call moves the
        // player at most 19 units each way.
        int stepX = moveX + (int) moveDeltaX;
        int stepY = moveY + (int) moveDeltaY;
        int clampedX;
        if (stepX < 0)
            clampedX = Math.max(-19, stepX);
        else
            clampedX = Math.min(19, stepX);
        int clampedY;
        if (stepY < 0)
            clampedY = Math.max(-19, stepY);
        else
            clampedY = Math.min(19, stepY);
        movePlayer(clampedX, clampedY);
    }

    private int tileX(int x) {
        // Converts world x to a tile column by integer division by the tile size. With tileCountX
        // 100, x 249 is column 2.
        return x / tileCountX;
    }

    private int tileY(int y) {
        return y / tileCountY;
    }

    private void damageMonster(int i) {
        // Armour triples the melee damage dealt to types 1 and 3.
        int ratio = 1;
        if (armoured)
            ratio = 3;
        // A melee hit makes the monster chase the player. A crossbow hit does not.
        if (!crossbowActive)
            monsterChasing[i] = true;
        switch (monsterType[i]) {
        // A type-0 monster loses health only to armoured melee hits, 40 each. Any melee hit
        // switches it to the flash texture for 250 ms.
        case 0:
            if (armoured) {
                if (swordActive) {
                    monsterHealth[i] -= 40;
                } else if (secondAttackActive) {
                    monsterHealth[i] -= 40;
                }
                if (!crossbowActive) {
                    SkinnedMesh ghostMesh = (SkinnedMesh) sceneRoot.find(500 + i);
                    Appearance ghostLook = ghostMesh.getAppearance(0);
                    ghostLook.setTexture(0, ghostTexture);
                    ghostFlashTimer = 0;
                    ghostFlashing = true;
                }
            }
            break;

        // Types 1 and 3 also replay the hit clip on their extra part (1200 + slot). A crossbow hit
        // takes 2000, more than any stored health times 3 that this code uses.
        case 1:
            animations = appendIntArray(animations, new int[]{1200 + i, 0, 0, 1000, 0, 0, 0});
            if (swordActive)
                monsterHealth[i] -= 50 * ratio;
            else if (secondAttackActive)
                monsterHealth[i] -= 40 * ratio;
            else if (crossbowActive)
                monsterHealth[i] -= 2000;
            break;

        case 3:
            animations = appendIntArray(animations, new int[]{1200 + i, 0, 0, 1000, 0, 0, 0});
            if (swordActive)
                monsterHealth[i] -= 60 * ratio;
            else if (secondAttackActive)
                monsterHealth[i] -= 120 * ratio;
            else if (crossbowActive)
                monsterHealth[i] -= 2000;
            break;

        default:
            break;
        }
        // Below zero, the monster starts dying: the death clip is started with a start time that
        // updateAnimations recognises (3200, or 8500 for type 0) to mark the monster dead when it
        // ends. The linked chest flag is set, the loot is added to the score and the type's sound
        // plays.
        if (monsterHealth[i] < 0) {
            monsterMoving[i] = true;
            monsterDying[i] = true;
            int loot = 40;
            int audioClip = 6;
            int deathTime = 3200;
            int deathAnim = 4900;
            if (monsterType[i] == 0) {
                loot = 80;
                deathAnim = 10000;
                deathTime = 8500;
                audioClip = 5;
            } else if (monsterType[i] == 1) {
                loot = 50;
                deathAnim = 4500;
                deathTime = 3200;
                audioClip = 4;
            } else if (monsterType[i] == 2) {
                deathAnim = 4900;
                deathTime = 3200;
            }
            setAnimation(500 + i, deathAnim, deathTime);
            int chestIndex = -1;
            for (int j = 0; j < chestOpened.length; j++) {
                boolean roomMatch = chestRoom[j] == currentLevel;
                boolean monsterMatch = chestMonster[j] == i;
                if (roomMatch & monsterMatch)
                    chestIndex = j;
            }

            score += loot;
            statusDirty = true;
            if (chestIndex >= 0)
                chestOpened[chestIndex] = true;
            playSound((byte) audioClip);
        }
    }

    private synchronized void movePlayer(int i, int j) {
        boolean moved = false;
        // Lava deals a tick every 500 ms: 25 when armoured, 200 on level 16, 50 elsewhere. One
        // second in lava unarmoured elsewhere costs 100.
        if (inLava) {
            damageTimer = (int) (damageTimer + frameTime);
            if (damageTimer >= 500) {
                if (armoured)
                    health -= 25;
                else if (currentLevel == 16)
                    health -= 200;
                else
                    health -= 50;
                hurtFlash = true;
                if (health > 0)
                    playSound((byte) 2);
                damageTimer = 0;
            }
        } else {
            damageTimer = 0;
        }
        // A healing pool adds 100 every 1.5 s, capped at 1000. It flashes only when health was
        // below 1000 before the tick.
        if (inHealPool) {
            healTimer = (int) (healTimer + frameTime);
            boolean flash = false;
            if (healTimer >= 1500) {
                if (health < 1000)
                    flash = true;
                health += 100;
                if (health > 1000)
                    health = 1000;
                if (flash) {
                    pickupFlash = true;
                    flashColor = 0xffffff;
                }
                healTimer = 0;
            }
        } else {
            healTimer = 0;
        }
        // These flags describe the tiles found by the sweeps below. Clearing them first means a
        // flag set on the last call does not carry over.
        hitCeiling = false;
        canClimb = false;
        onGround = false;
        inLava = false;
        inHealPool = false;
        // The floor used for tile lookups is the player's height in whole floors: 47 gives floor
        // 2.
        int layerTile = currentTile = (int) (playerHeight / 20F);
        // The player is a square from 37 below to 37 above the centre on each axis, with corners
        // ordered (low x, low y), (low x, high y), (high x, low y), (high x, high y).
        playerCornersX[0] = playerX - 37;
        playerCornersX[1] = playerX - 37;
        playerCornersX[2] = playerX + 37;
        playerCornersX[3] = playerX + 37;
        playerCornersY[0] = playerY - 37;
        playerCornersY[1] = playerY + 37;
        playerCornersY[2] = playerY - 37;
        playerCornersY[3] = playerY + 37;
        boolean canOccupy = true;
        int dx = 0;
        int stepX = 0;
        // The x move is swept one unit at a time, so a thin wall cannot be skipped. Each step
        // shifts all four corners, tests the tile under each corner, and stops at the first
        // blocked step.
        if (i > 0)
            stepX = 1;
        else if (i < 0)
            stepX = -1;
        if (i != 0) {
            int absDx = Math.abs(i);
            for (int step = 0; step < absDx & canOccupy; step++) {
                addToIntArray(playerCornersX, stepX);
                for (int corner = 0; corner < 4 & canOccupy; corner++)
                    canOccupy = canOccupy(tileX(playerCornersX[corner]), tileY(playerCornersY[corner]), layerTile);

                if (monsterState != null) {
                    int monsterCount = monsterState.length;
                    for (int m = 0; m < monsterCount && canOccupy; m++) {
                        if ((!monsterDead[m]) & (monsterType[m] != 0)) {
                            int layer = monsterLayer[m];
                            // Only monsters from one floor below to three floors above the
                            // player's floor can collide, and ghosts (type 0) never block.
                            if (currentTile == layer || currentTile == layer + 1 || currentTile == layer - 1 || currentTile == layer + 2 || currentTile == layer + 3) {
                                int halfH = MONSTER_STATS[monsterType[m]][1] >> 1;
                                int halfW = MONSTER_STATS[monsterType[m]][0] >> 1;
                                // The monster box is centred on its position, MONSTER_STATS width
                                // by height, passed as max x, min x, max y, min y.
                                if (!clearOfPlayer((int) monsterX[m] + halfW, (int) monsterX[m] - halfW,
                                        (int) monsterY[m] + halfH, (int) monsterY[m] - halfH)) {
                                    // A player three floors above a monster stands on it rather
                                    // than being stopped.
                                    if (currentTile == layer + 3)
                                        onGround = true;
                                    else
                                        canOccupy = false;
                                }
                            }
                        }
                    }
                }
                if (canOccupy) {
                    if (i > 0) {
                        dx++;
                        moved = true;
                    } else if (i < 0) {
                        dx--;
                        moved = true;
                    }
                }
            }
            // Only the steps that succeeded move the player, so a blocked sweep leaves the player
            // at the last free unit.
            playerX += dx;
        }
        // The y sweep starts from the corners as the x sweep left them, so the two axes are
        // resolved one after the other.
        canOccupy = true;
        int dy = 0;
        int stepY = 0;
        if (j > 0)
            stepY = 1;
        else if (j < 0)
            stepY = -1;
        if (j != 0) {
            int absDy = Math.abs(j);
            for (int step = 0; step < absDy & canOccupy; step++) {
                addToIntArray(playerCornersY, stepY);
                for (int corner = 0; corner < 4 & canOccupy; corner++)
                    canOccupy = canOccupy(tileX(playerCornersX[corner]), tileY(playerCornersY[corner]), layerTile);

                if (monsterState != null) {
                    int monsterCount = monsterState.length;
                    for (int m = 0; m < monsterCount; m++) {
                        if ((!monsterDead[m]) & (monsterType[m] != 0)) {
                            int layer = monsterLayer[m];
                            if (currentTile == layer || currentTile == layer + 1 || currentTile == layer + 1 || currentTile == layer - 1 || currentTile == layer + 2 || currentTile == layer + 3) {
                                int halfH = MONSTER_STATS[monsterType[m]][1] >> 1;
                                int halfW = MONSTER_STATS[monsterType[m]][0] >> 1;
                                if (!clearOfPlayer((int) monsterX[m] + halfW, (int) monsterX[m] - halfW,
                                        (int) monsterY[m] + halfH, (int) monsterY[m] - halfH)) {
                                    if (currentTile == layer + 3)
                                        onGround = true;
                                    else
                                        canOccupy = false;
                                }
                            }
                        }
                    }
                }
                if (canOccupy) {
                    if (j > 0) {
                        dy++;
                        moved = true;
                    } else if (j < 0) {
                        dy--;
                        moved = true;
                    }
                }
            }
            playerY += dy;
        }
        // One more tile test on the final corners, with its result ignored, refreshes onGround,
        // lava, healing and climbing for the position the player ended at.
        for (int corner = 0; corner < 4; corner++)
            canOccupy(tileX(playerCornersX[corner]), tileY(playerCornersY[corner]), layerTile);
        // Standing on a monster counts as ground even when no tile set onGround.
        if (monsterState != null) {
            int monsterCount = monsterState.length;
            for (int m = 0; m < monsterCount; m++) {
                if ((!monsterDead[m]) & (monsterType[m] != 0) && currentTile == monsterLayer[m] + 3) {
                    int halfH = MONSTER_STATS[monsterType[m]][1] >> 1;
                    int halfW = MONSTER_STATS[monsterType[m]][0] >> 1;
                    if (!clearOfPlayer((int) monsterX[m] + halfW, (int) monsterX[m] - halfW,
                            (int) monsterY[m] + halfH, (int) monsterY[m] - halfH))
                        onGround = true;
                }
            }
        }
        // Gravity takes 9.8 / 15, about 0.65, from the vertical speed per 66 ms.
        if (!onGround) {
            verticalSpeed -= 9.8F * (deltaScale / 15F);
        } else {
            jumping = false;
            // A ceiling stops upward motion once the player is more than 5 units above the floor
            // line.
            if (hitCeiling && playerHeight - currentTile * 20 > 5F)
                verticalSpeed = 0.0F;
            verticalSpeed = Math.max(0.0F, verticalSpeed);
            // At rest on the ground, a climb tile lifts the player one floor (+20). Otherwise the
            // height snaps down to its floor line, so 47.3 becomes 40.
            if ((!jumping) & (verticalSpeed == 0.0F)) {
                if (canClimb)
                    playerHeight += 20F;
                else
                    playerHeight = 20 * (int) (playerHeight / 20F);
            }
        }
        // Vertical movement is clamped to 19 units per pass, less than one floor of 20.
        float delta = verticalSpeed * deltaScale;
        float clamped;
        if (delta > 0.0F)
            clamped = Math.min(19F, delta);
        else
            clamped = Math.max(-19F, delta);
        playerHeight += clamped;
        // When the player neither moved nor attacked, the hand returns to its 0..1000 idle clip.
        if (!moved && (!attackBusy) & (!crossbowRaised))
            setAnimation(2004, 1000, 0);
    }

    /**
     * Runs the tile's command list for one corner of the player at column i, row j, floor k,
     * setting the floor and hazard flags, picking up items and starting doors as a side effect. It
     * returns false when a wall box from the list overlaps the player's corners.
     */
    private boolean canOccupy(int i, int j, int k) {
        boolean canOccupy = true;
        int xMax = 0;
        int xMin = 0;
        int yMax = 0;
        int yMin = 0;
        // Same index layout as the cell tables. A cell with no list does not block.
        int cell = k * roomGridWidth * roomGridHeight + j * roomGridWidth + i;
        if (tileCommands[cell] != null) {
            int count = tileCommands[cell].length;
            for (int idx = 0; idx < count && canOccupy; idx++) {
                boolean skipDoor = false;
                boolean blockingTile = false;
                switch (tileCommands[cell][idx]) {
                // Codes 0 to 3 are walls that may be doors: a 4-unit strip along the tile's high-y
                // edge (0), low-x edge (1), low-y edge (2) or high-x edge (3). They go through the
                // door check below.
                case 0:
                    xMax = tileCountX;
                    xMin = 0;
                    yMax = tileCountY;
                    yMin = tileCountY - 4;
                    blockingTile = true;
                    tileKind = 0;
                    break;

                case 1:
                    xMax = 4;
                    xMin = 0;
                    yMax = tileCountY;
                    yMin = 0;
                    blockingTile = true;
                    tileKind = 1;
                    break;

                case 2:
                    xMax = tileCountX;
                    xMin = 0;
                    yMax = 4;
                    yMin = 0;
                    blockingTile = true;
                    tileKind = 2;
                    break;

                case 3:
                    xMax = tileCountX;
                    xMin = tileCountX - 4;
                    yMax = tileCountY;
                    yMin = 0;
                    blockingTile = true;
                    tileKind = 3;
                    break;

                // Code 4 is floor: it sets onGround and never blocks.
                case 4:
                    onGround = true;
                    skipDoor = true;
                    break;

                // Codes 5 to 8 are the same four strips as plain walls, with no door check.
                case 5:
                    xMax = tileCountX;
                    xMin = tileCountX - 4;
                    yMax = tileCountY;
                    yMin = 0;
                    break;

                case 6:
                    xMax = 4;
                    xMin = 0;
                    yMax = tileCountY;
                    yMin = 0;
                    break;

                case 7:
                    xMax = tileCountX;
                    xMin = 0;
                    yMax = tileCountY;
                    yMin = tileCountY - 4;
                    break;

                case 8:
                    xMax = tileCountX;
                    xMin = 0;
                    yMax = 4;
                    yMin = 0;
                    break;

                // Code 9 blocks the middle third of the tile, which is 33..66 for a 100-unit tile.
                case 9:
                    xMax = (tileCountX << 1) / 3;
                    xMin = tileCountX / 3;
                    yMax = (tileCountY << 1) / 3;
                    yMin = tileCountY / 3;
                    break;

                // Codes 10, 11, 13 and 14 only set flags: ceiling, floor that can be climbed, lava
                // and healing pool.
                case 10:
                    hitCeiling = true;
                    skipDoor = true;
                    break;

                case 11:
                    onGround = true;
                    canClimb = true;
                    skipDoor = true;
                    break;

                case 13:
                    skipDoor = true;
                    inLava = true;
                    break;

                case 14:
                    inHealPool = true;
                    skipDoor = true;
                    break;

                // Pick-up codes 15 to 24 compute the middle-third box, but skipDoor keeps it from
                // blocking, so the player walks onto the item and pickUpItem takes it.
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    xMax = (tileCountX << 1) / 3;
                    xMin = tileCountX / 3;
                    yMax = (tileCountY << 1) / 3;
                    yMin = tileCountY / 3;
                    pickUpItem(cell, tileCommands[cell][idx]);
                    skipDoor = true;
                    break;

                // Code 25 is a scroll pick-up, which opens the scroll overlay through pickUpItem.
                case 25:
                    skipDoor = true;
                    pickUpItem(cell, 25);
                    break;

                // Codes 26 and 27 are door walls on the low-x and high-x edges. An armoured player
                // cannot open 26.
                case 26:
                    xMax = 4;
                    xMin = 0;
                    yMax = tileCountY;
                    yMin = 0;
                    blockingTile = true;
                    tileKind = 26;
                    break;

                case 27:
                    xMax = tileCountX;
                    xMin = tileCountX - 4;
                    yMax = tileCountY;
                    yMin = 0;
                    blockingTile = true;
                    tileKind = 27;
                    break;

                // Unknown codes neither block nor set anything.
                default:
                    skipDoor = true;
                    break;
                }
                // Touching a door wall while no door is opening looks up the door record for this
                // room and tile and checks its key.
                if (blockingTile & !doorOpened) {
                    boolean noDoorFound = true;
                    int doorIdx = 0;
                    // Door records are matched on room coordinates and tile position; the first
                    // match is used.
                    for (int d = 0; d < doorRoomX.length && noDoorFound; d++)
                        if (doorRoomX[d] == roomCoords(currentLevel)[0] && doorRoomY[d] == roomCoords(currentLevel)[1] && doorTileX[d] == i && doorTileY[d] == j) {
                            noDoorFound = false;
                            doorIdx = d;
                        }

                    boolean canOpen = true;
                    switch (doorLock[doorIdx]) {
                    case 0:
                        if (!goldKey)
                            canOpen = false;
                        break;

                    case 1:
                        if (!silverKey)
                            canOpen = false;
                        break;

                    case 2:
                        if (!bronzeKey)
                            canOpen = false;
                        break;

                    default:
                        break;
                    }
                    if (armoured & tileKind == 26)
                        canOpen = false;
                    // Opening plays the door sound, blocks input, queues the door mesh's clip with
                    // a kind-dependent time range, and queues a kind-0 event with the tile. When
                    // the clip ends, updateAnimations flags the event and updateScripts moves the
                    // player through.
                    if (canOpen) {
                        playSound((byte) 0);
                        inCutscene = true;
                        doorOpened = true;
                        int anim;
                        int animTime;
                        // Clip ranges by wall: 0..1000 for code 0, 2200..3200 for code 2,
                        // 1200..2200 for codes 1 and 26, and 3600..4600 for the others.
                        if (tileKind == 0) {
                            anim = 0;
                            animTime = 1000;
                        } else if (tileKind == 2) {
                            anim = 2200;
                            animTime = 3200;
                        } else if (tileKind != 1 && tileKind != 26) {
                            anim = 3600;
                            animTime = 4600;
                        } else {
                            anim = 1200;
                            animTime = 2200;
                        }
                        animations = appendIntArray(animations, new int[]{findDoorMesh(i, j), 0, 0, animTime, anim, 0, 0});
                        scriptedEvents = appendByteArray(scriptedEvents, new byte[]{0, (byte) i, (byte) j, 0});
                    }
                    // The door wall still blocks on this step. The player passes by way of the
                    // room change, not by walking through.
                    skipDoor = false;
                }
                // Local box bounds become world bounds. Code 1 at column 3 with 100-unit tiles
                // blocks x 300..304 across the whole tile in y.
                xMax += tileCountX * i;
                xMin += tileCountX * i;
                yMax += tileCountY * j;
                yMin += tileCountY * j;
                if (!skipDoor)
                    canOccupy = clearOfPlayer(xMax, xMin, yMax, yMin);
            }
        }
        return canOccupy;
    }

    // True when the box (maxX, minX, maxY, minY) does not overlap the player's corners.
    private boolean clearOfPlayer(int i, int j, int k, int l) {
        // Bounds are inclusive, so a box touching the player's edge counts as overlapping. It
        // returns false as soon as one test finds an overlap.
        boolean canOccupy = true;
        testCornersX[0] = i;
        testCornersX[1] = j;
        testCornersX[2] = j;
        testCornersX[3] = i;
        testCornersY[0] = k;
        testCornersY[1] = l;
        testCornersY[2] = k;
        testCornersY[3] = l;
        for (int corner = 0; corner < 4 && canOccupy; corner++) {
            // The first test asks whether a player corner lies inside the box, the second whether
            // a box corner lies inside the player's extent.
            if (((playerCornersX[corner] <= i) & (playerCornersX[corner] >= j)) && ((playerCornersY[corner] <= k) & (playerCornersY[corner] >= l)))
                canOccupy = false;
            if (((testCornersX[corner] <= maxOf(playerCornersX)) & (testCornersX[corner] >= minOf(playerCornersX))) && ((testCornersY[corner] <= maxOf(playerCornersY)) & (testCornersY[corner] >= minOf(playerCornersY))))
                canOccupy = false;
        }

        // Catches crossings where no corner lies inside: a box wider than the player in x that
        // sits within the player's y range, or the reverse. For example, a bar spanning x 400..600
        // and y 490..510 across a player at (500, 500) is caught here.
        if (canOccupy && (i >= maxOf(playerCornersX)) & (j <= minOf(playerCornersX)) & (k <= maxOf(playerCornersY)) & (l >= minOf(playerCornersY)))
            canOccupy = false;
        if (canOccupy && (maxOf(playerCornersX) >= i) & (minOf(playerCornersX) <= j) & (maxOf(playerCornersY) <= k) & (minOf(playerCornersY) >= l))
            canOccupy = false;
        return canOccupy;
    }

    private int[] roomCoords(int i) {
        // Room number to (column, row). With roomsPerRow 6, room 13 is column 1, row 2.
        int i2 = i / roomsPerRow;
        int j2 = i - i2 * roomsPerRow;
        return (new int[]{
                j2, i2
        });
    }

    private void buildScene(boolean flag, Gauge gauge) {
        // The old scene is released first, so borrowed meshes are back in their source worlds
        // before they are taken again.
        releaseScene();
        try {
            scriptedEvents = new byte[0][];
            animations = new int[0][];
            sceneRoot = null;
            // The tables are reset and the old world dropped before a new one is made, because the
            // previous scene's nodes are no longer referenced.
            System.gc();
            sceneRoot = new World();
            int rm = 0;
            spawnedItems = new int[0];
            spawnedMeshIds = new int[0];
            for (int i = 0; i < tileObjects.length; i++) {
                if (tileObjects[i] != null) {
                    for (int j = 0; j < tileObjects[i].length; j++) {
                        // Decodes the cell index back into floor, row and column. With an 8 by 6
                        // grid, cell 100 is floor 2 (100 / 48), row 0 and column 4.
                        byte floor = (byte) (i / (roomGridWidth * roomGridHeight));
                        byte row = (byte) ((i - floor * roomGridWidth * roomGridHeight) / roomGridWidth);
                        byte column = (byte) (i - floor * roomGridWidth * roomGridHeight - row * roomGridWidth);
                        // The loading gauge follows the cell index, capped at 75.
                        gauge.setValue(Math.min(i, 75));
                        switch (tileObjects[i][j]) {
                        // Codes 0 to 31 place wall pieces in four orientations of eight models
                        // each. 0..7 are turned 90 degrees at offset (width, half height), 8..15
                        // are turned 180 at (half width, height), 16..23 are turned 270 at (0,
                        // half height), and 24..31 are unturned at (half width, 0). The numbers
                        // after the world are object ids in that world.
                        case 0:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 66, basicScene, 59, 60, 65);
                            break;

                        case 1:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 111, basicScene, 104, 105, 110);
                            break;

                        case 2:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 133, basicScene, 126, 127, 132);
                            break;

                        case 3:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 89, basicScene, 87, 88, 65);
                            break;

                        case 4:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 77, basicScene, 70, 71, 76);
                            break;

                        case 5:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 122, basicScene, 115, 116, 121);
                            break;

                        case 6:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 100, basicScene, 93, 94, 99);
                            break;

                        case 7:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2, 90, 83, basicScene, 81, 82, 76);
                            break;

                        case 8:
                            placeMesh(column, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 66, basicScene, 59, 60, 65);
                            break;

                        // Some variants are shifted one or two tiles over, so a longer piece
                        // anchored in this cell lines up with its neighbours.
                        case 9:
                            placeMesh(column + 1, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 111, basicScene, 104, 105, 110);
                            break;

                        case 10:
                            placeMesh(column + 2, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 133, basicScene, 126, 127, 132);
                            break;

                        case 11:
                            placeMesh(column, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 89, basicScene, 87, 88, 65);
                            break;

                        case 12:
                            placeMesh(column, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 77, basicScene, 70, 71, 76);
                            break;

                        case 13:
                            placeMesh(column + 1, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 122, basicScene, 115, 116, 121);
                            break;

                        case 14:
                            placeMesh(column + 2, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 100, basicScene, 93, 94, 99);
                            break;

                        case 15:
                            placeMesh(column, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 83, basicScene, 81, 82, 76);
                            break;

                        case 16:
                            placeMesh(column, row, floor, 0, viewHalfHeight / 2, 270, 66, basicScene, 59, 60, 65);
                            break;

                        case 17:
                            placeMesh(column, row + 1, floor, 0, viewHalfHeight / 2, 270, 111, basicScene, 104, 105, 110);
                            break;

                        case 18:
                            placeMesh(column, row + 2, floor, 0, viewHalfHeight / 2, 270, 133, basicScene, 126, 127, 132);
                            break;

                        case 19:
                            placeMesh(column, row, floor, 0, viewHalfHeight / 2, 270, 89, basicScene, 87, 88, 65);
                            break;

                        case 20:
                            placeMesh(column, row, floor, 0, viewHalfHeight / 2, 270, 77, basicScene, 70, 71, 76);
                            break;

                        case 21:
                            placeMesh(column, row + 1, floor, 0, viewHalfHeight / 2, 270, 122, basicScene, 115, 116, 121);
                            break;

                        case 22:
                            placeMesh(column, row + 2, floor, 0, viewHalfHeight / 2, 270, 100, basicScene, 93, 94, 99);
                            break;

                        case 23:
                            placeMesh(column, row, floor, 0, viewHalfHeight / 2, 270, 83, basicScene, 81, 82, 76);
                            break;

                        case 24:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 66, basicScene, 59, 60, 65);
                            break;

                        case 25:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 111, basicScene, 104, 105, 110);
                            break;

                        case 26:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 133, basicScene, 126, 127, 132);
                            break;

                        case 27:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 89, basicScene, 87, 88, 65);
                            break;

                        case 28:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 77, basicScene, 70, 71, 76);
                            break;

                        case 29:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 122, basicScene, 115, 116, 121);
                            break;

                        case 30:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 100, basicScene, 93, 94, 99);
                            break;

                        case 31:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 83, basicScene, 81, 82, 76);
                            break;

                        case 32:
                            placeWallMesh(column, row, floor, 156, -1, basicScene, 0, 0, 0, 149, 150, 155);
                            break;

                        // Code 33 adds a light centred on this tile. The first light built also
                        // gives scrollWorld a brighter copy.
                        case 33:
                            sceneLight = new Light();
                            sceneLight.translate(column * viewHalfWidth, row * viewHalfHeight, 0.0F);
                            sceneLight.setMode(128);
                            sceneLight.setIntensity(0.9F);
                            sceneLight.setUserID(1000);
                            sceneRoot.addChild(sceneLight);
                            if (lightPending) {
                                lightPending = false;
                                Light scrollSceneLight;
                                (scrollSceneLight = (Light) sceneLight.duplicate()).setIntensity(1.2F);
                                scrollWorld.addChild(scrollSceneLight);
                            }
                            break;

                        case 34:
                            placeWallMesh(column, row, floor, 13, -1, sceneryWorld, 0, 0, 0, 6, 7, 12);
                            break;

                        case 36:
                            placeWallMesh(column, row, floor, 19, -1, sceneryWorld, 0, 0, 0, 17, 18, 12);
                            break;

                        case 37:
                            placeWallMesh(column, row, floor, 27, -1, basicScene, 0, 0, 0, 20, 21, 26);
                            break;

                        case 38:
                            placeWallMesh(column, row, floor, 139, -1, basicScene, 0, 0, 0, 137, 138, 26);
                            break;

                        case 39:
                            placeWallMesh(column, row, floor, 145, -1, basicScene, 0, 0, 0, 143, 144, 26);
                            break;

                        case 40:
                            placeWallMesh(column, row, floor, 49, -1, basicScene, 0, 0, 0, 42, 43, 48);
                            break;

                        case 41:
                            placeMesh(column, row, floor, viewHalfWidth / 2, 0, 0, 55, basicScene, 53, 54, 48);
                            break;

                        case 42:
                            placeMesh(column, row, floor, viewHalfWidth / 2, viewHalfHeight, 180, 55, basicScene, 53, 54, 48);
                            break;

                        case 43:
                            placeMesh(column, row, floor, 0, viewHalfHeight / 2, 270, 55, basicScene, 53, 54, 48);
                            break;

                        case 44:
                            placeMesh(column + 1, row, floor, 0, viewHalfHeight / 2, 270, 55, basicScene, 53, 54, 48);
                            break;

                        // Codes 45 to 48 place a door in one of four orientations. placeDoorLock
                        // adds a lock on it when its key has not been collected.
                        case 45:
                            placeMesh(column, row, floor, viewHalfWidth, viewHalfHeight / 2 + tileCountY / 2, 0, 16, basicScene, 9, 10, 15);
                            placeDoorLock(column, row, floor, viewHalfWidth / 2, viewHalfHeight / 2 + tileCountY / 2 + 20, 0, false, (byte) 0);
                            break;

                        case 46:
                            placeMesh(column, row, floor, 0, viewHalfHeight, 90, 16, basicScene, 9, 10, 15);
                            placeDoorLock(column, row, floor, -20, viewHalfHeight / 2, 90, false, (byte) 0);
                            break;

                        case 47:
                            placeMesh(column, row, floor, 0, 0, 180, 16, basicScene, 9, 10, 15);
                            placeDoorLock(column, row, floor, viewHalfWidth / 2, -20, 180, false, (byte) 0);
                            break;

                        case 48:
                            placeMesh(column, row, floor, viewHalfWidth, 0, 270, 16, basicScene, 9, 10, 15);
                            placeDoorLock(column, row, floor, 3 * viewHalfWidth / 2 - 30, tileCountY / 2, 270, false, (byte) 0);
                            break;

                        // Codes 49 to 54 and 61 to 65 are pick-ups. rm numbers them in placing
                        // order, and their meshes get ids 1400 + rm.
                        case 49:
                            placeRoomItems(19, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 17, 18, 12);
                            rm++;
                            break;

                        case 50:
                            placeRoomItems(25, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 23, 24, 12);
                            rm++;
                            break;

                        case 51:
                            placeRoomItems(49, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 47, 48, 36);
                            rm++;
                            break;

                        case 52:
                            placeRoomItems(43, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 41, 42, 36);
                            rm++;
                            break;

                        case 53:
                            placeRoomItems(37, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 29, 30, 36);
                            rm++;
                            break;

                        case 54:
                            placeRoomItems(13, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 6, 7, 12);
                            rm++;
                            break;

                        // Code 55 is a fountain: a static base plus a morphing mesh with id 2600,
                        // whose clip loops 0..2000.
                        case 55:
                            placeWallMesh(column, row, floor, 13, -1, fountainWorld, 0, 0, 0, 6, 7, 12);
                            placeMorphingMesh(column, row, floor, 27, 2600, fountainWorld);
                            animations = appendIntArray(animations, new int[]{2600, 0, 0, 2000, 0, 0, 1});
                            break;

                        case 56:
                            placeWallMesh(column, row, floor, 30, -1, sceneryWorld, 0, 0, 0, 23, 24, 29);
                            break;

                        case 57:
                            placeMesh(column, row, floor, tileCountX / 2, 0, 180, 38, basicScene, 31, 32, 37);
                            break;

                        case 58:
                            placeMesh(column, row + 1, floor, tileCountX / 2, 0, 0, 38, basicScene, 31, 32, 37);
                            break;

                        case 59:
                            placeMesh(column + 1, row, floor, 0, viewHalfHeight / 2, 270, 38, basicScene, 31, 32, 37);
                            break;

                        case 60:
                            placeMesh(column, row, floor, 0, viewHalfHeight / 2, 90, 38, basicScene, 31, 32, 37);
                            break;

                        case 61:
                            placeRoomItems(55, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 53, 54, 12);
                            rm++;
                            break;

                        case 62:
                            placeRoomItems(61, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 59, 60, 12);
                            rm++;
                            break;

                        case 63:
                            placeRoomItems(67, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 65, 66, 12);
                            rm++;
                            break;

                        // Code 64 places the crossbow pick-up one column over and raised, from
                        // crossbowWorld.
                        case 64:
                            placeRoomItems(56, (byte) (column + 1), row, floor, rm, i, crossbowWorld, viewHalfWidth / 2, viewHalfHeight / 2, 5, 54, 55, 45);
                            rm++;
                            break;

                        case 65:
                            placeRoomItems(78, column, row, floor, rm, i, collectablesWorld, 0, 0, 0, 71, 72, 77);
                            rm++;
                            break;

                        default:
                            break;
                        }
                    }
                }
            }

            // A light at tile (1, 2) is always added after the cells are placed, as well as any
            // from code 33.
            sceneLight = new Light();
            sceneLight.translate(1 * viewHalfWidth, 2 * viewHalfHeight, 0.0F);
            sceneLight.setMode(128);
            sceneLight.setIntensity(0.9F);
            sceneLight.setUserID(1000);
            sceneRoot.addChild(sceneLight);
            if (lightPending) {
                lightPending = false;
                Light scrollSceneLight;
                (scrollSceneLight = (Light) sceneLight.duplicate()).setIntensity(1.2F);
                scrollWorld.addChild(scrollSceneLight);
            }
            // The helmet is a new mesh, gold when armoured. The hand comes out of playerWorld by
            // id 63 when armoured and 41 otherwise.
            playerMeshId = 41;
            if (armoured) {
                helmetMesh = createMesh(playerWorld, 6, 7, 12);
                playerMeshId = 63;
            } else {
                helmetMesh = createMesh(playerWorld, 67, 68, 12);
            }
            helmetMesh.setTranslation(0.0F, 0.0F, 100000F);
            helmetMesh.setPickingEnable(false);
            helmetMesh.setUserID(2005);
            sceneRoot.addChild(helmetMesh);
            // The hand, crossbow and shot bolt are moved out of their source worlds, because a
            // node can have only one parent. They are parked 100000 units up until drawScene
            // positions them, and resetMeshes returns them under their original ids.
            handMesh = (SkinnedMesh) playerWorld.find(playerMeshId);
            playerWorld.removeChild(handMesh);
            handMesh.setTranslation(0.0F, 0.0F, 100000F);
            handMesh.setPickingEnable(false);
            handMesh.setUserID(2004);
            sceneRoot.addChild(handMesh);
            crossbowMesh = (SkinnedMesh) crossbowWorld.find(48);
            crossbowWorld.removeChild(crossbowMesh);
            crossbowMesh.setTranslation(0.0F, 0.0F, 100000F);
            crossbowMesh.setUserID(2000);
            crossbowMesh.setPickingEnable(false);
            // The bolt mesh and sword group stay inside the crossbow mesh. They are only given ids
            // so they can be found and shown or hidden.
            boltMesh = (Mesh) crossbowMesh.find(46);
            boltMesh.setUserID(2001);
            swordGroup = (Group) crossbowMesh.find(47);
            swordGroup.setUserID(2002);
            crossbowMesh.translate(0.0F, 0.0F, -40F);
            sceneRoot.addChild(crossbowMesh);
            shotBoltMesh = (Mesh) crossbowWorld.find(56);
            crossbowWorld.removeChild(shotBoltMesh);
            shotBoltMesh.setPickingEnable(false);
            shotBoltMesh.setUserID(2003);
            shotBoltMesh.setTranslation(0.0F, 0.0F, 100000F);
            sceneRoot.addChild(shotBoltMesh);
            // Base clips: the crossbow held at 0, and the hand's idle clip looping 0..1000.
            animations = appendIntArray(animations, new int[]{2000, 0, 0, 0, 0, 0, 0});
            animations = appendIntArray(animations, new int[]{2004, 0, 0, 1000, 0, 0, 1});
            // A room loaded while aiming resumes the aiming pose, with the crossbow idle and the
            // hand held at 6801.
            if (crossbowMode == 1) {
                setAnimation(2000, 1600, 1601);
                setAnimation(2004, 6801, 6801);
            }
            // The player camera is a duplicate, so the source camera stays in its world. Its id
            // 2700 is the one the death clip drives.
            playerCamera = (Camera) ((Camera) inEyesCameraWorld.find(8)).duplicate();
            playerCamera.setUserID(2700);
            sceneRoot.addChild(playerCamera);
            sceneRoot.setActiveCamera(playerCamera);
            int ghostsPlaced = 0;
            int skeletonsPlaced = 0;
            // Monsters are placed only when the caller asks for them. A monster whose linked chest
            // flag is set was killed earlier, so it is marked dead and not placed.
            if (flag && monsterState != null) {
                for (int i2 = 0; i2 < monsterState.length; i2++) {
                    int chestIndex = -1;
                    for (int j1 = 0; j1 < chestOpened.length; j1++) {
                        boolean roomMatch = chestRoom[j1] == currentLevel;
                        boolean monsterMatch = chestMonster[j1] == i2;
                        if (roomMatch & monsterMatch)
                            chestIndex = j1;
                    }

                    if (chestIndex < 0 || !chestOpened[chestIndex]) {
                        SkinnedMesh monsterMesh;
                        Mesh hitMesh;
                        // Only the first type-3 monster gets the skeleton mesh. Later ones take
                        // the generic mesh from monster.m3g and are retyped as 1, so all later
                        // code treats them as type 1.
                        if (monsterType[i2] == 3) {
                            if (skeletonsPlaced != 0) {
                                if (spareWorld == null)
                                    spareWorld = (World) Loader.load("/monster.m3g")[0];
                                monsterMesh = (SkinnedMesh) spareWorld.find(39);
                                hitMesh = (Mesh) spareWorld.find(59);
                                extraPartMesh = (Mesh) spareWorld.find(52);
                                animations = appendIntArray(animations, new int[]{500 + i2, 0, 0, 1100, 0, 0, 1});
                                monsterType[i2] = 1;
                                spareWorld.removeChild(monsterMesh);
                            } else {
                                skeletonsPlaced++;
                                if (skeletonWorld == null)
                                    skeletonWorld = (World) Loader.load("/Skeleton.m3g")[0];
                                monsterMesh = (SkinnedMesh) skeletonWorld.find(61);
                                extraPartMesh = (Mesh) skeletonWorld.find(74);
                                hitMesh = (Mesh) skeletonWorld.find(81);
                                animations = appendIntArray(animations, new int[]{500 + i2, 0, 0, 2000, 0, 0, 1});
                                skeletonWorld.removeChild(monsterMesh);
                            }
                        } else if (monsterType[i2] == 0) {
                            if (ghostsPlaced != 0) {
                                if (spareWorld == null)
                                    spareWorld = (World) Loader.load("/monster.m3g")[0];
                                monsterMesh = (SkinnedMesh) spareWorld.find(39);
                                hitMesh = (Mesh) spareWorld.find(59);
                                extraPartMesh = (Mesh) spareWorld.find(52);
                                animations = appendIntArray(animations, new int[]{500 + i2, 0, 0, 1100, 0, 0, 1});
                                monsterType[i2] = 1;
                                spareWorld.removeChild(monsterMesh);
                            } else {
                                ghostsPlaced++;
                                if (ghostWorld == null)
                                    ghostWorld = (World) Loader.load("/ghost.m3g")[0];
                                monsterMesh = (SkinnedMesh) ghostWorld.find(39);
                                extraPartMesh = null;
                                if (skeletonWorld == null)
                                    skeletonWorld = (World) Loader.load("/Skeleton.m3g")[0];
                                hitMesh = (Mesh) skeletonWorld.find(81);
                                animations = appendIntArray(animations, new int[]{500 + i2, 0, 0, 3000, 0, 0, 1});
                                ghostWorld.removeChild(monsterMesh);
                            }
                        } else {
                            if (spareWorld == null)
                                spareWorld = (World) Loader.load("/monster.m3g")[0];
                            monsterMesh = (SkinnedMesh) spareWorld.find(39);
                            hitMesh = (Mesh) spareWorld.find(59);
                            extraPartMesh = (Mesh) spareWorld.find(52);
                            animations = appendIntArray(animations, new int[]{500 + i2, 0, 0, 1100, 0, 0, 1});
                            spareWorld.removeChild(monsterMesh);
                        }
                        // Each monster is a group (1300 + slot) holding its visible mesh (500 +
                        // slot, not pickable), a pickable copy of the hit mesh (2100 + slot) that
                        // the ray picks look for, and an optional extra part (1200 + slot).
                        Group mainPart = new Group();
                        mainPart.setUserID(1300 + i2);
                        monsterMesh.setPickingEnable(false);
                        Mesh hitCopy = (Mesh) hitMesh.duplicate();
                        hitCopy.setUserID(2100 + i2);
                        monsterMesh.setUserID(500 + i2);
                        mainPart.addChild(monsterMesh);
                        mainPart.addChild(hitCopy);
                        if (extraPartMesh != null) {
                            Node extraCopy = (Mesh) extraPartMesh.duplicate();
                            extraCopy.setUserID(1200 + i2);
                            mainPart.addChild(extraCopy);
                            extraCopy.setPickingEnable(false);
                        }
                        // The monster's own looping clip was the last row appended, so its index
                        // is recorded for updateAnimations.
                        monsterAnimMeshIndex[i2] = animations.length - 1;
                        mainPart.setTranslation(monsterX[i2], monsterY[i2], (monsterLayer[i2] + 1) * viewDepth);
                        sceneRoot.addChild(mainPart);
                    } else {
                        monsterDead[i2] = true;
                    }
                }
            }

            // Intro setup: the intro mesh and a duplicate of its camera go into group 1800, turned
            // 90 degrees about Z and scaled to a third, and that camera becomes active. The intro
            // clips run 0..4000, and the end of 1700 hands the view to the player.
            if (introActive) {
                introMeshSwapped = true;
                introCamera = (Camera) ((Camera) introWorld.find(61)).duplicate();
                introCamera.setUserID(1700);
                SkinnedMesh cubeA2 = (SkinnedMesh) introWorld.find(56);
                introWorld.removeChild(cubeA2);
                cubeA2.setUserID(1900);
                Group cubeGroupB = new Group();
                cubeGroupB.setUserID(1800);
                cubeGroupB.addChild(cubeA2);
                cubeGroupB.addChild(introCamera);
                cubeGroupB.setOrientation(90F, 0.0F, 0.0F, 1.0F);
                sceneRoot.addChild(cubeGroupB);
                sceneRoot.setActiveCamera(introCamera);
                float[] proj = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
                Camera cameraProj = sceneRoot.getActiveCamera();
                cameraProj.getProjection(proj);
                needsProjectionSetup = false;
                proj[0] = 60F;
                proj[2] = 0.1F;
                proj[3] = 5000F;
                cameraProj.setPerspective(proj[0], proj[1], proj[2], proj[3]);
                animations = appendIntArray(animations, new int[]{1700, 0, 0, 4000, 0, 0, 0});
                animations = appendIntArray(animations, new int[]{1900, 0, 0, 4000, 0, 0, 0});
                cubeGroupB.scale(0.33F, 0.33F, 0.33F);
            }
            // Cutscene setup: the armour scenery and loot meshes (2207, 2208), a camera group
            // (2201), the skeleton (2202 in 2203) and the armour (2204 in 2205) parked 100000
            // units off, and a skull mesh (2206) with two duplicated tracks. The cutscene camera
            // becomes active.
            if (cutsceneActive) {
                cutsceneMeshSwapped = true;
                cutsceneStep = 0;
                placeWallMesh((byte) 6, (byte) 2, (byte) 0, 38, -1, armourWorld, 0, 0, 0, 31, 32, 37);
                placeWallMesh((byte) 6, (byte) 2, (byte) 0, 13, 2207, armourWorld, 0, 0, 7, 6, 7, 12);
                placeWallMesh((byte) 6, (byte) 2, (byte) 0, 27, 2208, armourWorld, 0, 0, 7, 20, 21, 12);
                cameraAnimCamera = (Camera) ((Camera) armourWorld.find(103)).duplicate();
                cameraAnimCamera.setUserID(2200);
                Group cubeGroupDA = new Group();
                cubeGroupDA.addChild(cameraAnimCamera);
                cubeGroupDA.setUserID(2201);
                cubeGroupDA.setOrientation(90F, 0.0F, 0.0F, 1.0F);
                SkinnedMesh cubeA2 = (SkinnedMesh) introWorld.find(56);
                introWorld.removeChild(cubeA2);
                cubeA2.setUserID(2202);
                Group cubeGroupDB = new Group();
                cubeGroupDB.setUserID(2203);
                cubeGroupDB.addChild(cubeA2);
                cubeGroupDB.setOrientation(90F, 0.0F, 0.0F, 1.0F);
                cubeGroupDB.setTranslation(0.0F, 0.0F, 100000F);
                animations = appendIntArray(animations, new int[]{2201, 0, 0, 1500, 0, 0, 0});
                SkinnedMesh cubeA3 = (SkinnedMesh) armourWorld.find(98);
                armourWorld.removeChild(cubeA3);
                cubeA3.setUserID(2204);
                Group cubeGroupXA = new Group();
                cubeGroupXA.setTranslation(0.0F, 0.0F, 100000F);
                cubeGroupXA.setUserID(2205);
                cubeGroupXA.addChild(cubeA3);
                cubeGroupXA.setOrientation(90F, 0.0F, 0.0F, 1.0F);
                Mesh skullMesh = createMesh(armourWorld, 45, 46, 52);
                skullMesh.addAnimationTrack((AnimationTrack) armourWorld.find(40).duplicate());
                skullMesh.addAnimationTrack((AnimationTrack) armourWorld.find(42).duplicate());
                skullMesh.setUserID(2206);
                skullMesh.setTranslation(500F, 350F, 0.0F);
                sceneRoot.addChild(cubeGroupDB);
                sceneRoot.addChild(cubeGroupXA);
                sceneRoot.addChild(cubeGroupDA);
                sceneRoot.addChild(skullMesh);
                needsProjectionSetup = true;
                sceneRoot.setActiveCamera(cameraAnimCamera);
            }
            // Set again for every build, so the first drawn frame applies near 1.1 and far 50000
            // to whichever camera is active, including the intro camera set up above.
            needsProjectionSetup = true;
            sceneReady = true;
            // Marks the scene drawable and asks run() to use 10 ms for the first frame, so the
            // build time does not become a movement step.
            frameTime = 10F;
            resetFrameTime = true;
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("error=").append(e).toString());
        }
    }

    private void placeMesh(int column, int row, int floor, int offsetX, int offsetY, int rotation, int modelId, World world, int vertexId, int stripId, int appearanceId) {
        try {
            // The mesh has its own copies of the buffer, strips and appearance, so the polygon
            // mode can be set here without touching the source world.
            Mesh mesh = createMesh(world, vertexId, stripId, appearanceId);
            mesh.setPickingEnable(false);
            try {
                tileAppearance = mesh.getAppearance(0);
                tilePolygonMode = tileAppearance.getPolygonMode();
                if (modelId == 16)
                    tilePolygonMode.setPerspectiveCorrectionEnable(true);
                else
                    tilePolygonMode.setPerspectiveCorrectionEnable(true);
                tilePolygonMode.setShading(164);
                tilePolygonMode.setCulling(162);
                tileAppearance.setPolygonMode(tilePolygonMode);
                mesh.setAppearance(0, tileAppearance);
            } catch (Exception e) {
            }
            // The turn about Z is applied before the offset translation, so the offset is given in
            // the piece's turned frame. Models 133, 16 and 55 are also stood up 90 degrees about
            // X.
            if (rotation != 0)
                mesh.preRotate(rotation, 0.0F, 0.0F, 1.0F);
            mesh.translate(offsetX, offsetY, 100F);
            if (modelId == 133 || modelId == 16 || modelId == 55)
                mesh.postRotate(90F, 1.0F, 0.0F, 0.0F);
            // Model 16 is a door. It gets its own track and controller copies from the world, the
            // next 600-range id, and an entry in doorMeshX/Y so canOccupy can find it by tile.
            if (modelId == 16) {
                attachAnimation(world, mesh, 5, 4);
                mesh.setUserID(600 + doorMeshCount);
                byte doorColumn = (byte) column;
                byte doorRow = (byte) row;
                if (doorMeshCount == 0) {
                    doorMeshX = new byte[]{doorColumn};
                    doorMeshY = new byte[]{doorRow};
                } else {
                    doorMeshX = appendByte(doorMeshX, doorColumn);
                    doorMeshY = appendByte(doorMeshY, doorRow);
                }
                doorMeshCount++;
                // Moves the piece to its tile and floor. Column 3, row 2, floor 1 with the default
                // spacing gives (300, 200, 50).
                mesh.translate(column * viewHalfWidth, row * viewHalfHeight, floor * viewDepth);
            } else {
                mesh.translate(column * viewHalfWidth, row * viewHalfHeight, floor * viewDepth);
            }
            // Models 55 and 49 sit two floors lower. Pieces from doorlockWorld are stood up like
            // the doors.
            if (modelId != 55 && modelId != 49) {
                if (world.equals(doorlockWorld))
                    mesh.postRotate(90F, 1.0F, 0.0F, 0.0F);
            } else {
                mesh.translate(0.0F, 0.0F, -viewDepth * 2);
            }
            sceneRoot.addChild(mesh);
        } catch (Exception e) {
        }
    }

    private static void attachAnimation(World world, Mesh mesh, int meshIndex, int controllerIndex) {
        // Copies both the track and the controller, so each door's clip runs on its own timing.
        AnimationController controller = (AnimationController) world.find(controllerIndex).duplicate();
        AnimationTrack track;
        (track = (AnimationTrack) world.find(meshIndex).duplicate()).setController(controller);
        mesh.addAnimationTrack(track);
    }

    private int findDoorMesh(int column, int row) {
        // Door mesh id for a tile, or -1 when no door mesh was placed there.
        for (int door = 0; door < doorMeshX.length; door++)
            if (doorMeshX[door] == column && doorMeshY[door] == row)
                return door + 600;

        return -1;
    }

    // Places the lock mesh on a door whose key the player does not hold yet.
    private void placeDoorLock(int j, int k, int l, int i1, int j1, int k1, boolean flag,
            byte byte1) {
        // Finds the door record for this room and tile, then uses the model ids for the lock that
        // matches the door's key. When the key is held, nothing is placed.
        boolean flag2 = true;
        int i2 = 0;
        for (int j2 = 0; j2 < doorRoomX.length && flag2; j2++)
            if (doorRoomX[j2] == roomCoords(currentLevel)[0] && doorRoomY[j2] == roomCoords(currentLevel)[1] && doorTileX[j2] == j && doorTileY[j2] == k) {
                flag2 = false;
                i2 = j2;
            }

        int l2 = -1;
        int k3 = -1;
        int j4 = -1;
        switch (doorLock[i2]) {
        case 0:
            if (!goldKey) {
                l2 = 13;
                k3 = 12;
                j4 = 6;
            }
            break;

        case 1:
            if (!silverKey) {
                l2 = 35;
                k3 = 34;
                j4 = 28;
            }
            break;

        case 2:
            if (!bronzeKey) {
                l2 = 24;
                k3 = 23;
                j4 = 17;
            }
            break;

        default:
            break;
        }
        if (l2 != -1)
            placeMesh(j, k, l, i1, j1, k1, l2, doorlockWorld, j4, j4 + 1, k3);
    }

    private void placeMorphingMesh(byte column, byte row, byte floor, int meshId, int userId, World world) {
        // The morphing mesh is duplicated, so the source stays in its world, and then moved to the
        // tile's corner.
        MorphingMesh original = (MorphingMesh) world.find(meshId);
        MorphingMesh clone;
        (clone = (MorphingMesh) original.duplicate()).translate(column * viewHalfWidth, row * viewHalfHeight, floor * viewDepth);
        if (userId != -1)
            clone.setUserID(userId);
        sceneRoot.addChild(clone);
    }

    private static Mesh createMesh(World world, int vertexId, int stripId, int appearanceId) {
        Mesh mesh;
        // Duplicates the vertex buffer, strip array and appearance found by id, so every placed
        // mesh owns its parts. A missing id throws from the find result.
        VertexBuffer vB = (VertexBuffer) world.find(vertexId).duplicate();
        TriangleStripArray tSA = (TriangleStripArray) world.find(stripId).duplicate();
        Appearance aP = (Appearance) world.find(appearanceId).duplicate();
        mesh = new Mesh(vB, tSA, aP);
        return mesh;
    }

    private void placeWallMesh(byte column, byte row, byte floor, int modelId, int userId, World world, int offsetX, int offsetY, int offsetZ, int vertexId, int stripId, int appearanceId)
    {
        // Pieces are centred in their tile. Column 2, row 1, floor 0 with the defaults gives (250,
        // 150, 0) before the offsets.
        Mesh mesh = createMesh(world, vertexId, stripId, appearanceId);
        mesh.translate(column * viewHalfWidth + viewHalfWidth / 2 + offsetX, row * viewHalfHeight + viewHalfHeight / 2 + offsetY, floor * viewDepth + offsetZ);
        mesh.setPickingEnable(false);
        try
        {
            tileAppearance = mesh.getAppearance(0);
            tilePolygonMode = tileAppearance.getPolygonMode();
            tilePolygonMode.setPerspectiveCorrectionEnable(true);
            tilePolygonMode.setShading(164);
            tilePolygonMode.setCulling(162);
            tileAppearance.setPolygonMode(tilePolygonMode);
            mesh.setAppearance(0, tileAppearance);
        }
        catch(Exception exception) { }
        if(userId != -1)
            mesh.setUserID(userId);
        // Pieces from these worlds are moved back half a tile toward the corner. Three collectable
        // models are also doubled in size and moved a further 50 back, and crossbow pieces are
        // raised 10 and turned about Y.
        if(world.equals(collectablesWorld) || world.equals(sceneryWorld) || world.equals(fountainWorld) || world.equals(crossbowWorld) || world.equals(armourWorld))
        {
            mesh.translate(-tileCountX / 2, -tileCountY / 2, 0.0F);
            if(world.equals(collectablesWorld) && (modelId == 55 || modelId == 67 || modelId == 61))
            {
                mesh.scale(2.0F, 2.0F, 2.0F);
                mesh.translate(-50F, -50F, 0.0F);
            } else
            if(world.equals(crossbowWorld))
            {
                mesh.translate(0.0F, 0.0F, 10F);
                mesh.postRotate(90F, 0.0F, 1.0F, 0.0F);
            }
        }
        sceneRoot.addChild(mesh);
    }

    private void placeRoomItems(int modelId, byte column, byte row, byte floor, int itemIndex, int cell, World world, int offsetX, int offsetY, int offsetZ, int vertexId, int stripId, int appearanceId)
    {
        // Places one mesh for each untaken item record in this room whose cell matches, and
        // records the cell and mesh id so pickUpItem can remove it.
        for(int item = 0; item < itemId.length; item++)
            if(((itemRoom[item] == currentLevel) & (itemId[item] == cell)) && !itemTaken[item])
            {
                placeWallMesh(column, row, floor, modelId, 1400 + itemIndex, world, offsetX, offsetY, offsetZ, vertexId, stripId, appearanceId);
                spawnedItems = appendInt(spawnedItems, cell);
                spawnedMeshIds = appendInt(spawnedMeshIds, 1400 + itemIndex);
            }

    }

    private void pickUpItem(int p, int q)
    {
        // Applies every untaken item record in this room at cell p, using the tile code q to
        // decide the effect.
        for(int r = 0; r < itemId.length; r++)
        {
            if(itemRoom[r] != currentLevel || itemId[r] != p || itemTaken[r])
                continue;
            boolean quantity = false;
            switch(q)
            {
            // A health potion adds 400, capped at 1000. At full health it is left on the floor,
            // because quantity stays false.
            case 15:
                if(health < 1000)
                {
                    health += 400;
                    if(health > 1000)
                        health = 1000;
                    quantity = true;
                    flashColor = 0xffffff;
                }
                break;

            // Treasure codes add 10 to 50 to the score, each with its own flash colour.
            case 16:
                score += 10;
                flashColor = 7820595;
                quantity = true;
                break;

            case 17:
                score += 30;
                flashColor = 14736912;
                quantity = true;
                break;

            case 18:
                score += 40;
                flashColor = 0xffffff;
                quantity = true;
                break;

            case 19:
                score += 50;
                quantity = true;
                flashColor = 7330159;
                break;

            case 20:
                flashColor = 4210943;
                score += 20;
                quantity = true;
                break;

            // Keys set their flag, show a message from strings (4 gold, 3 silver, 2 bronze) and
            // redraw the top HUD.
            case 21:
                flashColor = 14736912;
                messageText = wrapText(strings[4], screenWidth);
                goldKey = true;
                messageShowing = true;
                messageTimer = 0;
                hudDirty = true;
                quantity = true;
                break;

            case 22:
                System.out.println("silver!");
                flashColor = 12632256;
                messageText = wrapText(strings[3], screenWidth);
                silverKey = true;
                messageShowing = true;
                quantity = true;
                messageTimer = 0;
                hudDirty = true;
                break;

            case 23:
                flashColor = 7820595;
                messageText = wrapText(strings[2], screenWidth);
                messageShowing = true;
                bronzeKey = true;
                quantity = true;
                messageTimer = 0;
                hudDirty = true;
                break;

            // A bolt pick-up shows the loaded bolt again if the quiver was empty.
            case 24:
                if(boltCount == 0)
                    boltMesh.setRenderingEnable(true);
                flashColor = 0xffffff;
                boltCount++;
                messageTimer = 0;
                hudDirty = true;
                quantity = true;
                break;

            // A scroll opens the overlay. The cell is split into floor, row and column, and the
            // matching trigger picks text 7 + index, capped at 15. With no matching trigger, the
            // previous text index is kept.
            case 25:
            {
                quantity = true;
                scrollOpen = true;
                boolean searching = true;
                byte byte1 = (byte)(p / (roomGridWidth * roomGridHeight));
                byte byte2 = (byte)((p - byte1 * roomGridWidth * roomGridHeight) / roomGridWidth);
                byte byte3 = (byte)(p - byte1 * roomGridWidth * roomGridHeight - byte2 * roomGridWidth);
                for(int item = 0; item < triggerRoomX.length && searching; item++)
                    if(triggerRoomX[item] == roomCoords(currentLevel)[0] && triggerRoomY[item] == roomCoords(currentLevel)[1] && triggerTileX[item] == byte3 && triggerTileY[item] == byte2 && triggerFloor[item] == byte1)
                    {
                        searching = false;
                        scrollTextIndex = item + 7;
                    }

                if(scrollTextIndex > 15)
                    scrollTextIndex = 15;
                scrollStage = 0;
                statusDirty = true;
                hudDirty = true;
                break;
            }

            default:
                break;
            }
            // A taken item plays the pick-up sound (scrolls play their own), is marked taken,
            // flashes, and has the first mesh recorded for its cell removed from the scene.
            if(quantity)
            {
                boolean searching = true;
                if(q != 25)
                    playSound((byte)7);
                itemTaken[r] = true;
                pickupFlash = true;
                for(int s = 0; (s < spawnedItems.length) & searching; s++)
                    if(spawnedItems[s] == p)
                    {
                        searching = false;
                        Mesh itemMesh = (Mesh) sceneRoot.find(spawnedMeshIds[s]);
                        sceneRoot.removeChild(itemMesh);
                    }

            }
        }

    }

    private synchronized void aimAtTarget()
    {
        // The shot bolt starts at the eye with the camera's orientation, and drawScene moves it
        // from then on.
        Transform crossbowAimAt = new Transform();
        float pAngleTrans = playerAngle / 6.2831855F * 360.0F;
        float cppqA[] = quatMultiply(axisAngleQuat(pAngleTrans + 90F, 0, 1, 0), axisAngleQuat(playerPitch, 1, 0, 0));
        crossbowAimAt.postRotateQuat(cppqA[0], cppqA[1], cppqA[2], cppqA[3]);
        shotBoltMesh.setTransform(crossbowAimAt);
        shotBoltMesh.setTranslation(playerX, playerY, 150F + viewDepth * playerHeight / 20F);
        boltFlying = true;
        boltDrop = 0;
        float pickRay[] = new float[6];
        RayIntersection intersection = new RayIntersection();
        // Each of the five pick rays that hits a living monster's hit mesh damages it, so one shot
        // can hit the same monster more than once, each time for crossbow damage.
        for(int ray = 0; ray < pickRayX.length; ray++)
            if(sceneRoot.pick(-1, pickRayX[ray], pickRayY[ray], playerCamera, intersection))
            {
                intersection.getRay(pickRay);
                Node intersected;
                if((intersected = intersection.getIntersected()) instanceof Mesh && monsterState != null)
                {
                    for(int monster = 0; monster < monsterState.length; monster++)
                        if(!monsterDead[monster] && !monsterDying[monster] && intersected.getUserID() == 2100 + monster)
                            damageMonster(monster);

                }
            }

    }

    private static int minOf(int i[])
    {
        // Smallest element. One element returns itself, and an empty array throws.
        int j = i[0];
        if(i.length != 1)
        {
            for(int k = 1; k < i.length; k++)
                if(i[k] < j)
                    j = i[k];

        }
        return j;
    }

    private static int maxOf(int i[])
    {
        // Largest element, with the same rules as minOf.
        int j = i[0];
        if(i.length != 1)
        {
            for(int k = 1; k < i.length; k++)
                if(i[k] > j)
                    j = i[k];

        }
        return j;
    }

    // Smallest integer not below max(i, j) whose square reaches i*i + j*j.
    private static int ceilHypot(int i, int j)
    {
        // ceilHypot(3, 4): it starts at 4, then 16 < 25 leads to 5 and 25 is not below 25, so it
        // returns 5. It counts up one at a time, so the loop runs about 0.41 times the larger
        // argument at most. With i = 0 it returns |j|.
        int k = Math.max(i, j);
        int l = i * i + j * j;
        int i1 = k;
        boolean flag1 = true;
        while(flag1)
            if(i1 * i1 < l)
            {
                i1++;
            } else
            {
                l = i1;
                flag1 = false;
            }
        return l;
    }

    private static int[] addToIntArray(int i[], int j)
    {
        // Adds j to every element in place and returns the same array.
        for(int k = 0; k < i.length; k++)
            i[k] += j;

        return i;
    }

    // Odd-power series x - x^3/3 + x^5/5 - x^7/7.
    private static float atanSeries(float f)
    {
        // For x = 0.2 the sum is 0.2 - 0.0026667 + 0.000064 - 0.0000018, about 0.1973955, against
        // a true arctangent of 0.1973956. The error grows quickly beyond about 0.45.
        float f9 = f * f;
        float f8 = f;
        float f6 = f;
        boolean add = false;
        for(int f10 = 1; f10 < 4; f10++)
        {
            f6 *= f9;
            if(add)
                f8 += f6 / (2 * f10 + 1);
            else
                f8 -= f6 / (2 * f10 + 1);
            add = !add;
        }

        return f8;
    }

    private static float atanApprox(float f)
    {
        int sign = 1;
        float f1;
        if(f < 0.0F)
            sign = -1;
        float f2;
        f2 = Math.abs(f);
        // Splits the range so the series only sees small arguments, using atan(x) = atan(c) +
        // atan((x - c) / (1 + cx)) with c = 0.5, 1 and 1.5, whose arctangents are the constants.
        // Above 2.4375 it uses pi/2 + atan(-1/x). For x = 2 that is 0.98279375 +
        // atanSeries(0.125), about 1.10715.
        if(f2 <= 0.4375F)
            f1 = atanSeries(f2);
        else
        if(f2 <= 0.6875F)
            f1 = 0.4636476F + atanSeries((f2 - 0.5F) / (1.0F + f2 / 2.0F));
        else
        if(f2 <= 1.1875F)
            f1 = 0.7853982F + atanSeries((f2 - 1.0F) / (1.0F + f2));
        else
        if(f2 <= 2.4375F)
            f1 = 0.98279375F + atanSeries((f2 - 1.5F) / (1.0F + 1.5F * f2));
        else
            f1 = 1.5707964F + atanSeries(-1F / f2);
        // The result lies in (-pi/2, pi/2). Callers add pi when the x difference is negative to
        // get the full heading.
        return sign * f1;
    }

    private static float[] axisAngleQuat(float a, int x, int y, int z)
    {
        // Angle in degrees about a unit axis, as (x, y, z, w) = (axis * sin(a/2), cos(a/2)). 90
        // degrees about Z gives (0, 0, 0.7071, 0.7071).
        double halfRadians = Math.toRadians(a) / 2.0;
        float quat[] = new float[4];
        quat[0] = (float)Math.sin(halfRadians) * x;
        quat[1] = (float)Math.sin(halfRadians) * y;
        quat[2] = (float)Math.sin(halfRadians) * z;
        quat[3] = (float)Math.cos(halfRadians);
        return quat;
    }

    private static float[] quatMultiply(float quatA[], float quatB[])
    {
        // Hamilton product A·B in (x, y, z, w) order. Multiplying the 90-degree Z turn by itself
        // gives (0, 0, 1, 0), a half turn.
        float result[] = new float[4];
        result[0] = (quatA[3] * quatB[0] + quatA[0] * quatB[3] + quatA[1] * quatB[2]) - quatA[2] * quatB[1];
        result[1] = (quatA[3] * quatB[1] + quatA[1] * quatB[3] + quatA[2] * quatB[0]) - quatA[0] * quatB[2];
        result[2] = (quatA[3] * quatB[2] + quatA[2] * quatB[3] + quatA[0] * quatB[1]) - quatA[1] * quatB[0];
        result[3] = quatA[3] * quatB[3] - quatA[0] * quatB[0] - quatA[1] * quatB[1] - quatA[2] * quatB[2];
        return result;
    }

    private static final int[] appendInt(int src[], int value)
    {
        // Returns a new array one longer, with the value at the end. Callers must store the
        // returned reference, because src is not changed.
        int result[] = new int[src.length + 1];
        result[src.length] = value;
        System.arraycopy(src, 0, result, 0, src.length);
        return result;
    }

    private static final byte[] appendByte(byte src[], byte value)
    {
        byte result[] = new byte[src.length + 1];
        result[src.length] = value;
        System.arraycopy(src, 0, result, 0, src.length);
        return result;
    }

    private static final byte[][] appendByteArray(byte array[][], byte row[])
    {
        byte result[][] = new byte[array.length + 1][];
        result[array.length] = row;
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    private static final int[][] appendIntArray(int array[][], int row[])
    {
        int result[][] = new int[array.length + 1][];
        result[array.length] = row;
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    // Animation entries: {userId, phase, time, endTime, startTime, eventIndex, loop}.
    private void setAnimation(int meshId, int endTime, int startTime)
    {
        // Restarts the first row with this id. The row plays from startTime toward endTime, and
        // phase 0 makes the next updateAnimations pass pose the node at the start first. With no
        // matching row, nothing changes.
        boolean found = true;
        for(int idx = 0; idx < animations.length && found; idx++)
        {
            currentAnim = animations[idx];
            if(currentAnim[0] == meshId)
            {
                found = false;
                currentAnim[2] = startTime;
                currentAnim[4] = startTime;
                currentAnim[3] = endTime;
                currentAnim[1] = 0;
            }
        }

    }

    private static synchronized int[][] removeIntArrayAt(int source[][], int index)
    {
        // Nulls the slot in the old array and returns a new array without that row. Removing while
        // iterating shifts the later rows down by one.
        source[index] = null;
        int newLength = source.length;
        if(--newLength == 0)
            return new int[0][];
        int result[][] = new int[newLength][];
        if(index == source.length - 1)
            System.arraycopy(source, 0, result, 0, source.length - 1);
        else
        if(index == 0)
            System.arraycopy(source, 1, result, 0, source.length - 1);
        else
        {
            System.arraycopy(source, 0, result, 0, index);
            System.arraycopy(source, index + 1, result, index, (source.length - 1) - index);
        }
        return result;
    }

    private static synchronized byte[][] removeByteArrayAt(byte source[][], int index)
    {
        // Byte-row version of removeIntArrayAt, used for finished events.
        source[index] = null;
        int newLength = source.length;
        if(--newLength == 0)
            return new byte[0][];
        byte result[][] = new byte[newLength][];
        if(index == source.length - 1)
            System.arraycopy(source, 0, result, 0, source.length - 1);
        else
        if(index == 0)
            System.arraycopy(source, 1, result, 0, source.length - 1);
        else
        {
            System.arraycopy(source, 0, result, 0, index);
            System.arraycopy(source, index + 1, result, index, (source.length - 1) - index);
        }
        return result;
    }

    public final void loadAssets(Gauge gauge)
    {
        // Loads all images, worlds and sounds before any room is built, moving the gauge as it
        // goes. A failure stops loading at that point and is only logged.
        try
        {
            smallOptionsImage = Image.createImage("/smallOptions.png");
            statusBarTopImage = Image.createImage("/statusBarTop.png");
            statusBarBottomImage = Image.createImage("/statusBarBottom.png");
            healthBarImage = Image.createImage("/healthBar.png");
            goldKeyImage = Image.createImage("/GoldKey.png");
            bronzeKeyImage = Image.createImage("/BronzeKey.png");
            silverKeyImage = Image.createImage("/SilverKey.png");
            goldSwordImage = Image.createImage("/GoldSword.png");
            goldHelmetImage = Image.createImage("/goldHelmet.png");
            introWorld = (World)Loader.load("/intro.m3g")[0];
            gauge.setValue(67);
            basicScene = (World)Loader.load("/BasicScene.m3g")[0];
            gauge.setValue(75);
            collectablesWorld = (World)Loader.load("/Collectables.m3g")[0];
            gauge.setValue(79);
            gauge.setValue(82);
            inEyesCameraWorld = (World)Loader.load("/InEyesCamera.m3g")[0];
            playerWorld = (World)Loader.load("/player.m3g")[0];
            gauge.setValue(83);
            gauge.setValue(86);
            sceneryWorld = (World)Loader.load("/scenery.m3g")[0];
            gauge.setValue(90);
            doorlockWorld = (World)Loader.load("/doorlocks.m3g")[0];
            gauge.setValue(92);
            crossbowWorld = (World)Loader.load("/crossbow.m3g")[0];
            gauge.setValue(94);
            armourWorld = (World)Loader.load("/armour.m3g")[0];
            gauge.setValue(95);
            fountainWorld = (World)Loader.load("/fountain.m3g")[0];
            gauge.setValue(98);
            scrollWorld = (World)Loader.load("/scroll.m3g")[0];
            ghostWorld = (World)Loader.load("/ghost.m3g")[0];
            sounds = new Object[11];
            String soundFiles[] =
            {
                "/door_low.wav", "/footsteps.wav", "/pain.wav", "/scroll.wav", "/monster.wav", "/ghost.wav", "/skeleton.wav", "/pickup.wav", "/bolt.wav", "/death.wav", "/topscore.wav"
            };
            // Sound players are created and realized up front, one per file, in the order
            // playSound uses.
            for(int i = 0; i < sounds.length; i++)
            {
                sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(soundFiles[i]), "audio/x-wav");
                ((Player)sounds[i]).realize();
            }

            screenWidth = getWidth();
            centerX = screenWidth >> 1;
            screenHeight = getHeight();
            centerY = screenHeight >> 1;
            BaseCanvas.resources.topScoreSound = sounds[10];
            // The ghost flash texture is built from an image, and a copy of the ghost mesh's own
            // texture is kept so the flash can be undone.
            ghostImage = Image.createImage("/ghostTexture.png");
            Image2D image2d = new Image2D(99, ghostImage);
            ghostTexture = new Texture2D(image2d);
            ghostTexture.setFiltering(210, 210);
            ghostTexture.setWrapping(241, 241);
            ghostTexture.setBlending(227);
            SkinnedMesh skull = (SkinnedMesh)ghostWorld.find(39);
            ghostSkinTexture = (Texture2D)skull.getAppearance(0).getTexture(0).duplicate();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("error loading files=").append(exception).toString());
        }
    }

    private void resetState()
    {
        // Clears per-game state before a new or restored game. Text 6 is chosen so the first
        // scroll to open shows the starting text with its longer roll-up.
        ghostFlashing = false;
        messageShowing = false;
        immortalActive = false;
        clearInputs();
        scrollStage = 0;
        scrollTextIndex = 6;
        scrollOpen = false;
        scrollTextVisible = false;
        scrollTextY = 0;
        cutsceneActive = false;
        scriptedEvents = new byte[0][];
        animations = new int[0][];
        crossbowRaised = false;
        attackBusy = false;
        crosshair = false;
        doorOpened = false;
        boltFlying = false;
        hudDirty = true;
        statusDirty = true;
        armoured = false;
        goldKey = false;
        silverKey = false;
        bronzeKey = false;
    }

    public final void startGame(int difficulty, Gauge gauge)
    {
        // Menu difficulty 0, 1 or 2 gives a monster health multiplier of 1, 2 or 3. Any other
        // value keeps the previous one.
        if(difficulty == 0)
            difficultyLevel = 1;
        else
        if(difficulty == 1)
            difficultyLevel = 2;
        else
        if(difficulty == 2)
            difficultyLevel = 3;
        // A new game opens with the scroll and the intro, full health, no score and one bolt, then
        // loads the dungeon tables and room 0.
        resetState();
        scrollOpen = true;
        introActive = true;
        health = 1000;
        score = 0;
        playerAngle = 180F;
        playerPitch = 0.0F;
        boltCount = 1;
        crossbowMode = 0;
        loadDungeon();
        loadLevel(0, gauge);
        gauge.setValue(100);
    }

    private void clearSceneRef()
    {
        // Drops the scene reference. saveState calls this before writing.
        sceneRoot = null;
    }

    public final void restoreState(byte data[], Gauge gauge)
    {
        // Reads fields in exactly the order saveState writes them. The item and chest tables are
        // sized by loadDungeon, so their counts come from Dungeon.dat, not from the save.
        resetState();
        introActive = false;
        loadDungeon();
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            boltCount = dis.readByte();
            playerAngle = dis.readFloat();
            playerPitch = dis.readFloat();
            playerX = dis.readInt();
            playerY = dis.readInt();
            playerHeight = dis.readFloat();
            currentTile = dis.readInt();
            armoured = dis.readBoolean();
            goldKey = dis.readBoolean();
            silverKey = dis.readBoolean();
            bronzeKey = dis.readBoolean();
            health = dis.readInt();
            score = dis.readInt();
            verticalSpeed = dis.readFloat();
            jumping = dis.readBoolean();
            crossbowMode = dis.readByte();
            crossbowRaised = dis.readBoolean();
            difficultyLevel = dis.readInt();
            currentLevel = dis.readInt();
            for(int i2 = 0; i2 < itemTaken.length; i2++)
                itemTaken[i2] = dis.readBoolean();

            for(int j2 = 0; j2 < chestOpened.length; j2++)
                chestOpened[j2] = dis.readBoolean();

            // The room is built before the monster positions are read, so the monster tables
            // exist. The saved count must match the room's monster count.
            loadLevel(currentLevel, gauge);
            if(dis.readBoolean())
            {
                for(int k1 = 0; k1 < monsterX.length; k1++)
                {
                    monsterX[k1] = dis.readFloat();
                    monsterY[k1] = dis.readFloat();
                    monsterPathIndex[k1] = dis.readByte();
                    monsterPathStep[k1] = dis.readInt();
                    monsterAngle[k1] = dis.readFloat();
                }

            }
        }
        catch(Exception exception)
        {
            System.out.println("loading error");
        }
        gauge.setValue(100);
    }

    public final byte[] saveState()
    {
        // Layout: byte bolts, float angle and pitch, int x and y, float height, int floor, four
        // booleans (armour and three keys), int health and score, float vertical speed, boolean
        // jumping, byte crossbow mode, boolean raised, int difficulty and level, the item and
        // chest flags, then a flag and per-monster position, path index, step and angle.
        clearSceneRef();
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(baos)).writeByte(boltCount);
            dos.writeFloat(playerAngle);
            dos.writeFloat(playerPitch);
            dos.writeInt(playerX);
            dos.writeInt(playerY);
            dos.writeFloat(playerHeight);
            dos.writeInt(currentTile);
            dos.writeBoolean(armoured);
            dos.writeBoolean(goldKey);
            dos.writeBoolean(silverKey);
            dos.writeBoolean(bronzeKey);
            dos.writeInt(health);
            dos.writeInt(score);
            dos.writeFloat(verticalSpeed);
            dos.writeBoolean(jumping);
            dos.writeByte(crossbowMode);
            dos.writeBoolean(crossbowRaised);
            dos.writeInt(difficultyLevel);
            dos.writeInt(currentLevel);
            for(int i2 = 0; i2 < itemTaken.length; i2++)
                dos.writeBoolean(itemTaken[i2]);

            for(int j2 = 0; j2 < chestOpened.length; j2++)
                dos.writeBoolean(chestOpened[j2]);

            if(monsterX != null)
            {
                dos.writeBoolean(true);
                for(int j1 = 0; j1 < monsterX.length; j1++)
                {
                    dos.writeFloat(monsterX[j1]);
                    dos.writeFloat(monsterY[j1]);
                    dos.writeByte(monsterPathIndex[j1]);
                    dos.writeInt(monsterPathStep[j1]);
                    dos.writeFloat(monsterAngle[j1]);
                }

            } else
            {
                dos.writeBoolean(false);
            }
            // Returns null if writing fails.
            return baos.toByteArray();
        }
        catch(Exception exception)
        {
            System.out.println("saving error");
        }
        return null;
    }

    private void drawHud(Graphics g)
    {
        // The top bar is rebuilt only when hudDirty is set: the bar image, an icon for each key
        // held, and the bolt count.
        if(hudDirty)
        {
            topHudBuffer = Image.createImage(screenWidth, statusBarTopImage.getHeight());
            Graphics buf;
            (buf = topHudBuffer.getGraphics()).drawImage(statusBarTopImage, 0, 0, 20);
            if(goldKey)
                buf.drawImage(goldKeyImage, 4, 4, 20);
            if(bronzeKey)
                buf.drawImage(bronzeKeyImage, 48, 4, 20);
            if(silverKey)
                buf.drawImage(silverKeyImage, 26, 4, 20);
            drawString(buf, toGlyphs(new StringBuffer().append("").append(boltCount).toString(), BaseCanvas.resources.glyphMap), BaseCanvas.resources.font, 160, 8, 20);
            hudDirty = false;
        }
        g.drawImage(topHudBuffer, 0, 0, 20);
        if(statusDirty)
        {
            bottomHudBuffer = Image.createImage(screenWidth, statusBarBottomImage.getHeight());
            Graphics buf;
            (buf = bottomHudBuffer.getGraphics()).drawImage(statusBarBottomImage, 0, 0, 20);
            // The score is drawn as exactly four digits, so 56 shows as 0056, and only the last
            // four digits of a larger score appear.
            String tensString = Integer.toString(score % 10);
            String hundredsString = Integer.toString((score / 10) % 10);
            String kString = Integer.toString((score / 100) % 10);
            String dhsString = Integer.toString((score / 1000) % 10);
            drawString(buf, toGlyphs((new StringBuffer()).append("").append(dhsString).append(kString).append(hundredsString).append(tensString).toString(), BaseCanvas.resources.glyphMap), BaseCanvas.resources.font, 92, 13, 20);
            if(armoured)
            {
                buf.drawImage(goldSwordImage, 149, 16, 20);
                buf.drawImage(goldHelmetImage, 76, 12, 20);
            }
            // The health bar is drawn from x 20 and clipped to health / 1000 of its width. For a
            // 100-pixel bar, health 500 clips at 70 and shows 50 pixels.
            buf.setClip(0, 0, (health * healthBarImage.getWidth()) / 1000 + 20, 100);
            buf.drawImage(healthBarImage, 20, 17, 20);
            buf.setClip(0, 0, screenWidth, screenHeight);
            // The small options icon sits in the bottom corner on the right when layout is -7, and
            // on the left otherwise.
            int ylowcorder = bottomHudBuffer.getHeight() - smallOptionsImage.getHeight();
            int xlowcorder;
            if(layout == -7)
                xlowcorder = (screenWidth - smallOptionsImage.getWidth()) - 4;
            else
                xlowcorder = 6;
            buf.drawImage(smallOptionsImage, xlowcorder, ylowcorder, 20);
            statusDirty = false;
        }
        // The bottom bar is anchored at the screen's bottom edge, and the clip is reset for the
        // next drawing.
        g.drawImage(bottomHudBuffer, 0, screenHeight, 36);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void reloadLevel(Gauge gauge)
    {
        // Rebuilds the room in currentRoom and fills the gauge.
        loadLevel(currentRoom, gauge);
        gauge.setValue(100);
    }

    public final void showNotify()
    {
        // In any state other than 2, the base canvas handles showing.
        if(state != 2)
        {
            super.showNotify();
            return;
        }
        // A loop told to stop may not have ended yet: let it end, so that a new one starts.
        if(gameThread != null && !running)
            try { gameThread.join(); } catch(InterruptedException e) { }
        // A live loop is reused and told to keep running. Otherwise a new thread starts the loop
        // in run().
        if(gameThread != null && (running || paused || gameThread.isAlive()))
        {
            if(gameThread.isAlive())
                running = true;
        } else
        {
            gameThread = new Thread(this);
            running = true;
            gameThread.start();
        }
    }

    public final void hideNotify()
    {
        // Stops the loop after its current wait and releases every held key, so no key stays held
        // after the canvas is hidden.
        super.hideNotify();
        running = false;
        clearInputs();
    }

    public final boolean isIdle()
    {
        // True when neither a scroll nor a cutscene is taking input.
        return !scrollOpen & !inCutscene;
    }

    public final void renderFrame(Graphics g)
    {
        // Draws the frame and then releases run() from its wait.
        drawScene(g);
        frameReady = false;
    }

    public final void paint(Graphics g)
    {
        // Outside state 2 the base canvas paints.
        if(state != 2)
        {
            super.paint(g);
            return;
        } else
        {
            renderFrame(g);
            return;
        }
    }

    public final void releaseScene()
    {
        // Returns borrowed meshes, clears the camera and lights from Graphics3D, strips the old
        // world's children and drops every scene reference before collecting garbage.
        if(sceneRoot != null)
            resetMeshes();
        graphics3D.setCamera(null, null);
        graphics3D.resetLights();
        removeChildrenRecursive(sceneRoot);
        crossbowMesh = null;
        boltMesh = null;
        shotBoltMesh = null;
        swordGroup = null;
        handMesh = null;
        helmetMesh = null;
        playerCamera = null;
        introCamera = null;
        cameraAnimCamera = null;
        sceneLight = null;
        sceneRoot = null;
        System.gc();
    }

    // Returns the meshes borrowed from the loaded worlds before the scene is rebuilt.
    private void resetMeshes()
    {
        try
        {
            // Only one of the intro and cutscene swaps is undone, with the intro first. Both the
            // intro mesh and the cutscene skeleton go back to introWorld as id 56.
            if(introMeshSwapped)
            {
                Group introOrigParent;
                SkinnedMesh introMeshClone = (SkinnedMesh)(introOrigParent = (Group)sceneRoot.find(1800)).find(1900);
                introOrigParent.removeChild(introMeshClone);
                introMeshClone.setUserID(56);
                introWorld.addChild(introMeshClone);
                introMeshClone.animate(0);
                introMeshClone.setRenderingEnable(true);
                introMeshSwapped = false;
            } else
            if(cutsceneMeshSwapped)
            {
                Group skeletonGroup;
                SkinnedMesh skeletonMesh;
                (skeletonMesh = (SkinnedMesh)(skeletonGroup = (Group)sceneRoot.find(2203)).find(2202)).setRenderingEnable(true);
                skeletonGroup.removeChild(skeletonMesh);
                skeletonMesh.setUserID(56);
                introWorld.addChild(skeletonMesh);
                Group armourGroup;
                SkinnedMesh armourMesh = (SkinnedMesh)(armourGroup = (Group)sceneRoot.find(2205)).find(2204);
                armourGroup.removeChild(armourMesh);
                armourMesh.setUserID(98);
                armourMesh.setRenderingEnable(true);
                armourWorld.addChild(armourMesh);
                cutsceneMeshSwapped = false;
            }
            // The player meshes go back under their original ids (hand playerMeshId, crossbow 48
            // with the sword group 47, shot bolt 56, bolt 46), visible and with transforms
            // cleared, so the next build can find them again.
            handMesh.setTransform(null);
            handMesh.setUserID(playerMeshId);
            handMesh.setRenderingEnable(true);
            sceneRoot.removeChild(handMesh);
            playerWorld.addChild(handMesh);
            crossbowMesh.setUserID(48);
            crossbowMesh.setRenderingEnable(true);
            sceneRoot.removeChild(crossbowMesh);
            swordGroup.setUserID(47);
            crossbowWorld.addChild(crossbowMesh);
            shotBoltMesh.setUserID(56);
            shotBoltMesh.setRenderingEnable(true);
            shotBoltMesh.setTransform(null);
            sceneRoot.removeChild(shotBoltMesh);
            crossbowWorld.addChild(shotBoltMesh);
            boltMesh.setUserID(46);
            boltMesh.setTransform(null);
            boltMesh.setRenderingEnable(true);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("recover and reset error=").append(exception).toString());
        }
        // Monster meshes go back to the world their type took them from, under the id that find
        // expects there (61 for skeletons, 39 otherwise). Each is tried alone, so one missing
        // monster does not stop the others.
        if(monsterType != null)
        {
            for(int m = 0; m < monsterType.length; m++)
                if(monsterType[m] == 3)
                {
                    try
                    {
                        Group monsterGroup = (Group)sceneRoot.find(1300 + m);
                        SkinnedMesh monsterMesh = (SkinnedMesh)sceneRoot.find(500 + m);
                        monsterGroup.removeChild(monsterMesh);
                        monsterMesh.setUserID(61);
                        monsterMesh.setRenderingEnable(true);
                        skeletonWorld.addChild(monsterMesh);
                    }
                    catch(Exception exception1) { }
                } else
                if(monsterType[m] == 1)
                {
                    try
                    {
                        Group monsterGroup = (Group)sceneRoot.find(1300 + m);
                        SkinnedMesh monsterMesh = (SkinnedMesh)sceneRoot.find(500 + m);
                        monsterGroup.removeChild(monsterMesh);
                        monsterMesh.setUserID(39);
                        monsterMesh.setRenderingEnable(true);
                        spareWorld.addChild(monsterMesh);
                    }
                    catch(Exception exception2) { }
                } else
                if(monsterType[m] == 0)
                    try
                    {
                        Group monsterGroup = (Group)sceneRoot.find(1300 + m);
                        SkinnedMesh monsterMesh = (SkinnedMesh)sceneRoot.find(500 + m);
                        monsterGroup.removeChild(monsterMesh);
                        monsterMesh.setUserID(39);
                        monsterMesh.setRenderingEnable(true);
                        ghostWorld.addChild(monsterMesh);
                    }
                    catch(Exception exception3) { }

        }
    }

    private void removeChildrenRecursive(Group g)
    {
        int amount;
        // getReferences(null) returns the count, and the second call fills the array. References
        // include non-node objects, whose removeChild throws, and that exception is skipped. Child
        // groups are emptied before being detached.
        if(g != null && (amount = g.getReferences(null)) > 0)
        {
            Object3D refs[] = new Object3D[amount];
            g.getReferences(refs);
            for(int index = 0; index < amount; index++)
            {
                try
                {
                    if(refs[index] instanceof Group)
                        removeChildrenRecursive((Group)refs[index]);
                    g.removeChild((Node)refs[index]);
                }
                catch(Exception exception) { }
            }

        }
    }

    public final void keyPressed(int code)
    {
        // Game keys: the number keys 2, 8, 4 and 6 and their negative device equivalents turn and
        // move, 7 and 9 strafe, 5 and -5 attack, 1 is the crossbow, 0 jumps, and * and # look up
        // and down.
        super.keyPressed(code);
        if(state != 2)
            return;
        switch(code)
        {
        default:
            break;

        case -5:
            secondAttack = true;
            break;

        case -4:
            turnLeftHeld = true;
            break;

        case -3:
            turnRightHeld = true;
            break;

        case -2:
            moveBackHeld = true;
            break;

        case -1:
            moveForwardHeld = true;
            break;

        case 35:
            lookDownHeld = true;
            break;

        case 42:
            lookUpHeld = true;
            break;

        case 48:
            jumpPressed = true;
            break;

        case 49:
            crossbowHeld = true;
            break;

        case 50:
            attackSword = true;
            break;

        case 51:
            secondAttack = true;
            break;

        case 52:
            turnRightHeld = true;
            break;

        case 53:
            moveForwardHeld = true;
            break;

        case 54:
            turnLeftHeld = true;
            break;

        case 55:
            strafeLeftHeld = true;
            break;

        case 56:
            moveBackHeld = true;
            break;

        case 57:
            strafeRightHeld = true;
            break;
        }
        // Every press during play also goes through keyToAction. The next update pass applies any
        // result other than -1.
        if(sceneReady)
            pendingKeyAction = keyToAction(code);
    }

    public final void keyReleased(int code)
    {
        // Releases are not limited to the game state, so a key released outside play still clears
        // its flag.
        switch(code)
        {
        default:
            return;

        case -5:
            secondAttack = false;
            return;

        case -4:
            turnLeftHeld = false;
            return;

        case -3:
            turnRightHeld = false;
            return;

        case -2:
            moveBackHeld = false;
            return;

        case -1:
            moveForwardHeld = false;
            return;

        case 35:
            lookDownHeld = false;
            return;

        case 42:
            lookUpHeld = false;
            return;

        case 48:
            jumpPressed = false;
            return;

        case 49:
            crossbowHeld = false;
            return;

        case 50:
            attackSword = false;
            return;

        case 51:
            secondAttack = false;
            return;

        case 52:
            turnRightHeld = false;
            return;

        case 53:
            moveForwardHeld = false;
            return;

        case 54:
            turnLeftHeld = false;
            return;

        case 55:
            strafeLeftHeld = false;
            return;

        case 56:
            moveBackHeld = false;
            return;

        case 57:
            strafeRightHeld = false;
            return;
        }
    }

    private void clearInputs()
    {
        // Clears every held-key flag, so no movement or attack continues without input.
        moveBackHeld = false;
        moveForwardHeld = false;
        strafeRightHeld = false;
        strafeLeftHeld = false;
        turnLeftHeld = false;
        turnRightHeld = false;
        lookUpHeld = false;
        lookDownHeld = false;
        jumpPressed = false;
        attackSword = false;
        secondAttack = false;
        moveForwardHeld = false;
        moveBackHeld = false;
        turnRightHeld = false;
        turnLeftHeld = false;
        secondAttack = false;
        crossbowHeld = false;
    }

    private void updateMonsters()
    {
        try
        {
            if(monsterState != null)
            {
                // Dead and dying monsters are skipped. Each living one runs one step of its state
                // per pass.
                for(int m = 0; m < monsterState.length; m++)
                    if(!monsterDead[m] && !monsterDying[m])
                        switch(monsterState[m])
                        {
                        case 0:
                        {
                            // Time spent in the attack state. After 1000 ms without a hit, the
                            // monster gives up the chase.
                            monsterChaseTime[m] = (int)(monsterChaseTime[m] + frameTime);
                            int maxRange = 2500;
                            if(monsterType[m] == 0)
                                maxRange = 1500;
                            else
                            if(monsterType[m] == 1)
                                maxRange = 2500;
                            // The attack lands on the pass in which the attack clip's time crosses
                            // maxRange (1500 for ghosts, 2500 otherwise), which happens once per
                            // playthrough of the clip.
                            if(((animations[monsterAnimMeshIndex[m]][2] - frameTime < maxRange) & (animations[monsterAnimMeshIndex[m]][2] > maxRange)))
                            {
                                int reach;
                                // The reach box runs from the monster's centre to a point
                                // ceilHypot(reach, reach) ahead, which is 57 for a reach of 40 and
                                // 85 for 60.
                                int reachX = (int)(ceilHypot(reach = MONSTER_STATS[monsterType[m]][4], reach) * Math.cos(monsterAngle[m])) + (int)monsterX[m];
                                int reachY = (int)(ceilHypot(reach, reach) * Math.sin(monsterAngle[m])) + (int)monsterY[m];
                                if(!clearOfPlayer((int)Math.max(reachX, monsterX[m]), (int)Math.min(reachX, monsterX[m]), (int)Math.max(reachY, monsterY[m]), (int)Math.min(reachY, monsterY[m])))
                                {
                                    // A hit deals MONSTER_STATS column 3, halved when armoured,
                                    // and the monster stays in the attack state.
                                    if(armoured)
                                        health -= MONSTER_STATS[monsterType[m]][3] / 2;
                                    else
                                        health -= MONSTER_STATS[monsterType[m]][3];
                                    if(health > 0)
                                        playSound((byte)2);
                                    hurtFlash = true;
                                    break;
                                }
                                // A miss after more than 1 s of chasing sends the monster back to
                                // planning its route, with its walking clip.
                                if(monsterChaseTime[m] > 1000)
                                {
                                    monsterChasing[m] = false;
                                    monsterState[m] = 1;
                                    monsterState[m] = 2;
                                    int latestAnim = 2000;
                                    if(monsterType[m] == 0)
                                        latestAnim = 3000;
                                    else
                                    if(monsterType[m] == 1)
                                        latestAnim = 1100;
                                    setAnimation(500 + m, latestAnim, 0);
                                    break;
                                }
                                // Otherwise the monster keeps chasing: it turns to face the player
                                // again and then attacks once the turn is done.
                                monsterChasing[m] = true;
                                int playerRangeX = playerX - (int)monsterX[m];
                                int playerRangeY = playerY - (int)monsterY[m];
                                // Heading to the player. Straight up or down gives 3 pi / 2, and a
                                // negative x difference adds pi.
                                if(playerRangeX != 0)
                                    monsterTargetAngle[m] = atanApprox((float)playerRangeY / playerRangeX);
                                else
                                    monsterTargetAngle[m] = 4.712389F;
                                if(((playerRangeX < 0) & (playerRangeY >= 0)) | ((playerRangeX < 0) & (playerRangeY < 0)))
                                    monsterTargetAngle[m] = (float)(monsterTargetAngle[m] + 3.141592653589793);
                                monsterState[m] = 6;
                            }
                            break;
                        }

                        case 1:
                        {
                            // Waypoint reached. The next index must lie strictly inside the path.
                            // For a 4-point path walked forward, reaching index 3 is handled by
                            // patrol: index 3 with step -1 heads back to 2, or the monster stops
                            // when it does not patrol.
                            if(monsterMoveElapsed[m] >= monsterSteps[m])
                            {
                                if(monsterPathIndex[m] + monsterPathStep[m] < monsterPathX[m].length - 1 && monsterPathIndex[m] + monsterPathStep[m] > 0)
                                {
                                    monsterPathIndex[m] += monsterPathStep[m];
                                    monsterState[m] = 2;
                                    break;
                                }
                                if(monsterPatrol[m])
                                {
                                    monsterPathIndex[m] += monsterPathStep[m];
                                    monsterPathStep[m] = -monsterPathStep[m];
                                    monsterState[m] = 2;
                                    break;
                                }
                                monsterState[m] = 4;
                                break;
                            }
                            boolean clearNow = true;
                            boolean clearAhead = true;
                            // Contact is checked only when the player is within one floor below to
                            // two floors above the monster. The box adds reach and the extra width
                            // to the body size, and is tested at the current position and one step
                            // ahead.
                            if(currentTile == monsterLayer[m] || currentTile == monsterLayer[m] + 1 || currentTile == monsterLayer[m] + 2 || currentTile == monsterLayer[m] - 1)
                            {
                                int boxH = MONSTER_STATS[monsterType[m]][1] + MONSTER_STATS[monsterType[m]][4];
                                int boxW = MONSTER_STATS[monsterType[m]][0] + MONSTER_STATS[monsterType[m]][5];
                                clearNow = clearOfPlayer((int)monsterX[m] + boxW / 2, (int)monsterX[m] - boxW / 2, (int)monsterY[m] + boxH / 2, (int)monsterY[m] - boxH / 2);
                                clearAhead = clearOfPlayer((int)(monsterX[m] + monsterVelX[m] * deltaScale + boxW / 2), (int)(monsterX[m] + monsterVelX[m] * deltaScale - boxW / 2), (int)(monsterY[m] + monsterVelY[m] * deltaScale + boxH / 2), (int)(monsterY[m] + monsterVelY[m] * deltaScale - boxH / 2));
                            }
                            // A ghost touching the player deals damage on every pass it overlaps,
                            // with no wait between hits.
                            if((!clearNow) & (monsterType[m] == 0))
                            {
                                if(armoured)
                                    health -= MONSTER_STATS[monsterType[m]][3] / 2;
                                else
                                    health -= MONSTER_STATS[monsterType[m]][3];
                                hurtFlash = true;
                            }
                            // With no contact, the monster takes one velocity step. The last
                            // partial step uses the remaining fraction, so the leg ends after
                            // exactly monsterSteps units of time.
                            if(clearNow & !monsterChasing[m] & clearAhead)
                            {
                                if(monsterMoveElapsed[m] + deltaScale <= monsterSteps[m])
                                {
                                    monsterX[m] += monsterVelX[m] * deltaScale;
                                    monsterY[m] += monsterVelY[m] * deltaScale;
                                    monsterMoveElapsed[m] += deltaScale;
                                    break;
                                }
                                float remaining = monsterSteps[m] - monsterMoveElapsed[m];
                                monsterX[m] += monsterVelX[m] * remaining;
                                monsterY[m] += monsterVelY[m] * remaining;
                                monsterMoveElapsed[m] += remaining;
                                break;
                            }
                            // Contact ends the walk: the monster chases, its chase timer restarts,
                            // and it turns toward the player before attacking.
                            monsterChasing[m] = true;
                            monsterChaseTime[m] = 0;
                            int playerRangeX = playerX - (int)monsterX[m];
                            int playerRangeY = playerY - (int)monsterY[m];
                            if(playerRangeX != 0)
                                monsterTargetAngle[m] = atanApprox((float)playerRangeY / playerRangeX);
                            else
                                monsterTargetAngle[m] = 4.712389F;
                            if(((playerRangeX < 0) & (playerRangeY >= 0)) | ((playerRangeX < 0) & (playerRangeY < 0)))
                                monsterTargetAngle[m] = (float)(monsterTargetAngle[m] + 3.141592653589793);
                            monsterState[m] = 6;
                            break;
                        }

                        case 2:
                        {
                            monsterMoving[m] = true;
                            boolean playerAway = false;
                            // A monster without a path only moves while the player is inside its
                            // tile area. Otherwise its walking clip is paused.
                            if(!monsterHasPath[m])
                                playerAway = clearOfPlayer(monsterTileX[m] * tileCountX, monsterTileY[m] * tileCountX, monsterTileW[m] * tileCountY, monsterTileH[m] * tileCountY);
                            if(!playerAway)
                            {
                                int toX;
                                int toY;
                                if(monsterHasPath[m])
                                {
                                    int next = monsterPathIndex[m] + monsterPathStep[m];
                                    toX = monsterPathX[m][next];
                                    toY = monsterPathY[m][next];
                                } else
                                {
                                    // A monster without a path targets the player directly,
                                    // treating the chase as a one-point path.
                                    monsterPathLength[m] = 1;
                                    monsterPathIndex[m] = 0;
                                    monsterMoveElapsed[m] = 0.0F;
                                    monsterPathStep[m] = 1;
                                    toX = playerX;
                                    toY = playerY;
                                    if((monsterX[m] == playerX) & (monsterY[m] == playerY))
                                        monsterMoving[m] = false;
                                }
                                int xFromPos = (int)monsterX[m];
                                int yFromPos = (int)monsterY[m];
                                int rangeX = toX - xFromPos;
                                int rangeY = toY - yFromPos;
                                // Leg plan. From (100, 100) to (400, 500) with speed 10: distance
                                // 500, 50 steps, velocity (6, 8), heading atan(4/3), about 0.927.
                                // The velocity is truncated, so the leg can end short of the
                                // target by up to one step per axis.
                                int distance = ceilHypot(rangeX, rangeY);
                                monsterSteps[m] = distance / monsterSpeed[m];
                                if(monsterSteps[m] != 0)
                                {
                                    monsterVelX[m] = rangeX / monsterSteps[m];
                                    monsterVelY[m] = rangeY / monsterSteps[m];
                                } else
                                {
                                    monsterVelX[m] = 0;
                                    monsterVelY[m] = 0;
                                }
                                if(rangeX != 0)
                                    monsterTargetAngle[m] = atanApprox((float)rangeY / rangeX);
                                else
                                if(rangeY <= 0)
                                    monsterTargetAngle[m] = 4.712389F;
                                else
                                    monsterTargetAngle[m] = 1.5707964F;
                                if(((rangeX < 0) & (rangeY >= 0)) | ((rangeX < 0) & (rangeY < 0)))
                                    monsterTargetAngle[m] = (float)(monsterTargetAngle[m] + 3.141592653589793);
                                monsterMoveElapsed[m] = 0.0F;
                                monsterState[m] = 6;
                                break;
                            }
                            monsterMoving[m] = false;
                            break;
                        }

                        case 5:
                        {
                            // A finished turn either snaps to the target and starts walking, or,
                            // while chasing, starts the attack clip for the monster's type.
                            if(monsterTurnElapsed[m] >= monsterTurnSteps[m])
                            {
                                if(!monsterChasing[m])
                                {
                                    monsterAngle[m] = monsterTargetAngle[m];
                                    monsterState[m] = 1;
                                    break;
                                }
                                monsterState[m] = 0;
                                int attackStart = 2130;
                                int attackEnd = 3000;
                                if(monsterType[m] == 0)
                                {
                                    attackStart = 0;
                                    attackEnd = 3000;
                                } else
                                if(monsterType[m] == 1)
                                {
                                    attackStart = 1700;
                                    attackEnd = 2650;
                                }
                                setAnimation(500 + m, attackEnd, attackStart);
                                break;
                            }
                            // Turns 10 degrees per 66 ms in the chosen direction.
                            if(!monsterTurnLeft[m])
                                monsterAngle[m] += 0.17453294F * deltaScale;
                            else
                                monsterAngle[m] -= 0.17453294F * deltaScale;
                            monsterTurnElapsed[m] += deltaScale;
                            break;
                        }

                        case 6:
                        {
                            // Works out the shorter way round and the number of 10-degree steps.
                            // From angle 0 to 3 pi / 2 the gap exceeds pi, so the monster turns
                            // left by 2 pi - 3 pi / 2 = pi / 2, which is 9 steps.
                            if(monsterAngle[m] != monsterTargetAngle[m] || monsterChasing[m])
                            {
                                float angleToTurn;
                                if(monsterTargetAngle[m] > monsterAngle[m])
                                {
                                    if(monsterTargetAngle[m] - monsterAngle[m] < 3.141592653589793)
                                        monsterTurnLeft[m] = false;
                                    else
                                        monsterTurnLeft[m] = true;
                                    angleToTurn = monsterTargetAngle[m] - monsterAngle[m];
                                } else
                                {
                                    if(monsterAngle[m] - monsterTargetAngle[m] < 3.141592653589793)
                                        monsterTurnLeft[m] = true;
                                    else
                                        monsterTurnLeft[m] = false;
                                    angleToTurn = monsterAngle[m] - monsterTargetAngle[m];
                                }
                                if(monsterTurnLeft[m] & monsterTargetAngle[m] > monsterAngle[m])
                                    angleToTurn = monsterAngle[m] + (6.2831855F - monsterTargetAngle[m]);
                                else
                                if((!monsterTurnLeft[m]) & (monsterTargetAngle[m] < monsterAngle[m]))
                                    angleToTurn = monsterTargetAngle[m] + (6.2831855F - monsterAngle[m]);
                                monsterTurnSteps[m] = (int)(angleToTurn / 0.17453292519943295);
                                monsterTurnElapsed[m] = 0.0F;
                                monsterState[m] = 5;
                                break;
                            }
                            // Already facing the target and not chasing, so it walks straight on.
                            monsterState[m] = 1;
                            break;
                        }

                        default:
                            break;
                        }

            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("monster monster ex=").append(exception).toString());
        }
    }

    private void updateScripts()
    {
        // Only events whose ready byte is set are run, and other events wait in the table.
        if(scriptedEvents != null)
        {
            for(int idx = 0; idx < scriptedEvents.length; idx++)
                if(scriptedEvents[idx] != null)
                {
                    currentScript = scriptedEvents[idx];
                    if(currentScript[3] == 1)
                        switch(scriptedEvents[idx][0])
                        {
                        case 0:
                        {
                            boolean searching = true;
                            int doorIndex = 0;
                            // The paired door is the neighbour in the same pair: an even index
                            // pairs with the one after it, an odd index with the one before, so
                            // door 4 leads to 5 and 5 back to 4.
                            for(int d = 0; d < doorRoomX.length && searching; d++)
                                if(doorRoomX[d] == roomCoords(currentLevel)[0] && doorRoomY[d] == roomCoords(currentLevel)[1] && doorTileX[d] == currentScript[1] && doorTileY[d] == currentScript[2])
                                {
                                    searching = false;
                                    doorIndex = d;
                                }

                            int pairOffset = -1;
                            if(doorIndex / 2 == (doorIndex + 1) / 2)
                                pairOffset = 1;
                            // The paired door's kind places the player just past it and sets the
                            // facing. For kind 3 at tile (4, 2) with 100-unit tiles, x = 400 + 12
                            // + 37 + 100 = 549, y = 249, facing +x.
                            switch(doorKind[doorIndex + pairOffset])
                            {
                            case 0:
                                playerAngle = 1.5707964F;
                                playerX = doorTileX[doorIndex + pairOffset] * tileCountX + (tileCountX - 75) / 2 + 37;
                                playerY = doorTileY[doorIndex + pairOffset] * tileCountY + (tileCountY - 75) / 2 + 37 + tileCountY;
                                break;

                            case 1:
                                playerX = doorTileX[doorIndex + pairOffset] * tileCountX - (tileCountX - 75) / 2 - 37;
                                playerY = doorTileY[doorIndex + pairOffset] * tileCountY + (tileCountY - 75) / 2 + 37;
                                playerAngle = 3.1415927F;
                                break;

                            case 2:
                                playerAngle = 4.712389F;
                                playerX = doorTileX[doorIndex + pairOffset] * tileCountX + (tileCountX - 75) / 2 + 37;
                                playerY = doorTileY[doorIndex + pairOffset] * tileCountY - (tileCountY - 75) / 2 - 37;
                                break;

                            // Kind 27 starts the armour cutscene and lowers the crossbow, then
                            // takes the same placement as kind 3.
                            case 27:
                                cutsceneActive = true;
                                crossbowMode = 0;
                                crosshair = false;
                                playerX = doorTileX[doorIndex + pairOffset] * tileCountX + (tileCountX - 75) / 2 + 37 + tileCountX;
                                playerY = doorTileY[doorIndex + pairOffset] * tileCountY + (tileCountY - 75) / 2 + 37;
                                playerAngle = 0.0F;
                                // falls through

                            case 3:
                                playerX = doorTileX[doorIndex + pairOffset] * tileCountX + (tileCountX - 75) / 2 + 37 + tileCountX;
                                playerY = doorTileY[doorIndex + pairOffset] * tileCountY + (tileCountY - 75) / 2 + 37;
                                playerAngle = 0.0F;
                                break;

                            // Kind 26 ends the cutscene and grants the armour before placing the
                            // player on the low-x side.
                            case 26:
                                cutsceneActive = false;
                                armoured = true;
                                statusDirty = true;
                                playerX = doorTileX[doorIndex + pairOffset] * tileCountX - (tileCountX - 75) / 2 - 37;
                                playerY = doorTileY[doorIndex + pairOffset] * tileCountY + (tileCountY - 75) / 2 + 37;
                                playerAngle = 3.1415927F;
                                break;

                            default:
                                break;
                            }
                            // The room change is queued, not done here: drawScene sends the
                            // listener roomCommand on this pass. Emptying both tables ends this
                            // loop, because the new events table is empty.
                            sceneReady = false;
                            scriptedEvents = new byte[0][];
                            animations = new int[0][];
                            // Room number of the paired door from its column and row. Row 2,
                            // column 1 with roomsPerRow 6 is room 13.
                            currentRoom = doorRoomY[doorIndex + pairOffset] * roomsPerRow + doorRoomX[doorIndex + pairOffset];
                            roomChangePending = true;
                            currentTile = doorHeight[doorIndex + pairOffset];
                            playerHeight = currentTile * 20;
                            doorOpened = false;
                            break;
                        }

                        case 2:
                        {
                            float pickRay[] = new float[6];
                            RayIntersection intersection = new RayIntersection();
                            boolean checkAgain = true;
                            if(monsterState != null)
                            {
                                // Melee hits pick along the five rays and stop at the first living
                                // monster hit. The hit point is the ray origin plus its direction
                                // times the distance, and damage applies only when that point is
                                // within 190 units of the player.
                                for(int j = 0; j < pickRayX.length && checkAgain; j++)
                                    if(sceneRoot.pick(-1, pickRayX[j], pickRayY[j], playerCamera, intersection))
                                    {
                                        intersection.getRay(pickRay);
                                        Node intersected;
                                        if((intersected = intersection.getIntersected()) instanceof Mesh && monsterState != null)
                                        {
                                            for(int m1 = 0; m1 < monsterState.length; m1++)
                                                if(!monsterDead[m1] && !monsterDying[m1] && intersected.getUserID() == 2100 + m1)
                                                {
                                                    checkAgain = false;
                                                    float hitX = pickRay[0] + pickRay[3] * intersection.getDistance();
                                                    float hitY = pickRay[1] + pickRay[4] * intersection.getDistance();
                                                    float hitZ = pickRay[2] + pickRay[5] * intersection.getDistance();
                                                    float dx = hitX - playerX;
                                                    float dy = hitY - playerY;
                                                    float eyeHeight = 150F + viewDepth * playerHeight / 20F;
                                                    float dz = hitZ - (playerHeight + eyeHeight);
                                                    if(Math.sqrt(dx * dx + dy * dy + dz * dz) < 190.0)
                                                        damageMonster(m1);
                                                }

                                        }
                                    }

                            }
                            // Plays the follow-through, whose end clears attackBusy, and removes
                            // this event.
                            setAnimation(2004, 2300, 2000);
                            if(scriptedEvents != null)
                                scriptedEvents = removeByteArrayAt(scriptedEvents, idx);
                            break;
                        }

                        case 3:
                        {
                            float hitRay[] = new float[6];
                            RayIntersection hit = new RayIntersection();
                            boolean check = true;
                            if(monsterState != null)
                            {
                                for(int j = 0; j < pickRayX.length && check; j++)
                                    if(sceneRoot.pick(-1, pickRayX[j], pickRayY[j], playerCamera, hit))
                                    {
                                        hit.getRay(hitRay);
                                        Node intersected;
                                        if((intersected = hit.getIntersected()) instanceof Mesh && monsterState != null)
                                        {
                                            for(int l1 = 0; l1 < monsterState.length; l1++)
                                                if(!monsterDead[l1] && !monsterDying[l1] && intersected.getUserID() == 2100 + l1)
                                                {
                                                    check = false;
                                                    float grabX = hitRay[0] + hitRay[3] * hit.getDistance();
                                                    float grabY = hitRay[1] + hitRay[4] * hit.getDistance();
                                                    float grabZ = hitRay[2] + hitRay[5] * hit.getDistance();
                                                    float dx = grabX - playerX;
                                                    float dy = grabY - playerY;
                                                    float eyeHeight = 150F + viewDepth * playerHeight / 20F;
                                                    float dz = grabZ - (playerHeight + eyeHeight);
                                                    if(Math.sqrt(dx * dx + dy * dy + dz * dz) < 190.0)
                                                        damageMonster(l1);
                                                }

                                        }
                                    }

                            }
                            setAnimation(2004, 3300, 2800);
                            if(scriptedEvents != null)
                                scriptedEvents = removeByteArrayAt(scriptedEvents, idx);
                            break;
                        }

                        default:
                            break;
                        }
                }

        }
    }

    private void updateAnimations()
    {
        if(animations != null)
        {
            // Each row moves through three phases: 0 poses the node at the start time, 1 advances
            // by frameTime, and 2 poses it at the end and then acts on the row's id and start
            // time.
            for(int idx = 0; idx < animations.length; idx++)
                if(animations[idx] != null)
                {
                    currentAnim = animations[idx];
                    switch(currentAnim[1])
                    {
                    case 0:
                    {
                        currentAnim[1] = 1;
                        currentAnim[2] = currentAnim[4];
                        Object3D object;
                        (object = sceneRoot.find(currentAnim[0])).animate(currentAnim[2]);
                        break;
                    }

                    case 1:
                    {
                        currentAnim[2] = (int)(currentAnim[2] + frameTime);
                        if(currentAnim[2] >= currentAnim[3])
                            currentAnim[1] = 2;
                        Object3D animated = sceneRoot.find(currentAnim[0]);
                        // A monster's clip only advances while the monster is moving, so a
                        // standing monster holds its pose.
                        if(currentAnim[0] >= 500 && currentAnim[0] < 600)
                        {
                            if(monsterMoving[currentAnim[0] - 500])
                                animated.animate(currentAnim[2]);
                        } else
                        {
                            animated.animate(currentAnim[2]);
                        }
                        break;
                    }

                    case 2:
                    {
                        currentAnim[2] = currentAnim[3];
                        Object3D toStop;
                        (toStop = sceneRoot.find(currentAnim[0])).animate(currentAnim[2]);
                        // A monster clip that ended is matched to its monster through
                        // monsterAnimMeshIndex. If it was the death clip (its start equals the
                        // type's death start), the monster is marked dead and hidden. Looping
                        // clips other than death restart from their start.
                        if(currentAnim[0] >= 500 && currentAnim[0] < 600)
                        {
                            int currentMonster = 0;
                            for(int d = 0; d < monsterAnimMeshIndex.length; d++)
                                if(monsterAnimMeshIndex[d] == idx)
                                    currentMonster = d;

                            int deathAnimTime = 3200;
                            if(monsterType[currentMonster] == 0)
                                deathAnimTime = 8500;
                            else
                            if(monsterType[currentMonster] == 1)
                                deathAnimTime = 3200;
                            if(currentAnim[4] == deathAnimTime)
                            {
                                monsterDead[currentMonster] = true;
                                monsterDying[currentMonster] = false;
                                ((Mesh)toStop).setRenderingEnable(false);
                            }
                            currentAnim[1] = 1;
                            if((currentAnim[6] == 1) & (currentAnim[4] != deathAnimTime))
                                currentAnim[2] = animations[idx][4];
                            else
                                currentAnim[6] = 0;
                        } else
                        if(currentAnim[0] >= 600 && currentAnim[0] <= 700)
                        {
                            // A finished door clip flags the door event and is removed, so
                            // updateScripts moves the player on the next pass.
                            scriptedEvents[currentAnim[5]][3] = 1;
                            animations = removeIntArrayAt(animations, idx);
                        } else
                        if(currentAnim[0] == 2004)
                        {
                            // Hand clips are recognised by start time: 0 loops the idle clip, 1000
                            // and 2310 flag the melee events, 2000 and 2800 end the melee attacks,
                            // 5600 finishes the raise and starts loading, and 7600 finishes
                            // lowering.
                            switch(currentAnim[4])
                            {
                            default:
                                break;

                            case 0:
                                currentAnim[1] = 1;
                                if(currentAnim[6] == 1)
                                    currentAnim[2] = 0;
                                break;

                            case 1000:
                                scriptedEvents[currentAnim[5]][3] = 1;
                                break;

                            case 2000:
                                attackBusy = false;
                                break;

                            case 2310:
                                scriptedEvents[currentAnim[5]][3] = 1;
                                break;

                            case 2800:
                                attackBusy = false;
                                break;

                            case 5600:
                                setAnimation(2004, 6801, 6801);
                                setAnimation(2000, 1600, 700);
                                break;

                            case 7600:
                                crossbowRaised = false;
                                attackBusy = false;
                                break;
                            }
                        } else
                        if(currentAnim[0] >= 1200 && currentAnim[0] < 1300)
                        {
                            // Hit reactions on extra parts and the shot bolt's clip are removed
                            // once they end.
                            animations = removeIntArrayAt(animations, idx);
                        } else
                        if(currentAnim[0] == 1700)
                        {
                            // The end of the intro camera clip hides the intro group, hands the
                            // view to the player camera and gives input back to the player.
                            animations = removeIntArrayAt(animations, idx);
                            Group introCube;
                            (introCube = (Group)sceneRoot.find(1800)).setRenderingEnable(false);
                            sceneRoot.setActiveCamera(playerCamera);
                            introActive = false;
                            playerCamera.setTransform(null);
                            inCutscene = false;
                        } else
                        if(currentAnim[0] == 2000)
                        {
                            // Crossbow clips by start time: 700 ends loading (crosshair on, idle),
                            // 3200 marks a full draw, 5601 fires the bolt and plays the recoil,
                            // 5901 plays the recovery, and 6400 reloads when aiming with bolts
                            // left or lowers the crossbow otherwise.
                            switch(currentAnim[4])
                            {
                            default:
                                break;

                            case 700:
                                crosshair = true;
                                attackBusy = false;
                                setAnimation(2000, 1600, 1601);
                                break;

                            case 3200:
                                chargeValue = 400;
                                break;

                            case 5601:
                                setAnimation(2000, 6400, 5901);
                                aimAtTarget();
                                try
                                {
                                    boltMesh.setRenderingEnable(false);
                                    boltCount--;
                                    hudDirty = true;
                                }
                                catch(Exception exception) { }
                                break;

                            case 5901:
                                setAnimation(2000, 7100, 6400);
                                break;

                            case 6400:
                                if(crossbowMode == 1 && boltCount > 0)
                                {
                                    setAnimation(2000, 1600, 700);
                                    boltMesh.setRenderingEnable(true);
                                } else
                                {
                                    setAnimation(2000, 0, 0);
                                    crossbowMode = 0;
                                    crosshair = false;
                                    setAnimation(2004, 8000, 7600);
                                }
                                break;
                            }
                        } else
                        if(currentAnim[0] == 2003)
                        {
                            animations = removeIntArrayAt(animations, idx);
                        } else
                        if(currentAnim[0] == 2201)
                        {
                            // Cutscene camera: the first part hides the player's hand far away and
                            // continues from 1500, its end moves the cutscene to step 3, and the
                            // later 8800 part moves it to step 8.
                            switch(currentAnim[4])
                            {
                            default:
                                break;

                            case 0:
                                setAnimation(2201, 8000, 1500);
                                Mesh playerBody;
                                (playerBody = (Mesh)sceneRoot.find(2004)).setTranslation(100000F, playerY, 150F + playerHeight - 121F);
                                break;

                            case 1500:
                                cutsceneStep = 3;
                                animations = removeIntArrayAt(animations, idx);
                                break;

                            case 8800:
                                animations = removeIntArrayAt(animations, idx);
                                cutsceneStep = 8;
                                break;
                            }
                        } else
                        if(currentAnim[0] == 2202)
                        {
                            switch(currentAnim[4])
                            {
                            default:
                                break;

                            case 1000:
                                cutsceneStep = 4;
                                animations = removeIntArrayAt(animations, idx);
                                break;
                            }
                        } else
                        if(currentAnim[0] == 2206)
                        {
                            switch(currentAnim[4])
                            {
                            default:
                                break;

                            // The skull clip's first part moves the cutscene to step 6 and
                            // continues from 3200. When that ends, the armour clip starts.
                            case 0:
                                cutsceneStep = 6;
                                setAnimation(2206, 6400, 3200);
                                break;

                            case 3200:
                                animations = removeIntArrayAt(animations, idx);
                                animations = appendIntArray(animations, new int[]{2204, 0, 0, 2700, 0, 0, 0});
                                break;
                            }
                        } else
                        if(currentAnim[0] == 2204)
                        {
                            switch(currentAnim[4])
                            {
                            default:
                                break;

                            // The armour clip's first part queues the final camera part and
                            // continues the armour clip from 2700.
                            case 0:
                                animations = appendIntArray(animations, new int[]{2201, 0, 8800, 9600, 8800, 0, 0});
                                setAnimation(2204, 6500, 2700);
                                break;
                            }
                        } else
                        if(currentAnim[0] == 2700)
                        {
                            // The death camera clip queued in drawScene ends the game with the
                            // current score.
                            if(currentAnim[4] == 8000)
                            {
                                finalScore = score;
                                listener.commandAction(exitCommand, this);
                            }
                        } else
                        {
                            // Any other looping clip restarts from 0. Non-looping clips stay on
                            // their last frame.
                            if(currentAnim[6] == 1)
                            {
                                currentAnim[1] = 1;
                                currentAnim[2] = 0;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                    }
                }

        }
    }

    private void playSound(byte number) {
        // Plays the player in the given slot. Code 11 also uses slot 10, the clip that loadAssets
        // hands to the base canvas as topScoreSound.
        switch (number) {
            case 0:
                playClip(sounds[0]);
                break;
            case 1:
                playClip(sounds[1]);
                break;
            case 2:
                playClip(sounds[2]);
                break;
            case 3:
                playClip(sounds[3]);
                break;
            case 4:
                playClip(sounds[4]);
                break;
            case 5:
                playClip(sounds[5]);
                break;
            case 6:
                playClip(sounds[6]);
                break;
            case 7:
                playClip(sounds[7]);
                break;
            case 8:
                playClip(sounds[8]);
                break;
            case 9:
                playClip(sounds[9]);
                break;
            case 10:
                playClip(sounds[10]);
                break;
            case 11:
                playClip(sounds[10]);
                break;
            default:
                break;
        }
    }
}
