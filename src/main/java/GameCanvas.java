/*
 * Runs a side-scrolling platform game on a 128 x 128 full-screen canvas. A worker thread calls
 * updateState about 20 times a second; it advances a state machine (splash, title menu, loading,
 * play, level results, dialogs, game over, name entry) and then forces a repaint. paint draws a
 * 144 x 144 tile back buffer shifted by the sub-tile scroll, then the object table, then whatever
 * paintState needs, and several menu, result and entry screens also read keys and change state
 * from inside paint. Player, camera and mode-2 objects use thousandths of a pixel, and maps are
 * two byte layers: tile ids for drawing and a meta layer of collision codes, direction markers,
 * digits stored as 30 plus a value, and spawn codes read by loadLevel. Every game object, the
 * player included, is a row of eleven ints stepped by its behaviour kind in updateObjects, and two
 * record stores keep the high scores, the sound settings and one save slot.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Owning MIDlet; updateState asks it to exit once state reaches 900.
     */
    public static PowerBaby midlet;
    /**
     * Seven tone sequences built by loadSounds; playSound plays indices 0 and 1 only when sfxOn is
     * set and indices 2 to 6 only when musicOn is set.
     */
    public static Sound[] sounds;
    /**
     * Index of the last sound passed to playSound, whether or not it actually played; stopSound
     * stops that one.
     */
    public static int currentSound;
    /**
     * Target frame rate; run turns it into a frame budget of 1000 / 20 = 50 ms.
     */
    public static int fps = 20;
    public static Thread gameThread;
    /**
     * View size in 16-pixel tiles; the back buffer holds one more column and row (9 x 9 tiles, 144
     * pixels) so the view can sit part way into a tile.
     */
    public static int viewTilesX = 8;
    public static int viewTilesY = 8;
    /**
     * Off-screen picture of the map tiles starting at the scroll tile; paint copies it to the
     * screen shifted by scrollOffsetX/Y, and each one-tile scroll shifts its content and draws
     * only the uncovered strip.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * DirectGraphics over backGraphics, used by drawTiles to draw horizontally mirrored tiles into
     * the back buffer.
     */
    public DirectGraphics directGraphics;
    /**
     * Raw code of the key currently held, 0 when none; keyReleased clears it and most handlers
     * reset it after acting so a single press acts once.
     */
    public static int keyCode;
    /**
     * Game action (UP, DOWN, LEFT, RIGHT, FIRE) of the held key as mapped in keyPressed; handlers
     * set it to 0 to consume a press.
     */
    public static int gameAction;
    public static Image fontImage;
    /**
     * Glyph height in pixels, replaced by the font image height in initGraphics; besides line
     * spacing it picks the name entry letter spacing (12 pixels when it is 10, else 11).
     */
    public static int fontHeight = 9;
    /**
     * One row per font glyph: [0] x offset of the glyph in the font strip, [1] its width in
     * pixels, [2] the character; row numbers are the indices charIndex returns.
     */
    public static int[][] glyphTable;
    public static int glyphCount;
    /**
     * [0] is the common tile strip loaded once at start-up, [1] the current level's strip; both
     * are single rows of 16-pixel tiles indexed from 1.
     */
    public static Image[] tileImages;
    /**
     * Level background repeated behind the map cells by drawTile.
     */
    public static Image backgroundImage;
    /**
     * Tile count across tileImages[1]; tileCols0 is the same for tileImages[0] and activeTileCols
     * is whichever strip drawTiles is drawing from, needed to place mirrored tiles.
     */
    public static int tileCols1 = 0;
    public static int tileCols0 = 0;
    public static int activeTileCols = 0;
    public static Image[] spriteImages;
    /**
     * Store holding one record of nine ints for the saved game.
     */
    public static RecordStore saveStore;
    /**
     * True when the save store had a record at start-up; decides whether the continue entry can be
     * selected and whether saveGame adds a record or overwrites record 1.
     */
    public static boolean hasSave = false;
    /**
     * Values read from the save record in write order: level index, lives, score, cape, powered,
     * hearts, coins, key, wisdom star, with flags stored as 1 or 0.
     */
    public static int[] saveData;
    /**
     * Records 1 to 6 hold name and score pairs in rank order, record 7 the sfxOn and musicOn
     * settings.
     */
    public static RecordStore scoreStore;
    public static String[] scoreNames;
    public static int[] scoreValues;
    /**
     * Name being typed on the entry screen and the name addScore or addScoreRecord stores;
     * addScore clears it when it inserts an entry.
     */
    public static String playerName = "";
    public static int score = 0;
    /**
     * True while the title menu is shown as a pause menu over a running level; entry 1 then
     * resumes instead of loading the save, and entry 7 saves the game instead of the score table.
     */
    public static boolean pausedFromGame = false;
    /**
     * Page of five 8-character lines that drawWrappedText shows for long texts, 0 to 6.
     */
    public static int textScroll = 0;
    /**
     * Last text handed to drawWrappedText; the dialog screens stop textScroll at its length / 40.
     */
    public String wrappedText;
    /**
     * Column and row of the cell read by the latest getTileAt call; spawn code reads them right
     * after a getTileAt test to place objects on the tested cell, so no other getTileAt may run
     * between the test and the spawn.
     */
    public static int lastTileX = 0;
    public static int lastTileY = 0;
    /**
     * Shared static scratch counter used by several loops and by addObject; its value does not
     * survive a call into any other method that uses it.
     */
    public static int loopIndex;
    /**
     * Update state run by updateState: 0 and 1 splash, 10 menu, 11 loading, 20 play, 30 and 31
     * level end, 500, 600, 700 and 710 dialogs, 750 ending, 760 game over, 800 name entry, 900
     * exit.
     */
    public static int state = 0;
    /**
     * Drawing state used by paint; it mostly matches state, but 100 shows the pause menu over
     * play, 32 the hidden level notice, and 0 adds nothing while a level loads.
     */
    public static int paintState = 0;
    /**
     * General countdown or count-up used by the splash, ending, game over and hidden level
     * screens.
     */
    public static int timer = 0;
    /**
     * Enables sounds 2 to 6 in playSound; saved in score record 7.
     */
    public static boolean musicOn = false;
    /**
     * Enables sounds 0 and 1 in playSound; saved in score record 7.
     */
    public static boolean sfxOn = false;
    /**
     * Selected title menu entry, 0 to menuMax, used as an index into menuLabels.
     */
    public static int menuIndex = 1;
    // Per object: [0] state (-1 free, 0 hidden, 1 visible, -99 hidden but still updated), [1] image index,
    // [2] x, [3] y, [4] anchor, [5] flip flags, [6] coordinate mode (0 map pixels, 1 screen, 2 map pixels * 1000),
    // [7] behaviour kind, [8]..[10] behaviour parameters
    public static int[][] objects;
    /**
     * Size of spriteImages; the image number in an object's [1] indexes it.
     */
    public static int maxObjectImages = 75;
    /**
     * Number of rows in the objects table.
     */
    public static int maxObjects = 45;
    /**
     * One past the highest slot addObject has scanned; drawObjects stops there.
     */
    public static int objectCount = 0;
    /**
     * Meta code of the cell most recently probed by movePlayer, updateJump or updateFall.
     */
    public static int groundTile = 0;
    /**
     * Player foot position (the sprite uses a bottom-centre anchor) in thousandths of a pixel;
     * 16000 units make one tile.
     */
    public static int playerX = 0;
    public static int playerY = 0;
    /**
     * Slot of the player object; its image number 1 to 9 doubles as the animation frame, with 6 to
     * 8 the strike, 8 the frame that hits, and 9 the dead pose.
     */
    public static int playerSprite = 0;
    public static int capeSprite = 0;
    /**
     * True only on play frames where a direction key is held during a fall with the cape; cleared
     * at the top of every play frame.
     */
    public static boolean capeOpen = false;
    /**
     * 0 when the player last moved right, 1 when left.
     */
    public static int facing = 0;
    /**
     * Direction passed to the previous movePlayer call; a different direction restarts the walk
     * frame timer.
     */
    public static int lastMove = -1;
    /**
     * Frame delay counter shared by the walk animation and the strike animation (3 frames per
     * strike image).
     */
    public static int frameTimer = 0;
    /**
     * Set when the last heart is lost; the player then falls through the map until the respawn
     * fade.
     */
    public static boolean dead = false;
    /**
     * Frames of invulnerability left; while positive the player and cape blink and hazard checks
     * skip hurtPlayer.
     */
    public static int effectTimer = 0;
    /**
     * Slot of the hit spark (kind 260) shown above the player or a struck enemy.
     */
    public static int effectSprite = -1;
    /**
     * Slot of the glow above the player (kind 55), started by pickups and power periods.
     */
    public static int flashSprite = -1;
    /**
     * Slot of the hammer while it is held or thrown, -1 otherwise; hitsTarget measures against
     * this slot.
     */
    public static int thrownSprite = -1;
    /**
     * Slot of the throwable hammer: kind 270 while held, 275 in flight, 240 once it explodes.
     */
    public static int hammerSprite = -1;
    /**
     * Slot of the large hammer drawn beside the player during a powered strike.
     */
    public static int strikeHammerSprite = -1;
    /**
     * Slot of a push block whose right edge touches the player this frame, -1 otherwise;
     * recomputed by updateObjects and used by movePlayer to stop walking left into it.
     */
    public static int rightSupportSprite = -1;
    /**
     * Slot of a push block whose left edge touches the player this frame; stops walking right into
     * it.
     */
    public static int leftSupportSprite = -1;
    /**
     * Slot of the push block or treasure the player stands on this frame.
     */
    public static int grabSprite = -1;
    /**
     * Slot of the splash and logo image; it is the first object ever added, so it is slot 0, which
     * resetLevel leaves in place.
     */
    public static int splashSprite;
    /**
     * Tile id layer of the loaded map, one byte per cell row by row; drawTiles draws from it.
     */
    public static byte[] tileIds;
    /**
     * Meta layer of the loaded map: codes read by getTileAt for collision, markers and digits, and
     * spawn codes read by loadLevel; a negative byte also marks the cell's tile as mirrored.
     */
    public static byte[] tileMeta;
    /**
     * Map width in tiles; mapRows is its height.
     */
    public static int mapCols = 0;
    public static int mapRows = 0;
    /**
     * Map column of the back buffer's left edge, cameraX / 16000; scrollTileY is the same for
     * rows.
     */
    public static int scrollTileX = 0;
    public static int scrollTileY = 0;
    /**
     * Scroll tile at the previous scrollMap call; a change triggers a one-tile shift of the back
     * buffer.
     */
    public static int prevScrollTileX = -1;
    public static int prevScrollTileY = -1;
    /**
     * Position in levelMaps, not a map number.
     */
    public static int levelIndex = 0;
    /**
     * 0 no fade, 1 closing to black, 3 fully black after closing, 2 opening again.
     */
    public static int fadePhase = 0;
    /**
     * 1 on paints where a fade bar animation was drawn.
     */
    public static int fading = 0;
    /**
     * Width of the fade bars, 0 to 128 in steps of 16.
     */
    public static int fadeLevel = 0;
    /**
     * Title pan direction, 6 right and 4 left as in scrollMap modes.
     */
    public static int scrollPhase = 6;
    /**
     * bobDir chooses whether bobOffset rises or falls; bobOffset swings between -3000 and 3000 and
     * flyers add it to their y each frame.
     */
    public static int bobDir = 0;
    public static int bobOffset;
    public static int bob2Dir = 0;
    public static int bobOffset2;
    /**
     * Title sway amount, 0 to 3000, and introDir picks whether it scrolls the backdrop down or up.
     */
    public static int introOffset = 0;
    public static int introDir = 0;
    public static int spareCount = 0;
    /**
     * Left edge of the view in thousandths of a pixel; cameraY is the top edge.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Negated sub-tile part of the camera in pixels, 0 to -15; paint draws the back buffer at this
     * offset.
     */
    public static int scrollOffsetX = 0;
    public static int scrollOffsetY = 0;
    /**
     * Vertical jump speed in thousandths of a pixel per frame, negative upward.
     */
    public static int jumpSpeed = 0;
    /**
     * 1 while the player is rising in a jump.
     */
    public static int jumping = 0;
    /**
     * True while the player is off the ground; blocks starting a new jump.
     */
    public static boolean airborne = false;
    /**
     * Map number loadLevel last loaded, -1 after resetLevel.
     */
    public static int loadedMap = -1;
    public static int spareIdx = -1;
    public static int spareIdxB = -1;
    /**
     * Set by a jump and cleared only once no key is held, so holding UP does not jump again on
     * landing.
     */
    public static int jumpLatch = 0;
    /**
     * 1 while updateFall found no ground in its last probe; it keeps the idle reset in play from
     * running.
     */
    public static int moveFlag = 0;
    /**
     * 1 while falling with no ground below.
     */
    public static int falling = 0;
    /**
     * Fall speed in thousandths of a pixel per frame; updateFall moves one pixel per 1000 and adds
     * 1000 after each airborne frame.
     */
    public static int fallSpeed = 0;
    /**
     * Player and camera where the last heart was lost; the respawn after a death restores them.
     */
    public static int savedPlayerX = 0;
    public static int savedPlayerY = 0;
    public static int savedCameraX = 0;
    public static int savedCameraY = 0;
    /**
     * Set by a strike or throw and cleared only when no key is held, so fire must be released
     * between actions.
     */
    public static int actionCooldown = 0;
    /**
     * Slot of the platform, block or treasure the player stands on, -1 when none; while set,
     * updateJump and updateFall leave the player's height alone.
     */
    public static int touchSprite = -1;
    public static int spareState = 0;
    /**
     * Horizontal speed in thousandths of a pixel per frame, -4000 to 4000; walking on the ground
     * ramps it by 250 per frame.
     */
    public static int walkSpeed = 0;
    public static int spareSlotA = 0;
    public static int spareSlotB = 0;
    public static int spareSlotC = 0;
    public static int spareSlotD = 0;
    /**
     * blinkFrame flips every fourth paint and drives every blinking prompt and icon.
     */
    public static int blinkTimer = 0;
    public static int blinkFrame = 0;
    /**
     * Launch speed of a jump: 4000 for UP, 6000 for the diagonal keys and after hits, raised by
     * 1000 per frame up to 10000 while UP stays held.
     */
    public static int jumpPower = 0;
    /**
     * 1 while a straight jump is being held; any sideways key or releasing all keys clears it.
     */
    public static int jumpHeld = 0;
    public static InputStream resourceStream;
    /**
     * 65 lines read from L.TXT: fixed indices hold menu labels, messages and screen titles, and
     * index 30 + n holds the text of sign n.
     */
    public static String[] texts;
    /**
     * Title menu labels built by buildMenu, indexed by menuIndex.
     */
    public static String[] menuLabels;
    public static int menuMax = 0;
    /**
     * Dialog slots of nine ints each as laid out by addDialog; dialogCount slots are allocated.
     */
    public static int[][] dialogs;
    /**
     * Colours of the three outlines drawFrame draws, outermost first (frameColorA, borderColor,
     * frameColorB).
     */
    public static int frameColorA = 0;
    public static int borderColor = 0xFFFFFF;
    public static int frameColorB = 0x77AAFF;
    /**
     * Inset steps a dialog opens or closes per paint.
     */
    public static int dialogSteps = 1;
    /**
     * Width of the frame border that drawFrame leaves unfilled.
     */
    public static int borderWidth = 2;
    public static int spareCountB = 2;
    public static int dialogCount = 1;
    /**
     * Slot of the dialog on screen, -1 when none.
     */
    public static int dialogIndex = -1;
    /**
     * Set by drawDialogs when some dialog is fully open; the dialog screens draw their text only
     * then.
     */
    public static boolean dialogReady = false;
    public static int lives = 3;
    public static Random random;
    /**
     * Frames of downward camera shake left after a strike on plain ground.
     */
    public static int shakeTimer = 0;
    /**
     * Set on each impact frame and cleared when the strike hit a block or an explosive cell; if
     * still set, the strike shakes the screen.
     */
    public static boolean pendingSpawn = false;
    /**
     * 1 while the hammer strike animation runs; most input and both jump and fall updates wait for
     * it.
     */
    public static int strikePhase = 0;
    public static boolean hasCape = false;
    /**
     * Powered strikes break blocks at once, kill enemies in one hit, show the large hammer, shake
     * harder and can open treasure.
     */
    public static boolean powered = false;
    public static int bombCount = 0;
    /**
     * Needed to leave through an exit cell (meta 10).
     */
    public static boolean hasKey = false;
    /**
     * A throwable hammer is held, so fire throws it instead of striking.
     */
    public static boolean hammerReady = false;
    /**
     * Set together with a long invulnerability period; keeps the glow running until effectTimer
     * ends.
     */
    public static boolean powerActive = false;
    /**
     * Opens the hidden level even when stars were missed.
     */
    public static boolean hasWisdomStar = false;
    /**
     * Stars picked up toward an extra life at 100; saved with the game.
     */
    public static int coinCount = 0;
    /**
     * Star blocks (tile ids 4 and 5) counted when the level loads.
     */
    public static int starsTotal = 0;
    /**
     * Stars picked up this level; the result screen counts them back into the score.
     */
    public static int starsCollected = 0;
    /**
     * starsCollected as it stood when the level ended; compared with starsTotal to see whether
     * every star was found.
     */
    public static int starsSnapshot = 0;
    public static int spareSlotE = 0;
    /**
     * Hits left before a life is lost; refilled to 3 when a life goes.
     */
    public static int hearts = 0;
    /**
     * Sign number built from the two digit cells to the right of a sign cell.
     */
    public static int textIndex = 0;
    public static int dialogScroll = 0;
    /**
     * Set by drawTextLine: 1 when its line fell inside the from and to band, 0 when below it.
     */
    public static int textVisible = 0;
    /**
     * Short pickup message; messageTimer is the number of paints it stays on screen.
     */
    public static String messageText = "";
    public static int messageTimer = 0;
    public static int spareIndexC = -1;
    public static int spareIndexD = -1;
    public static String debugLabel = "";
    public static int spareSlotF = 0;
    public static int spareSlotG = 0;
    /**
     * Slots of the two spinning stars on the result screen.
     */
    public static int starSpriteA;
    public static int starSpriteB;
    /**
     * Level sequence; see the constructor.
     */
    public static int[] levelMaps;
    public static int levelCount;
    /**
     * Tells the help dialog to draw its text on the next paint.
     */
    public static boolean dialogRedraw = false;
    /**
     * Name entry cursor offset in pixels from nameX and nameY: columns step by charStep, rows by
     * 11.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Top-left pixel of the letter grid; charStep is the width of one letter cell.
     */
    public static int nameX = 0;
    public static int nameY = 0;
    public static int charStep = 0;
    public static int nameLength = 0;
    /**
     * While true, paint covers the screen with the loading message and bar.
     */
    public static boolean loading = false;
    /**
     * loadImages has run; the common sprites stay loaded across levels.
     */
    public static boolean spritesLoaded = false;
    /**
     * Cells processed by loadLevel; loadStep is bar pixels per cell times 1000.
     */
    public static int loadProgress;
    public static int loadStep;
    public static boolean spareFlag = false;

    /**
     * Builds everything the menus need before the thread starts, in dependency order.
     */
    public GameCanvas(PowerBaby midletInstance) {
        midlet = midletInstance;
        random = new Random();
        texts = new String[65];
        // texts must be read before wrapTexts and buildMenu and the font table before wrapTexts
        // measures glyphs; loadScores also restores the sound settings buildMenu shows.
        loadText();
        loadFontTable();
        wrapTexts();
        initGraphics();
        loadScores();
        loadSounds();
        dialogs = new int[dialogCount][9];
        // saveData must exist before loadSaveGame fills it.
        saveData = new int[10];
        loadSaveGame();
        menuLabels = new String[8];
        buildMenu();
        // Even positions hold the main maps in order and odd positions maps numbered 100 and up,
        // reached only after collecting every star or the wisdom star; the result screen steps by
        // one to enter such a map and by two to skip it. Example: leaving map 1 at position 2 with
        // all stars leads to position 3 (map100), otherwise to position 4 (map 2).
        levelMaps = new int[15];
        levelMaps[0] = 0;
        levelMaps[1] = 600;
        levelMaps[2] = 1;
        levelMaps[3] = 100;
        levelMaps[4] = 2;
        levelMaps[5] = 200;
        levelMaps[6] = 3;
        levelMaps[7] = 500;
        levelMaps[8] = 4;
        levelMaps[9] = 400;
        levelMaps[10] = 5;
        levelMaps[11] = 200;
        levelMaps[12] = 6;
        levelMaps[13] = 300;
        levelMaps[14] = 7;
        levelCount = 15;
    }

    /**
     * When the canvas is hidden during play, switches to the pause menu the way the pause key
     * does, without its sound.
     */
    public void hideNotify() {
        if (state == 20) {
            state = 10;
            paintState = 100;
            pausedFromGame = true;
            menuIndex = 1;
            keyCode = 0;
            gameAction = 0;
        }
    }

    public void showNotify() {
    }

    /**
     * Only the latest key is kept: a second key replaces the first, and releasing either clears
     * both fields.
     */
    public void keyPressed(int key) {
        keyCode = key;
        gameAction = getGameAction(key);
    }

    public void keyReleased(int key) {
        gameAction = 0;
        keyCode = 0;
    }

    /**
     * Loops while gameThread still refers to this thread, so assigning another thread or null to
     * gameThread ends it after the current frame. Each pass runs updateState, which also repaints,
     * then sleeps out the rest of the 50 ms budget.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        int frameMs = 1000 / fps;
        while (gameThread == thread) {
            long frameStart = System.currentTimeMillis();
            // An exception from one frame is dropped so the loop keeps running.
            try {
                updateState();
            } catch (Exception e1) {

            }
            throttle(thread, frameStart, frameMs);
        }
    }

    /**
     * Advances one frame of the state in state and then repaints at once; paint runs with the
     * state this call leaves and may itself change state, so transitions start in either method.
     */
    public void updateState() {
        switch (state) {
            // Splash start: the splash image is placed in screen coordinates (mode 1) with anchor
            // 3, centred horizontally and vertically.
            case 0:
                timer = 30;
                state = 1;
                paintState = 1;
                splashSprite = addObject(0, 0, 0, 3, 0, 1, 0, 0, 0, 0);
                loadImage(0, "/splash.png");
                break;
            case 1:
                // The splash stays for 30 frames.
                if (timer > 0) {
                    timer--;
                    setObjectPos(splashSprite, 64, 64);
                    activateObject(splashSprite);
                    break;
                }
                // After the splash the same slot switches to the logo over map0, which serves as
                // the title backdrop.
                resetLevel();
                state = 10;
                paintState = 10;
                loadMap("map0");
                redrawMap(0);
                deactivateObject(splashSprite);
                loadImage(0, "/logo.png");
                setObjectPos(splashSprite, 64, 50);
                activateObject(splashSprite);
                menuIndex = 0;
                scrollPhase = 6;
                bobDir = 0;
                introOffset = 0;
                introDir = 0;
                playSound(0, 1);
                break;
            // Title menu, also used as the pause menu while pausedFromGame is set.
            case 10:
                // The backdrop pans only on the real title screen, not under the pause menu.
                if (!pausedFromGame) {
                    scrollIntro();
                }
                // FIRE, the 5 key or the first soft key (FullCanvas uses -6 for it) selects the
                // current entry.
                if (gameAction == FIRE || keyCode == -6 || keyCode == KEY_NUM5) {
                    switch (menuIndex) {
                        // New game: fade out and reset the run's items and counters; state 11 then
                        // loads levelMaps[0].
                        case 0:
                            fadePhase = 1;
                            fadeLevel = 0;
                            levelIndex = 0;
                            state = 11;
                            paintState = 1;
                            keyCode = 0;
                            gameAction = 0;
                            hearts = 3;
                            hasCape = false;
                            powered = false;
                            hasKey = false;
                            hasWisdomStar = false;
                            bombCount = 0;
                            hammerReady = false;
                            score = 0;
                            lives = 3;
                            loading = true;
                            coinCount = 0;
                            pausedFromGame = false;
                            break;
                        // Continue: while paused it resumes the level untouched; otherwise it
                        // restores progress from saveData, except the score, which starts at 0.
                        case 1:
                            if (pausedFromGame) {
                                playSound(5, 1);
                            }
                            if (pausedFromGame) {
                                pausedFromGame = false;
                                state = 20;
                                paintState = 20;
                                keyCode = 0;
                                gameAction = 0;
                                break;
                            }
                            levelIndex = saveData[0];
                            lives = saveData[1];
                            score = 0;
                            if (saveData[3] == 1) {
                                hasCape = true;
                            } else {
                                hasCape = false;
                            }
                            if (saveData[4] == 1) {
                                powered = true;
                            } else {
                                powered = false;
                            }
                            hearts = saveData[5];
                            coinCount = saveData[6];
                            if (saveData[7] == 1) {
                                hasKey = true;
                            } else {
                                hasKey = false;
                            }
                            if (saveData[8] == 1) {
                                hasWisdomStar = true;
                            } else {
                                hasWisdomStar = false;
                            }
                            state = 11;
                            paintState = 1;
                            fadePhase = 1;
                            fadeLevel = 0;
                            keyCode = 0;
                            gameAction = 0;
                            loading = true;
                            break;
                        // Toggles musicOn and rebuilds the labels to show the new setting.
                        case 2:
                            keyCode = 0;
                            gameAction = 0;
                            if (musicOn) {
                                musicOn = false;
                            } else {
                                musicOn = true;
                            }
                            buildMenu();
                            break;
                        // Toggles sfxOn; turning it on plays sound 0, which belongs to that group,
                        // as a sample.
                        case 3:
                            keyCode = 0;
                            gameAction = 0;
                            if (sfxOn) {
                                sfxOn = false;
                                stopSound();
                            } else {
                                sfxOn = true;
                                playSound(0, 1);
                            }
                            buildMenu();
                            break;
                        // Help: a 120 x 96 box at (4, 16) opening from state 2 with icon 3; state
                        // 600 runs it.
                        case 4:
                            keyCode = 0;
                            gameAction = 0;
                            state = 600;
                            paintState = 600;
                            dialogRedraw = true;
                            dialogSteps = 3;
                            dialogIndex = addDialog(4, 16, 120, 96, 2, 0x314E7F, 3);
                            break;
                        // High score table in the same box, run by state 700.
                        case 5:
                            keyCode = 0;
                            gameAction = 0;
                            state = 700;
                            paintState = 700;
                            dialogSteps = 3;
                            dialogIndex = addDialog(4, 16, 120, 96, 2, 0x314E7F, 3);
                            break;
                        // Contact screen in the same box, run by state 710.
                        case 6:
                            keyCode = 0;
                            gameAction = 0;
                            state = 710;
                            paintState = 710;
                            dialogSteps = 3;
                            dialogIndex = addDialog(4, 16, 120, 96, 2, 0x314E7F, 3);
                            break;
                        // Quit: saves the game when quitting from pause, otherwise rewrites the
                        // score store, which also stores the sound settings; state 900 then exits.
                        case 7:
                            if (pausedFromGame) {
                                saveGame();
                            } else {
                                saveScores();
                            }
                            keyCode = 0;
                            gameAction = 0;
                            state = 900;
                            break;
                        default:
                            break;
                    }
                }
                // Entries wrap past menuMax. Moving right jumps from 1 over 2 and 3 to 4, and
                // without a save outside pause continue is passed too. Example: with no save, 0
                // goes to 1 and is moved on to 4.
                if (gameAction == RIGHT) {
                    gameAction = 0;
                    keyCode = 0;
                    if (menuIndex < menuMax) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                    if (!hasSave && menuIndex == 1 && !pausedFromGame) {
                        menuIndex = 4;
                    }
                    if (menuIndex == 2) {
                        menuIndex = 4;
                    }
                }
                // Moving left maps 3 back to 1, so 2 and 3 are passed here as well, and continue
                // falls back to 0 when it can't be used. Example: with no save, 4 goes to 3, then
                // 1, then 0.
                if (gameAction == LEFT) {
                    gameAction = 0;
                    keyCode = 0;
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = menuMax;
                    }
                    if (menuIndex == 3) {
                        menuIndex = 1;
                    }
                    if (!hasSave && menuIndex == 1 && !pausedFromGame) {
                        menuIndex = 0;
                    }
                }
                break;
            // Loading: waits for the fade-out to reach full width (fadeLevel 128), frees the
            // splash image, rebuilds the level and starts the fade-in.
            case 11:
                if (fadeLevel >= 128) {
                    deactivateObject(splashSprite);
                    spriteImages[0] = null;
                    System.gc();
                    resetLevel();
                    // Common sprites load on the first level only; resetLevel keeps them.
                    if (!spritesLoaded) {
                        loadImages();
                    }
                    fadePhase = 2;
                    fadeLevel = 128;
                    state = 20;
                    paintState = 20;
                    // levelMaps holds a map number; loadLevel opens the resource named map plus
                    // that number.
                    loadLevel(levelMaps[levelIndex]);
                    redrawMap(0);
                    bobDir = 1;
                    bobOffset = 3000;
                    bob2Dir = 0;
                    bobOffset2 = 0;
                    loading = false;
                }
                break;
            // Play: input first, then scrolling, death handling, strike effects, tile triggers,
            // jump, fall and object updates.
            case 20:
                capeOpen = false;
                updateBob();
                updateBob2();
                // The first soft key pauses, but not during a strike.
                if (keyCode == -6 && strikePhase == 0) {
                    playSound(5, 1);
                    state = 10;
                    paintState = 100;
                    pausedFromGame = true;
                    menuIndex = 1;
                    keyCode = 0;
                    gameAction = 0;
                }
                // Right (or the 3 key): on the ground speed ramps by 250 per frame toward 4000 and
                // the move itself happens further down; in the air the player steers at full speed
                // at once. Example: from rest it takes 16 frames to reach 4 pixels per frame.
                if (gameAction == RIGHT && !dead && strikePhase == 0 || keyCode == KEY_NUM3 && !dead && strikePhase == 0) {
                    if (jumping == 0 && falling == 0) {
                        if (walkSpeed < 4000) {
                            walkSpeed += 250;
                        }
                    } else {
                        walkSpeed = 4000;
                        movePlayer(6);
                    }
                    jumpHeld = 0;
                }
                // With the cape, holding a direction while falling opens it; fallSpeed pinned at
                // 1000 gives one pixel per frame because updateFall adds its 1000 only after
                // moving.
                if (hasCape && gameAction == RIGHT && falling == 1 && !dead && strikePhase == 0) {
                    capeOpen = true;
                    fallSpeed = 1000;
                    activateObject(capeSprite);
                }
                // The 3 and 1 keys also start a diagonal jump with launch power 6000 when on the
                // ground.
                if (keyCode == KEY_NUM3 && !airborne && strikePhase == 0) {
                    gameAction = UP;
                    jumpPower = 6000;
                    movePlayer(2);
                }
                if (gameAction == LEFT && !dead && strikePhase == 0 || keyCode == KEY_NUM1 && !dead && strikePhase == 0) {
                    if (jumping == 0 && falling == 0) {
                        if (walkSpeed > -4000) {
                            walkSpeed -= 250;
                        }
                    } else {
                        walkSpeed = -4000;
                        movePlayer(4);
                    }
                    jumpHeld = 0;
                }
                if (hasCape && gameAction == LEFT && falling == 1 && !dead && strikePhase == 0) {
                    capeOpen = true;
                    fallSpeed = 1000;
                    activateObject(capeSprite);
                }
                if (keyCode == KEY_NUM1 && !airborne && strikePhase == 0) {
                    gameAction = UP;
                    jumpPower = 6000;
                    movePlayer(2);
                }
                // Holding UP while rising adds 1000 to the launch power per frame up to 10000 and
                // restarts the rise at that speed, so a held straight jump goes higher.
                if (gameAction == UP && jumping == 1 && jumpPower < 10000 && jumpHeld == 1 && !dead && strikePhase == 0) {
                    jumpPower += 1000;
                    jumpSpeed = jumpPower * -1;
                    jumpHeld = 1;
                }
                // A fresh UP on the ground starts a jump at 4000; UP held in any other case stops
                // walking.
                if (gameAction == UP && jumping != 1 && jumpLatch == 0 && !dead && !airborne && strikePhase == 0) {
                    jumpLatch = 1;
                    jumpHeld = 1;
                    jumpPower = 4000;
                    movePlayer(2);
                } else if (gameAction == UP) {
                    walkSpeed = 0;
                }
                if (hasCape && gameAction == UP && falling == 1 && !dead && strikePhase == 0) {
                    capeOpen = true;
                    fallSpeed = 1000;
                    activateObject(capeSprite);
                }
                // Walking applies on the ground only; in the air the sideways moves were made
                // above.
                if (jumping == 0 && falling == 0) {
                    if (walkSpeed > 0) {
                        movePlayer(6);
                    }
                    if (walkSpeed < 0) {
                        movePlayer(4);
                    }
                }
                updateScroll();
                // Once a dead player has fallen below the view, fade out and take a life; with
                // none left, go to game over instead of respawning.
                if (dead && playerY / 1000 > scrollTileY * 16 + 128 && fading == 0) {
                    fadePhase = 1;
                    fadeLevel = 0;
                    lives--;
                    if (lives == 0) {
                        playSound(1, 1);
                        state = 760;
                        paintState = 760;
                        timer = 0;
                    }
                }
                // At full black after a death: respawn where the last heart was lost, without cape
                // or power, with 100 frames of blinking invulnerability. scrollMap(0, 0) only
                // recomputes the scroll tile and offsets for the restored camera before the full
                // redraw.
                if (fadeLevel >= 128 && dead) {
                    dead = false;
                    setObjectType(playerSprite, 1);
                    effectTimer = 100;
                    fadePhase = 2;
                    fadeLevel = 128;
                    playerX = savedPlayerX;
                    playerY = savedPlayerY;
                    cameraX = savedCameraX;
                    cameraY = savedCameraY;
                    hasCape = false;
                    powered = false;
                    scrollMap(0, 0);
                    redrawMap(0);
                }
                // Shake: each frame moves the camera down 2 pixels with mode 88; a strike below
                // first lifts it with mode 22 by exactly the total, 6 pixels over 3 frames or 10
                // over 5 when powered.
                if (shakeTimer > 0) {
                    shakeTimer--;
                    scrollMap(88, 2000);
                }
                // Strike animation: the player image steps 6, 7, 8 every third frame and then
                // returns to 1, ending the strike; image 8 is the impact frame where blocks,
                // explosive cells and, in updateObjects, enemies are hit.
                if (strikePhase == 1) {
                    if (frameTimer > 0) {
                        frameTimer--;
                    } else {
                        frameTimer = 2;
                        if (getObjectType(playerSprite) < 8) {
                            setObjectType(playerSprite, getObjectType(playerSprite) + 1);
                        } else {
                            setObjectType(playerSprite, 1);
                            strikePhase = 0;
                        }
                        updateStrikeHammer();
                        if (getObjectType(playerSprite) == 8) {
                            pendingSpawn = true;
                            // Block (meta 5) under the feet. The meta cell just above it stores
                            // the hits still needed as 30 plus a count from 1 to 9; any other
                            // value breaks at the first hit, and a powered strike breaks it at
                            // once. Example: a counter of 33 is rewritten to 32, then 31, and the
                            // third hit writes 30 and breaks the block.
                            if (getTileAt(playerX / 1000, playerY / 1000 + 8) == 5) {
                                playSound(5, 1);
                                int cellValue = getTileAt(playerX / 1000, playerY / 1000 - 8) - 30;
                                if (cellValue <= 0 || cellValue >= 10) {
                                    cellValue = 0;
                                } else {
                                    if (powered) {
                                        cellValue = 0;
                                    } else {
                                        cellValue--;
                                    }
                                    setTile(playerX / 1000, playerY / 1000 - 8, (byte) -1, (byte) (cellValue + 30));
                                }
                                if (cellValue == 0) {
                                    // Breaking: the block's tile id picks the item through
                                    // blockItem, dropped as a kind-100 pickup with 300 frames of
                                    // life at the cell centre; both layers of the cell are
                                    // cleared, only that cell of the back buffer is redrawn, and
                                    // four star fragments (kind 110) fly out at different speeds.
                                    activateObject(addObject(blockItem(getTileValue(playerX / 1000, playerY / 1000 + 8)), playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 100, 300, 0, 0));
                                    setTile(playerX / 1000, playerY / 1000 + 8, (byte) 0, (byte) 0);
                                    drawTiles(playerX / 16000 - scrollTileX, playerX / 16000 - scrollTileX + 1, (playerY + 8000) / 16000 - scrollTileY, (playerY + 8000) / 16000 - scrollTileY + 1);
                                    activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -5000, 15000, 1000));
                                    activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -2000, 15000, 500));
                                    activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -3000, 15000, -1500));
                                    activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -4000, 15000, -1000));
                                    pendingSpawn = false;
                                }
                            }
                            // A block beside the player on the side faced follows the same rules,
                            // with its counter in the cell above it.
                            if (facing == 0 && getTileAt(playerX / 1000 + 16, playerY / 1000) == 5) {
                                playSound(5, 1);
                                int cellValue = getTileAt(playerX / 1000 + 16, playerY / 1000 - 24) - 30;
                                if (cellValue <= 0 || cellValue >= 10) {
                                    cellValue = 0;
                                } else {
                                    if (powered) {
                                        cellValue = 0;
                                    } else {
                                        cellValue--;
                                    }
                                    setTile(playerX / 1000 + 16, playerY / 1000 - 24, (byte) -1, (byte) (cellValue + 30));
                                }
                                if (cellValue == 0) {
                                    activateObject(addObject(blockItem(getTileValue(playerX / 1000 + 16, playerY / 1000)), (playerX + 16000) / 16000 * 16 + 8, playerY / 16000 * 16 + 8, 3, 0, 0, 100, 300, 0, 0));
                                    setTile(playerX / 1000 + 16, playerY / 1000, (byte) 0, (byte) 0);
                                    drawTiles((playerX + 16000) / 16000 - scrollTileX, (playerX + 16000) / 16000 - scrollTileX + 1, playerY / 16000 - scrollTileY, playerY / 16000 - scrollTileY + 1);
                                    activateObject(addObject(35, playerX / 16000 * 16 + 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -5000, 15000, 1000));
                                    activateObject(addObject(35, playerX / 16000 * 16 + 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -2000, 15000, 500));
                                    activateObject(addObject(35, playerX / 16000 * 16 + 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -3000, 15000, -1500));
                                    activateObject(addObject(35, playerX / 16000 * 16 + 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -4000, 15000, -1000));
                                    pendingSpawn = false;
                                }
                            }
                            if (facing == 1 && getTileAt(playerX / 1000 - 16, playerY / 1000) == 5) {
                                playSound(5, 1);
                                int cellValue = getTileAt(playerX / 1000 - 16, playerY / 1000 - 24) - 30;
                                if (cellValue <= 0 || cellValue >= 10) {
                                    cellValue = 0;
                                } else {
                                    if (powered) {
                                        cellValue = 0;
                                    } else {
                                        cellValue--;
                                    }
                                    setTile(playerX / 1000 - 16, playerY / 1000 - 24, (byte) -1, (byte) (cellValue + 30));
                                }
                                if (cellValue == 0) {
                                    activateObject(addObject(blockItem(getTileValue(playerX / 1000 - 16, playerY / 1000)), (playerX - 16000) / 16000 * 16 + 8, playerY / 16000 * 16 + 8, 3, 0, 0, 100, 300, 0, 0));
                                    setTile(playerX / 1000 - 16, playerY / 1000, (byte) 0, (byte) 0);
                                    drawTiles((playerX - 16000) / 16000 - scrollTileX, (playerX - 16000) / 16000 - scrollTileX + 1, playerY / 16000 - scrollTileY, playerY / 16000 - scrollTileY + 1);
                                    activateObject(addObject(35, playerX / 16000 * 16 - 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -5000, 15000, 1000));
                                    activateObject(addObject(35, playerX / 16000 * 16 - 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -2000, 15000, 500));
                                    activateObject(addObject(35, playerX / 16000 * 16 - 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -3000, 15000, -1500));
                                    activateObject(addObject(35, playerX / 16000 * 16 - 16, (playerY + 8000) / 16000 * 16, 3, 0, 0, 110, -4000, 15000, -1000));
                                    pendingSpawn = false;
                                }
                            }
                            // Explosive cell (meta 7) below, or beside on the side faced: two
                            // kind-210 blasts start at the cell getTileAt just read (lastTileX/Y)
                            // and burn along connected explosive cells, sideways (28, 29) when
                            // struck from above and up and down (26, 27) when struck from the
                            // side.
                            if (getTileAt(playerX / 1000, playerY / 1000 + 8) == 7) {
                                playSound(5, 1);
                                activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 28, 1, 0));
                                activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 29, 1, 0));
                                pendingSpawn = false;
                            }
                            if (facing == 1 && getTileAt(playerX / 1000 - 16, playerY / 1000) == 7) {
                                playSound(5, 1);
                                activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 26, 1, 0));
                                activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 27, 1, 0));
                                pendingSpawn = false;
                            }
                            if (facing == 0 && getTileAt(playerX / 1000 + 16, playerY / 1000) == 7) {
                                playSound(5, 1);
                                activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 26, 1, 0));
                                activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 27, 1, 0));
                                pendingSpawn = false;
                            }
                            // A strike that hit neither a block nor an explosive cell, made on
                            // solid ground, shakes the screen.
                            if (pendingSpawn && shakeTimer == 0 && !airborne && touchSprite == -1) {
                                playSound(5, 1);
                                if (powered) {
                                    shakeTimer = 5;
                                    scrollMap(22, 10000);
                                } else {
                                    shakeTimer = 3;
                                    scrollMap(22, 6000);
                                }
                            }
                        }
                    }
                }
                // Fire (or 5): throws the held hammer if there is one, otherwise starts a strike.
                // The throw turns the hammer slot into kind 275 with upward speed -5000 and the
                // current facing as its direction.
                if (gameAction == FIRE && strikePhase == 0 && actionCooldown == 0 && !dead || keyCode == KEY_NUM5 && strikePhase == 0 && actionCooldown == 0 && !dead) {
                    if (hammerReady) {
                        objects[hammerSprite][7] = 275;
                        objects[hammerSprite][8] = -5000;
                        objects[hammerSprite][9] = facing;
                        hammerReady = false;
                        gameAction = 0;
                        actionCooldown = 1;
                    } else {
                        strikePhase = 1;
                        setObjectType(playerSprite, 6);
                        gameAction = 0;
                        actionCooldown = 1;
                        updateStrikeHammer();
                    }
                }
                // Sign cell (meta 11): the two cells to its right hold digits as 30 plus a value,
                // giving sign number tens * 10 + units, and the sign cell is cleared so it opens
                // once. Example: digit cells 31 and 34 give sign 14, shown from texts[44].
                if (getTileAt(playerX / 1000, playerY / 1000) == 11 && !dead) {
                    textIndex = (getTileAt(playerX / 1000 + 16, playerY / 1000) - 30) * 10;
                    textIndex += getTileAt(playerX / 1000 + 32, playerY / 1000) - 30;
                    setTile(playerX / 1000, playerY / 1000, (byte) 0, (byte) 0);
                    dialogScroll = 0;
                    dialogSteps = 3;
                    dialogIndex = addDialog(4, 16, 120, 96, 2, 0x314E7F, 3);
                    paintState = 500;
                    state = 500;
                }
                // Exit cell (meta 10) ends the level only with the key.
                if (hasKey && getTileAt(playerX / 1000, playerY / 1000) == 10 && !dead) {
                    fadePhase = 1;
                    fadeLevel = 0;
                    state = 30;
                    paintState = 30;
                    playSound(6, 1);
                }
                // Jump and fall run after input; then the sprite takes the player position in
                // whole pixels.
                updateJump();
                updateFall();
                setObjectPos(playerSprite, playerX / 1000, playerY / 1000);
                if (effectTimer == 0) {
                    activateObject(playerSprite);
                }
                // During invulnerability the player and cape toggle visible each frame; when it
                // ends, powerActive drops too.
                if (effectTimer > 0) {
                    effectTimer--;
                    if (getObjectState(playerSprite) == 0) {
                        activateObject(playerSprite);
                        activateObject(capeSprite);
                    } else {
                        deactivateObject(playerSprite);
                        deactivateObject(capeSprite);
                    }
                } else if (powerActive) {
                    powerActive = false;
                }
                updateObjects();
                // With no key held and nothing moving, the latches and speed reset so the next
                // press acts fresh, and the standing frame is shown.
                if (gameAction == 0 && keyCode == 0 && jumping == 0 && moveFlag == 0 && strikePhase == 0) {
                    jumpLatch = 0;
                    actionCooldown = 0;
                    lastMove = 0;
                    walkSpeed = 0;
                    setObjectType(playerSprite, 1);
                }
                if (gameAction == UP && jumping == 0 && falling == 0 && jumpLatch == 1) {
                    setObjectType(playerSprite, 1);
                }
                if (facing == 6) {
                    setObjectFlags(playerSprite, 0);
                }
                if (facing == 4) {
                    setObjectFlags(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
                }
                if (gameAction == 0 && keyCode == 0 && jumping == 1) {
                    jumpHeld = 0;
                }
                break;
            // Level end: waits for the fade-out to reach phase 3, then clears the level and
            // prepares two star sprites on a black back buffer for the result screen.
            case 30:
                if (fadePhase == 3) {
                    resetLevel();
                    state = 31;
                    paintState = 31;
                    starSpriteA = addObject(35, 0, 0, 3, 0, 1, 0, 0, 0, 0);
                    starSpriteB = addObject(35, 100, 100, 3, 0, 1, 0, 0, 0, 0);
                    backGraphics.setColor(0x000000);
                    backGraphics.fillRect(0, 0, 144, 144);
                }
                break;
            // The result stars spin through images 35 to 37 each frame while paint runs the tally.
            case 31:
                setObjectPos(starSpriteA, 20, 24);
                setObjectPos(starSpriteB, 108, 24);
                if (getObjectType(starSpriteA) < 37) {
                    setObjectType(starSpriteA, getObjectType(starSpriteA) + 1);
                    setObjectType(starSpriteB, getObjectType(starSpriteB) + 1);
                } else {
                    setObjectType(starSpriteA, 35);
                    setObjectType(starSpriteB, 35);
                }
                activateObject(starSpriteA);
                activateObject(starSpriteB);
                break;
            case 900:
                midlet.exitGame();
                break;
            default:
                break;
        }
        // serviceRepaints returns after paint has run, so state changes made in paint are in place
        // before the next frame.
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one frame, and for the menu, result, dialog and name entry screens also handles their
     * keys and state changes. Order: back buffer, blink clock, the paintState screen, fade bars,
     * then the loading screen over everything.
     */
    public void paint(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Once a fade-out has finished (phase 3, no bar animating) the screen stays black; states
        // 600 and 800 skip the back buffer.
        if (fadeLevel >= 128 && fadePhase == 3 && fading == 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 128);
        } else if (state != 600 && state != 800) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(backBuffer, scrollOffsetX, scrollOffsetY, 20);
        }
        // blinkTimer counts 3, 2, 1, 0 and then flips blinkFrame, so the flip comes every fourth
        // paint.
        if (blinkTimer > 0) {
            blinkTimer--;
        } else {
            blinkTimer = 3;
            if (blinkFrame == 0) {
                blinkFrame = 1;
            } else {
                blinkFrame = 0;
            }
        }
        switch (paintState) {
            // Splash: white while the timer runs, black once it has run out.
            case 1:
                if (timer > 0) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 128, 128);
                }
                drawObjects(directGraphics);
                if (timer <= 0) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 128, 128);
                }
                break;
            // Title screen: logo and backdrop, blinking arrows, the selected label centred in the
            // system font and a fixed credit line in the bitmap font.
            case 10:
                drawObjects(directGraphics);
                if (blinkFrame == 0) {
                    drawText(graphics, "<", 10, 98, 0, 0, 128);
                    drawText(graphics, ">", 118, 98, 1, 0, 128);
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString(menuLabels[menuIndex], 64, 98, 17);
                drawText(graphics, "c NOVA", 64, 118, 3, 0, 128);
                break;
            // HUD: score right-aligned ending at x 126, one heart icon per remaining heart 4
            // pixels apart, the lives count after the last heart, and the arrow icon at the bottom
            // left.
            case 20: {
                drawObjects(directGraphics);
                drawText(graphics, "" + score, 126, 1, 1, 0, 128);
                int iconIndex;
                for (iconIndex = 0; iconIndex < hearts; iconIndex++) {
                    graphics.drawImage(spriteImages[11], 1 + iconIndex * 4, 1, 20);
                }
                drawText(graphics, "" + lives, 10 + iconIndex * 4, 1, 0, 0, 128);
                graphics.drawImage(spriteImages[10], 5, 127, 33);
                if (messageTimer > 0) {
                    messageTimer--;
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("" + messageText, 64, 44, 17);
                }
                break;
            }
            // Captures the stars collected before paintState 31 starts counting them down.
            case 30:
                starsSnapshot = starsCollected;
                break;
            // Result screen: each paint moves one star into the score at 75 points until
            // starsCollected is 0, and only then does a key leave.
            case 31:
                graphics.setClip(0, 0, 128, 128);
                drawObjects(directGraphics);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[55], 64, 20, 17);
                graphics.drawString("" + texts[56] + starsCollected + " (" + starsTotal + ")", 64, 40, 17);
                graphics.drawString("" + texts[57] + score, 64, 60, 17);
                if (hasWisdomStar) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("找到了智慧之星！", 64, 80, 17);
                } else if (starsCollected == 0 && starsSnapshot == starsTotal) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("找到所有星星", 64, 80, 17);
                }
                if (starsCollected > 0) {
                    starsCollected--;
                    score += 75;
                }
                if (starsCollected == 0 && blinkFrame == 1) {
                    graphics.setColor(255, 255, 255);
                }
                graphics.drawString(texts[21], 64, 103, 17);
                // Leaving: after the last position go to the ending; after a hidden map (100 and
                // up) go to the next position; with stars missing and no wisdom star skip the
                // hidden one (+2); otherwise show the hidden level notice first. Resetting the
                // counts and the timer to 20 there makes the notice wait 20 paints before taking a
                // key.
                if (starsCollected == 0 && keyCode != 0) {
                    keyCode = 0;
                    if (levelIndex + 1 == levelCount) {
                        hasKey = false;
                        hasWisdomStar = false;
                        fadePhase = 1;
                        fadeLevel = 0;
                        state = 750;
                        paintState = 750;
                        timer = 20;
                        playSound(1, 1);
                        break;
                    }
                    if (levelMaps[levelIndex] > 99) {
                        hasKey = false;
                        hasWisdomStar = false;
                        fadePhase = 1;
                        fadeLevel = 0;
                        state = 11;
                        paintState = 0;
                        loading = true;
                        levelIndex++;
                        break;
                    }
                    if (starsSnapshot != starsTotal && !hasWisdomStar) {
                        hasKey = false;
                        hasWisdomStar = false;
                        fadePhase = 1;
                        fadeLevel = 0;
                        state = 11;
                        paintState = 0;
                        loading = true;
                        levelIndex += 2;
                        break;
                    }
                    timer = 20;
                    starsCollected = 0;
                    starsSnapshot = 0;
                    starsTotal = 0;
                    state = 31;
                    paintState = 32;
                }
                break;
            // Hidden level notice; after its 20-paint delay any key loads the next position, the
            // hidden map.
            case 32:
                graphics.setClip(0, 0, 128, 128);
                if (hasWisdomStar) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("很好！", 64, 30, 17);
                    graphics.drawString("你成功找到智慧之星！", 64, 55, 17);
                    graphics.drawString("你获准进入隐藏关卡！", 64, 80, 17);
                } else {
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("很好！", 64, 30, 17);
                    graphics.drawString("你成功找到所有星星！", 64, 55, 17);
                    graphics.drawString("你获准进入隐藏关卡！", 64, 80, 17);
                }
                if (timer > 0) {
                    timer--;
                }
                if (blinkFrame == 1 && timer <= 0) {
                    graphics.setColor(255, 255, 255);
                }
                graphics.drawString(texts[21], 64, 103, 17);
                if (keyCode != 0 && timer <= 0) {
                    keyCode = 0;
                    fadePhase = 1;
                    fadeLevel = 0;
                    state = 11;
                    paintState = 0;
                    loading = true;
                    levelIndex++;
                    hasKey = false;
                    hasWisdomStar = false;
                }
                break;
            // Pause menu over the frozen game: texts[11] as title and a box filled through
            // setARGBColor with alpha 0x50, so the game shows through it.
            case 100:
                drawObjects(directGraphics);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[11], 64, 64, 17);
                directGraphics.setARGBColor(0x500000AA);
                graphics.fillRect(5, 88, 118, 30);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(5, 88, 118, 30);
                graphics.drawRect(6, 89, 116, 28);
                if (blinkFrame == 0) {
                    drawText(graphics, "<", 10, 98, 0, 0, 128);
                    drawText(graphics, ">", 118, 98, 1, 0, 128);
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString(menuLabels[menuIndex], 64, 98, 17);
                break;
            // Sign dialog: when the close animation has freed the slot (state 0), play resumes.
            // The text is drawn only once the box is fully open.
            case 500:
                drawObjects(directGraphics);
                drawDialogs(graphics);
                if (dialogs[dialogIndex][0] == 0) {
                    dialogIndex = -1;
                    state = 20;
                    paintState = 20;
                    keyCode = 0;
                    dialogScroll = 0;
                    gameAction = 0;
                    walkSpeed = 0;
                }
                if (!dialogReady) {
                    break;
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[12], 64, dialogs[dialogIndex][2] + 8, 17);
                graphics.setColor(255, 255, 255);
                drawWrappedText(graphics, texts[30 + textIndex]);
                // Paging: textScroll stops at wrappedText.length() / 40, one page being five
                // 8-character lines. Example: a 90-character text allows pages 0 to 2.
                if (gameAction == DOWN) {
                    if (textVisible == 0) {
                        dialogs[dialogIndex][8] = 3;
                        dialogScroll -= fontHeight + 1;
                    } else {
                        dialogs[dialogIndex][8] = 2;
                    }
                    if (textScroll < wrappedText.length() / 40) {
                        textScroll++;
                    }
                    gameAction = 0;
                }
                if (gameAction == UP) {
                    if (dialogScroll < 0) {
                        dialogs[dialogIndex][8] = 3;
                        dialogScroll += fontHeight + 1;
                    } else {
                        dialogs[dialogIndex][8] = 2;
                    }
                    if (textScroll > 0) {
                        textScroll--;
                    }
                    gameAction = 0;
                }
                // The second soft key (-7) starts the closing animation; the check above returns
                // to play once it ends.
                if (keyCode == -7) {
                    dialogs[dialogIndex][0] = 3;
                    keyCode = 0;
                    gameAction = 0;
                    textScroll = 0;
                }
                break;
            // Help: state 600 skips the back buffer in paint, so the closing animation draws it
            // here itself, and the help text is drawn only when dialogRedraw asks, on opening and
            // after each page change.
            case 600:
                if (dialogs[dialogIndex][0] == 3) {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(backBuffer, scrollOffsetX, scrollOffsetY, 20);
                    drawDialogs(graphics);
                    break;
                }
                // Closed: back to the title, or to the pause menu when opened from pause.
                if (dialogs[dialogIndex][0] == 0) {
                    state = 10;
                    paintState = 10;
                    keyCode = 0;
                    gameAction = 0;
                    dialogScroll = 0;
                    if (pausedFromGame) {
                        paintState = 100;
                    }
                }
                if (!dialogReady) {
                    drawDialogs(graphics);
                    break;
                }
                if (gameAction == DOWN) {
                    dialogRedraw = true;
                    if (textVisible == 0) {
                        dialogs[dialogIndex][8] = 3;
                        dialogScroll -= fontHeight + 1;
                    } else {
                        dialogs[dialogIndex][8] = 2;
                    }
                    if (textScroll < wrappedText.length() / 40) {
                        textScroll++;
                    }
                    gameAction = 0;
                }
                if (gameAction == UP) {
                    dialogRedraw = true;
                    if (dialogScroll < 0) {
                        dialogs[dialogIndex][8] = 3;
                        dialogScroll += fontHeight + 1;
                    } else {
                        dialogs[dialogIndex][8] = 2;
                    }
                    if (textScroll > 0) {
                        textScroll--;
                    }
                    gameAction = 0;
                }
                if (keyCode == -7) {
                    dialogs[dialogIndex][0] = 3;
                    keyCode = 0;
                    gameAction = 0;
                    textScroll = 0;
                }
                if (dialogRedraw) {
                    drawDialogs(graphics);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts[12], 64, dialogs[dialogIndex][2] + 8, 17);
                    graphics.setColor(255, 255, 255);
                    drawWrappedText(graphics, texts[24]);
                    dialogRedraw = false;
                }
                break;
            // High score table: six rows fontHeight + 2 pixels apart, names from the box's left
            // side and scores right-aligned to its right side; an exception just ends the list
            // early.
            case 700: {
                drawObjects(directGraphics);
                drawDialogs(graphics);
                if (dialogs[dialogIndex][0] == 0) {
                    state = 10;
                    paintState = 10;
                    keyCode = 0;
                    gameAction = 0;
                    if (pausedFromGame) {
                        paintState = 100;
                    }
                }
                if (!dialogReady) {
                    break;
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[10], 64, dialogs[dialogIndex][2] + 5, 17);
                int rowIndex = 0;
                try {
                    for (; rowIndex < 6; rowIndex++) {
                        drawText(graphics, scoreNames[rowIndex], dialogs[dialogIndex][1] + 8, dialogs[dialogIndex][2] + 20 + rowIndex * (fontHeight + 2), 0, 0, 128);
                        drawText(graphics, "" + scoreValues[rowIndex], dialogs[dialogIndex][1] + dialogs[dialogIndex][3] - 8, dialogs[dialogIndex][2] + 20 + rowIndex * (fontHeight + 2), 1, 0, 128);
                    }
                } catch (Exception e1) {

                }
                // Closes with the second soft key or DOWN.
                if (keyCode != -7 && gameAction != DOWN) {
                    break;
                }
                dialogs[dialogIndex][0] = 3;
                keyCode = 0;
                break;
            }
            // Contact screen: fixed lines of publisher contact text in the system font,
            // left-aligned at x 8.
            case 710:
                drawObjects(directGraphics);
                drawDialogs(graphics);
                if (dialogs[dialogIndex][0] == 0) {
                    state = 10;
                    paintState = 10;
                    keyCode = 0;
                    gameAction = 0;
                    if (pausedFromGame) {
                        paintState = 100;
                    }
                }
                if (!dialogReady) {
                    break;
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString("诺瓦-", 8, dialogs[dialogIndex][2] + 8, 20);
                graphics.drawString("中国地区发行商", 8, dialogs[dialogIndex][2] + 21, 20);
                graphics.drawString("电话:010-55501234", 8, dialogs[dialogIndex][2] + 35, 20);
                graphics.drawString("网站:www.nova.example", 8, dialogs[dialogIndex][2] + 49, 20);
                graphics.drawString("Email信箱:", 8, dialogs[dialogIndex][2] + 64, 20);
                graphics.drawString("support@nova.example", 8, dialogs[dialogIndex][2] + 77, 20);
                if (keyCode != -7 && gameAction != DOWN) {
                    break;
                }
                dialogs[dialogIndex][0] = 3;
                keyCode = 0;
                break;
            // Ending: once faded to black, eight stripes whose green rises by 32 per stripe, then
            // a 20-paint wait before FIRE, 5 or the first soft key is taken. A score above the
            // sixth best goes to name entry; otherwise state 1 with timer 0, which goes straight
            // to the title.
            case 750: {
                if (fadeLevel >= 128) {
                    int stripeStep = 32;
                    for (int stripe = 0; stripe < 8; stripe++) {
                        graphics.setColor(255, stripe * stripeStep, 0);
                        graphics.fillRect(0, stripe * 16, 128, stripe * 16 + 16);
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts[27], 64, 10, 17);
                    if (timer > 0) {
                        timer--;
                        break;
                    }
                    if (blinkFrame == 1) {
                        graphics.drawImage(spriteImages[10], 5, 127, 33);
                    }
                    if (keyCode != -6 && gameAction != FIRE && keyCode != KEY_NUM5) {
                        break;
                    }
                    keyCode = 0;
                    if (score > scoreValues[5]) {
                        state = 800;
                        paintState = 800;
                        timer = 0;
                        cursorX = 0;
                        cursorY = 0;
                        nameLength = 0;
                        nameY = 79;
                        // Letter cell layout follows the font: 10-pixel fonts get 12-pixel cells
                        // from x 17, others 11-pixel cells from x 21.
                        if (fontHeight == 10) {
                            nameX = 17;
                            charStep = 12;
                            break;
                        }
                        nameX = 21;
                        charStep = 11;
                        break;
                    }
                    backGraphics.setColor(0, 0, 0);
                    backGraphics.fillRect(0, 0, 144, 144);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128, 128);
                    timer = 0;
                    fadePhase = 0;
                    fadeLevel = 0;
                    state = 1;
                    paintState = 0;
                    keyCode = 0;
                    score = 0;
                }
                break;
            }
            // Game over: the title slides from y -20 to 24 as timer climbs to 44, and the score
            // lines appear once it arrives.
            case 760:
                if (fadeLevel >= 128) {
                    if (timer < 44) {
                        timer++;
                    }
                    int stripeStep = 32;
                    for (int stripe = 0; stripe < 8; stripe++) {
                        graphics.setColor(stripe * stripeStep, 0, 0);
                        graphics.fillRect(0, stripe * 16, 128, stripe * 16 + 16);
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts[28], 64, timer - 20, 17);
                    if (timer == 44) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(texts[50], 64, 49, 17);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("" + score, 64, 62, 17);
                        if (score > scoreValues[5]) {
                            graphics.setColor(255, 255, 255);
                        }
                        graphics.drawString(texts[25], 64, 74, 17);
                    }
                    if (blinkFrame == 1 && timer == 44) {
                        graphics.setColor(255, 255, 255);
                    }
                    graphics.drawString(texts[21], 64, 104, 17);
                    // Any key leaves, even before the slide ends; a high enough score goes to name
                    // entry first.
                    if (keyCode != 0) {
                        if (score > scoreValues[5]) {
                            state = 800;
                            paintState = 800;
                            keyCode = 0;
                            timer = 0;
                            cursorX = 0;
                            cursorY = 0;
                            nameLength = 0;
                            nameY = 79;
                            if (fontHeight == 10) {
                                nameX = 17;
                                charStep = 12;
                                break;
                            }
                            nameX = 21;
                            charStep = 11;
                            break;
                        }
                        backGraphics.setColor(0, 0, 0);
                        backGraphics.fillRect(0, 0, 144, 144);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, 128, 128);
                        timer = 0;
                        fadePhase = 0;
                        fadeLevel = 0;
                        state = 1;
                        paintState = 0;
                        keyCode = 0;
                        score = 0;
                    }
                }
                break;
            // Name entry: the name box, the cursor block and a 4-row letter grid with a delete
            // arrow right of Z.
            case 800: {
                int stripeStep = 32;
                for (int stripe = 0; stripe < 8; stripe++) {
                    graphics.setColor(255, 0, stripe * stripeStep);
                    graphics.fillRect(0, stripe * 16, 128, stripe * 16 + 16);
                }
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[25], 64, 10, 17);
                drawText(graphics, "" + score, 64, 28, 3, 0, 128);
                graphics.drawString(texts[26], 64, 40, 17);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(24, nameY - 22, 80, fontHeight + 2);
                drawText(graphics, "" + playerName, 64, nameY - 20, 3, 0, 128);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(nameX + cursorX, nameY + cursorY, charStep - 1, fontHeight + 1);
                // The cursor moves one letter cell (charStep) across up to column 7 and one
                // 11-pixel row down up to row 3.
                if (gameAction == RIGHT && cursorX < 7 * charStep) {
                    cursorX += charStep;
                    gameAction = 0;
                }
                if (gameAction == LEFT && cursorX > 0) {
                    cursorX -= charStep;
                    gameAction = 0;
                }
                if (gameAction == DOWN && cursorY < 33) {
                    cursorY += 11;
                    gameAction = 0;
                }
                if (gameAction == UP && cursorY > 0) {
                    cursorY -= 11;
                    gameAction = 0;
                }
                drawText(graphics, "A B C D E F G H", 64, nameY + 1, 3, 0, 128);
                drawText(graphics, "I J K L M N O P", 64, nameY + 12, 3, 0, 128);
                drawText(graphics, "Q R S T U V W X", 64, nameY + 23, 3, 0, 128);
                drawText(graphics, "Y Z", 31, nameY + 34, 3, 0, 128);
                graphics.setColor(0x000000);
                graphics.drawString("←", 103, nameY + 32, 17);
                if (blinkFrame == 1) {
                    graphics.drawImage(spriteImages[10], 5, 127, 33);
                }
                // The first soft key saves: addScore inserts the name and rewrites the store, then
                // the table is read back, and the game returns to the title.
                if (keyCode == -6) {
                    addScore(score);
                    score = 0;
                    readScores();
                    backGraphics.setColor(0, 0, 0);
                    backGraphics.fillRect(0, 0, 144, 144);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128, 128);
                    timer = 0;
                    fadePhase = 0;
                    fadeLevel = 0;
                    state = 1;
                    paintState = 0;
                    keyCode = 0;
                }
                // Only FIRE and 5 pick a cell; the soft key path above has already cleared
                // keyCode.
                if (gameAction != FIRE && keyCode != KEY_NUM5 && keyCode != -6) {
                    break;
                }
                gameAction = 0;
                keyCode = 0;
                // Bottom row right of "Y Z": the arrow deletes the last letter
                if (cursorY == 33 && cursorX >= 22) {
                    // The arrow covers column 7 with 11-pixel cells and columns 6 and 7 with
                    // 12-pixel cells (cursorX 72 to 84); other cells right of Z do nothing.
                    if (cursorX >= 72 && cursorX <= 84 && nameLength > 0) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                        nameLength--;
                    }
                    break;
                }
                // The letter is 'A' plus column plus row * 8. Example: cursorX = 2 * charStep and
                // cursorY = 11 pick column 2 of row 1, 65 + 2 + 8 = 75, the letter K. Names stop
                // at 8 letters.
                if (nameLength < 8) {
                    int letterCode = 65 + cursorX / charStep + cursorY / 11 * 8;
                    playerName = playerName + (char) letterCode;
                    nameLength++;
                }
                break;
            }
            default:
                break;
        }
        // Fade out: each paint widens 16-pixel-high black bars by 16, growing from the left on
        // rows 0, 32, 64 and 96 and from the right on the rows between, so after 8 paints
        // (fadeLevel 128) they meet; the next paint fills the screen and sets phase 3, which state
        // 30 waits for while state 11 waits only for fadeLevel 128.
        graphics.setColor(0x000000);
        if (fadePhase == 1) {
            if (fadeLevel < 128) {
                fadeLevel += 16;
                for (int row = 0; row < 128; row += 32) {
                    graphics.fillRect(0, row, fadeLevel, 16);
                    graphics.fillRect(128 - fadeLevel, row + 16, fadeLevel, 16);
                }
                fading = 1;
            } else {
                fading = 0;
                if (fadeLevel > 128) {
                    fadeLevel = 128;
                }
                if (fadePhase != 3) {
                    graphics.fillRect(0, 0, 128, 128);
                    fadePhase = 3;
                }
            }
        }
        // Fade in: the same bars shrink by 16 per paint until fadeLevel is 0.
        if (fadePhase == 2) {
            if (fadeLevel > 0) {
                fadeLevel -= 16;
                for (int row = 0; row < 128; row += 32) {
                    graphics.fillRect(0, row, fadeLevel, 16);
                    graphics.fillRect(128 - fadeLevel, row + 16, fadeLevel, 16);
                }
                fading = 1;
            } else {
                fading = 0;
                if (fadeLevel < 0) {
                    fadeLevel = 0;
                }
            }
        }
        // While loading, the bar is loadProgress * loadStep / 1000 pixels of 50. Example: a 100 x
        // 20 map gives loadStep 25, so after 1000 cells the bar is 25 pixels wide and after 2000
        // it is full.
        if (loading) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(255, 255, 255);
            graphics.drawString(texts[16], 64, 61, 17);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(40, 76, 50, 2);
            graphics.setColor(0xBB);
            graphics.fillRect(40, 76, loadProgress * loadStep / 1000, 2);
        } else {
            loadProgress = 0;
            loadStep = 0;
        }
    }

    /**
     * Steps each slot that is visible (1) or hidden but updated (-99) by the behaviour kind in
     * [7]. Handlers move and animate their slot, test it against the player with hitsPlayer and
     * against the thrown hammer with hitsTarget, and turn defeated enemies into explosions (kind
     * 240). The support and grab slots are cleared first and set again by any block or treasure
     * touched this frame, so movePlayer sees only current contacts.
     */
    public void updateObjects() {
        // tileId is shared across slots and frames of the loop: platform and block code keep the
        // last tile read until they reach the next tile boundary.
        int tileId = 0;
        leftSupportSprite = -1;
        rightSupportSprite = -1;
        grabSprite = -1;
        for (int index = 0; index < maxObjects; index++) {
            if (objects[index][0] == 1 || objects[index][0] == -99) {
                switch (objects[index][7]) {
                    // Cape: while gliding it sits 13 pixels behind the player and 18 above the
                    // feet, mirrored to the facing, and flaps between images 22 and 23 every third
                    // frame; otherwise it drops back to hidden but updated.
                    case 50:
                        if (hasCape && falling == 1 && capeOpen && touchSprite == -1) {
                            if (facing == 0) {
                                setObjectPos(index, getObjectX(playerSprite) - 13, getObjectY(playerSprite) - 18);
                                setObjectFlags(index, 0);
                            } else {
                                setObjectPos(index, getObjectX(playerSprite) + 13, getObjectY(playerSprite) - 18);
                                setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            activateObject(index);
                            if (objects[index][8] > 0) {
                                objects[index][8]--;
                                break;
                            }
                            objects[index][8] = 2;
                            if (getObjectType(index) == 22) {
                                setObjectType(index, 23);
                                break;
                            }
                            setObjectType(index, 22);
                            break;
                        }
                        objects[index][0] = -99;
                        break;
                    // Glow above the player: flickers its mirroring for [8] frames; when the count
                    // runs out during a power period it reloads from effectTimer, otherwise it
                    // hides off-screen.
                    case 55:
                        if (objects[index][8] > 0) {
                            objects[index][8]--;
                            if (getObjectFlags(index) == 0) {
                                setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                setObjectFlags(index, 0);
                            }
                            setObjectPos(index, getObjectX(playerSprite), getObjectY(playerSprite) - 10);
                            setObjectType(index, 38);
                            break;
                        }
                        if (powerActive) {
                            objects[index][8] = effectTimer;
                            break;
                        }
                        deactivateObject(index);
                        setObjectPos(index, -100, -100);
                        break;
                    // Pickup: [8] counts down its life, and in the last 100 frames it blinks by
                    // toggling between visible and hidden but updated. The key (image 15) never
                    // expires: its life goes back to 100 and it keeps blinking.
                    case 100:
                        if (objects[index][8] > 0) {
                            objects[index][8]--;
                            if (objects[index][8] < 100) {
                                if (getObjectState(index) == -99) {
                                    activateObject(index);
                                } else {
                                    objects[index][0] = -99;
                                }
                            }
                        } else if (getObjectType(index) == 15) {
                            objects[index][8] = 100;
                        } else {
                            deactivateObject(index);
                            clearObject(index);
                        }
                        // Collected when the player's x is within 10 pixels of the item and a
                        // point 10 pixels above the feet is within 10 pixels of it vertically.
                        // Points are (image - 11) * 10: 10 for image 12, 260 for a star (image
                        // 37).
                        if (playerX / 1000 > getObjectX(index) - 10 && playerX / 1000 < getObjectX(index) + 10
                                && playerY / 1000 - 10 > getObjectY(index) - 10 && playerY / 1000 - 10 < getObjectY(index) + 10) {
                            playSound(4, 1);
                            score += (getObjectType(index) - 11) * 10;
                            loopIndex = getObjectType(index);
                            switch (loopIndex) {
                                // Items that grant something become kind 101 with [9] = 50 to
                                // float over the player's head, and the glow runs for 30 frames
                                // with a message.
                                case 12:
                                    powered = true;
                                    objects[index][7] = 101;
                                    objects[index][9] = 50;
                                    messageTimer = 30;
                                    messageText = texts[18];
                                    objects[flashSprite][8] = 30;
                                    activateObject(flashSprite);
                                    break;
                                case 13:
                                    bombCount++;
                                    objects[index][7] = 101;
                                    objects[index][9] = 50;
                                    messageTimer = 30;
                                    messageText = texts[15];
                                    objects[flashSprite][8] = 30;
                                    activateObject(flashSprite);
                                    break;
                                case 15:
                                    hasKey = true;
                                    objects[index][7] = 101;
                                    objects[index][9] = 50;
                                    messageTimer = 30;
                                    messageText = texts[17];
                                    objects[flashSprite][8] = 30;
                                    activateObject(flashSprite);
                                    break;
                                case 16:
                                    hasCape = true;
                                    objects[index][7] = 101;
                                    objects[index][9] = 50;
                                    messageTimer = 30;
                                    messageText = texts[13];
                                    objects[flashSprite][8] = 30;
                                    activateObject(flashSprite);
                                    break;
                                // Hammer: the hammer slot takes this item's image and becomes kind
                                // 270, held above the player; the item is freed below because its
                                // [9] stays 0.
                                case 17:
                                    hammerReady = true;
                                    objects[hammerSprite][7] = 270;
                                    setObjectType(hammerSprite, getObjectType(index));
                                    objects[hammerSprite][0] = -99;
                                    messageTimer = 30;
                                    messageText = texts[14];
                                    objects[flashSprite][8] = 30;
                                    activateObject(flashSprite);
                                    break;
                                // Heart: 400 frames of invulnerability with the glow, plus one
                                // heart.
                                case 18:
                                    powerActive = true;
                                    objects[flashSprite][8] = 400;
                                    effectTimer = 400;
                                    activateObject(flashSprite);
                                    hearts++;
                                    break;
                                // Extra life with its message.
                                case 19:
                                    messageTimer = 30;
                                    messageText = texts[19];
                                    objects[flashSprite][8] = 30;
                                    activateObject(flashSprite);
                                    lives++;
                                    break;
                                // Star: counts toward the level tally and toward an extra life at
                                // every 100.
                                case 37:
                                    coinCount++;
                                    starsCollected++;
                                    if (coinCount == 100) {
                                        lives++;
                                        coinCount = 0;
                                        messageTimer = 30;
                                        messageText = texts[19];
                                        objects[flashSprite][8] = 30;
                                        activateObject(flashSprite);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Items without a float time are freed at once.
                            if (objects[index][9] == 0) {
                                deactivateObject(index);
                                clearObject(index);
                            }
                        }
                        break;
                    // Collected item over the head, placed 10 pixels above the player image;
                    // blinks with blinkFrame for [9] frames, then the slot is freed.
                    case 101:
                        setObjectPos(index, getObjectX(playerSprite), getObjectY(playerSprite) - getObjectHeight(playerSprite) - 10);
                        if (objects[index][9] > 0) {
                            objects[index][9]--;
                            if (blinkFrame == 1) {
                                activateObject(index);
                                break;
                            }
                            objects[index][0] = -99;
                            break;
                        }
                        deactivateObject(index);
                        clearObject(index);
                        break;
                    // Fragment in pixels: [8] is vertical speed rising by 750 per frame to [9],
                    // [10] sideways speed, both in thousandths. Example: from -5000 to 15000 takes
                    // 27 frames, moving up 4 pixels in the first and falling faster later.
                    case 110:
                        if (objects[index][8] < objects[index][9]) {
                            objects[index][8] += 750;
                            setObjectPos(index, getObjectX(index) + objects[index][10] / 1000, getObjectY(index) + objects[index][8] / 1000);
                        } else {
                            deactivateObject(index);
                            clearObject(index);
                        }
                        // The fragment spins through images 35 to 37.
                        if (getObjectType(index) < 37) {
                            setObjectType(index, getObjectType(index) + 1);
                            break;
                        }
                        setObjectType(index, 35);
                        break;
                    // Moving platform in thousandths: when it sits exactly on a cell corner it
                    // reads the meta cell to its right, where 26 sends it up, 27 down, 28 left and
                    // 29 right; [9] is its speed.
                    case 200:
                        if (getObjectX(index) % 16000 == 0 && getObjectY(index) % 16000 == 0) {
                            tileId = getTileAt((getObjectX(index) + 16000) / 1000, getObjectY(index) / 1000);
                            if (tileId == 26) {
                                objects[index][8] = 26;
                            }
                            if (tileId == 27) {
                                objects[index][8] = 27;
                            }
                            if (tileId == 28) {
                                objects[index][8] = 28;
                            }
                            if (tileId == 29) {
                                objects[index][8] = 29;
                            }
                        }
                        // Landing: feet within its 32-pixel width and 8 pixels of its top while
                        // falling and not holding a jump snap 1 pixel above it; leaving that band
                        // releases the player.
                        if (playerX > getObjectX(index) && playerX < getObjectX(index) + 32000 && playerY >= getObjectY(index) - 8000 && playerY <= getObjectY(index) + 8000 && falling == 1 && !dead
                                && jumpHeld == 0) {
                            if (touchSprite != index) {
                                playerY = getObjectY(index) - 1000;
                                touchSprite = index;
                                airborne = false;
                                fallSpeed = 500;
                            }
                        } else if (touchSprite == index) {
                            touchSprite = -1;
                        }
                        // A carried player moves with the platform, and the camera follows through
                        // scrollMap.
                        if (objects[index][8] == 26) {
                            setObjectPos(index, getObjectX(index), getObjectY(index) - objects[index][9]);
                            if (touchSprite == index) {
                                playerY -= objects[index][9];
                                setObjectPos(playerSprite, getObjectX(playerSprite), playerY / 1000);
                                scrollMap(2, objects[index][9]);
                            }
                        }
                        if (objects[index][8] == 27) {
                            setObjectPos(index, getObjectX(index), getObjectY(index) + objects[index][9]);
                            if (touchSprite == index) {
                                playerY += objects[index][9];
                                setObjectPos(playerSprite, getObjectX(playerSprite), playerY / 1000);
                                scrollMap(8, objects[index][9]);
                            }
                        }
                        if (objects[index][8] == 28) {
                            setObjectPos(index, getObjectX(index) - objects[index][9], getObjectY(index));
                            if (touchSprite == index) {
                                playerX -= objects[index][9];
                                setObjectPos(playerSprite, getObjectX(playerSprite), playerY / 1000);
                                scrollMap(4, objects[index][9]);
                            }
                        }
                        if (objects[index][8] == 29) {
                            setObjectPos(index, getObjectX(index) + objects[index][9], getObjectY(index));
                            if (touchSprite == index) {
                                playerX += objects[index][9];
                                setObjectPos(playerSprite, getObjectX(playerSprite), playerY / 1000);
                                scrollMap(6, objects[index][9]);
                            }
                        }
                        break;
                    // Chain blast in pixels: waits [9] frames, then steps images 24 to 27,
                    // clearing and redrawing its cell at 25. At 27 it restarts 16 pixels further
                    // in direction [8] (26 up, 27 down, 28 left, 29 right) and is freed when that
                    // cell is not explosive (meta 7).
                    case 210:
                        if (objects[index][9] > 0) {
                            objects[index][9]--;
                            break;
                        }
                        objects[index][9] = 0;
                        if (getObjectType(index) != 27) {
                            setObjectType(index, getObjectType(index) + 1);
                            if (getObjectType(index) == 25) {
                                setTile(getObjectX(index), getObjectY(index), (byte) 0, (byte) 0);
                                drawTiles(getObjectX(index) / 16 - scrollTileX, getObjectX(index) / 16 - scrollTileX + 1, getObjectY(index) / 16 - scrollTileY, getObjectY(index) / 16 - scrollTileY + 1);
                            }
                            break;
                        }
                        setObjectType(index, 24);
                        switch (objects[index][8]) {
                            case 26:
                                setObjectPos(index, getObjectX(index), getObjectY(index) - 16);
                                break;
                            case 27:
                                setObjectPos(index, getObjectX(index), getObjectY(index) + 16);
                                break;
                            case 28:
                                setObjectPos(index, getObjectX(index) - 16, getObjectY(index));
                                break;
                            case 29:
                                setObjectPos(index, getObjectX(index) + 16, getObjectY(index));
                                break;
                            default:
                                break;
                        }
                        if (getTileAt(getObjectX(index), getObjectY(index)) != 7) {
                            deactivateObject(index);
                            clearObject(index);
                        }
                        break;
                    // Fire: [8] 1 moves left and 2 right by [9] pixels per frame (scaled by 1000
                    // for its coordinates), turning at a 29 marker when going left and a 28 when
                    // going right; images 28 and 29 alternate every second frame.
                    case 220:
                        if (objects[index][8] == 1) {
                            setObjectPos(index, getObjectX(index) - objects[index][9] * 1000, getObjectY(index));
                            if (getObjectX(index) % 16000 == 0 && getTileAt(getObjectX(index) / 1000, getObjectY(index) / 1000) == 29) {
                                objects[index][8] = 2;
                            }
                        } else if (objects[index][8] == 2) {
                            setObjectPos(index, getObjectX(index) + objects[index][9] * 1000, getObjectY(index));
                            if (getObjectX(index) % 16000 == 0 && getTileAt(getObjectX(index) / 1000, getObjectY(index) / 1000) == 28) {
                                objects[index][8] = 1;
                            }
                        }
                        if (objects[index][10] > 0) {
                            objects[index][10]--;
                        } else {
                            objects[index][10] = 1;
                            if (getObjectType(index) == 28) {
                                setObjectType(index, 29);
                            } else {
                                setObjectType(index, 28);
                            }
                        }
                        // Hurts the player at points 10 pixels below its two top corners unless
                        // invulnerable.
                        if (effectTimer == 0 && (hitsPlayer(getObjectX(index), getObjectY(index) + 10000) || hitsPlayer(getObjectX(index) + getObjectWidth(index) * 1000, getObjectY(index) + 10000))) {
                            hurtPlayer();
                        }
                        break;
                    case 230:
                        // Flying enemy: this object, its rider at index + 1 and its dropped bomb at index + 2
                        if (objects[index][10] == 1) {
                            // [10] is the direction (1 left, otherwise right) and [8] the speed;
                            // adding bobOffset to y each frame gives the wave. The rider is placed
                            // on the side it faces and the bomb hangs below until dropped.
                            setObjectPos(index, getObjectX(index) - objects[index][8], getObjectY(index) + bobOffset);
                            setObjectPos(index + 1, getObjectX(index) + 45000 - objects[index][8], getObjectY(index) + 3000);
                            if (objects[index + 2][10] == 0) {
                                setObjectPos(index + 2, getObjectX(index) + 18000 - objects[index][8], getObjectY(index) + 29000);
                            }
                            setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            setObjectPos(index, getObjectX(index) + objects[index][8], getObjectY(index) + bobOffset);
                            setObjectPos(index + 1, getObjectX(index) + objects[index][8] - 1000, getObjectY(index) + 3000);
                            if (objects[index + 2][10] == 0) {
                                setObjectPos(index + 2, getObjectX(index) + 18000 + objects[index][8], getObjectY(index) + 29000);
                            }
                            setObjectFlags(index, 0);
                        }
                        // Turn markers are read in the row of its spawn y, kept in [9], because
                        // its own y keeps bobbing.
                        if (getObjectX(index) % 16000 == 0 && objects[index][9] % 16000 == 0) {
                            tileId = getTileAt((getObjectX(index) + 16000) / 1000, objects[index][9] / 1000);
                            if (tileId == 28) {
                                objects[index][10] = 1;
                            }
                            if (tileId == 29) {
                                objects[index][10] = 2;
                            }
                        }
                        // The rider blinks by toggling each frame.
                        if (getObjectState(index + 1) == 0) {
                            activateObject(index + 1);
                        } else {
                            deactivateObject(index + 1);
                        }
                        // Bomb timer: [8] counts down from [9] (50 frames), then the bomb drops.
                        if (objects[index + 2][8] > 0) {
                            objects[index + 2][8]--;
                        } else {
                            objects[index + 2][8] = objects[index + 2][9];
                            objects[index + 2][10] = 1;
                        }
                        // A dropped bomb falls 2 pixels per frame until the cell 8 pixels below is
                        // solid (1, 2 or 7), then re-arms and starts the explosion slot index + 3
                        // at its pixel position with image 29.
                        if (objects[index + 2][10] == 1) {
                            if (getTileAt(getObjectX(index + 2) / 1000, (getObjectY(index + 2) + 8000) / 1000) != 2
                                    && getTileAt(getObjectX(index + 2) / 1000, (getObjectY(index + 2) + 8000) / 1000) != 1
                                    && getTileAt(getObjectX(index + 2) / 1000, (getObjectY(index + 2) + 8000) / 1000) != 7) {
                                setObjectPos(index + 2, getObjectX(index + 2), getObjectY(index + 2) + 2000);
                            } else {
                                objects[index + 2][10] = 0;
                                objects[index + 2][8] = objects[index + 2][9];
                                setObjectPos(index + 3, getObjectX(index + 2) / 1000, getObjectY(index + 2) / 1000);
                                setObjectType(index + 3, 29);
                                activateObject(index + 3);
                            }
                        }
                        // Struck by the thrown hammer at any of three points along the body: the
                        // body becomes an explosion whose [10] = 1 also ends the throw when it
                        // finishes, and rider and bomb hide.
                        if (thrownSprite != -1 && (hitsTarget(objects[index][2] / 1000 + 10, objects[index][3] / 1000 + 10)
                                || hitsTarget(objects[index][2] / 1000 + 23, objects[index][3] / 1000 + 10)
                                || hitsTarget(objects[index][2] / 1000 + 38, objects[index][3] / 1000 + 10))) {
                            objects[index][7] = 240;
                            objects[index][8] = 0;
                            objects[index][9] = 1;
                            objects[index][10] = 1;
                            objects[index][5] = 0;
                            setObjectType(index, 29);
                            setObjectPos(index, getObjectX(index) + 25, getObjectY(index) + 10);
                            deactivateObject(index + 1);
                            deactivateObject(index + 2);
                        }
                        // Steps over the rider and bomb, already handled here; the explosion slot
                        // index + 3 is updated as its own kind 240.
                        index += 2;
                        break;
                    // Explosion: one image every second frame up to 33, then hidden. With [10] = 1
                    // it also hides the hammer and clears thrownSprite.
                    case 240:
                        if (objects[index][9] > 0) {
                            objects[index][9]--;
                        } else {
                            objects[index][9] = 1;
                            if (getObjectType(index) < 33) {
                                setObjectType(index, getObjectType(index) + 1);
                                activateObject(index);
                            } else {
                                deactivateObject(index);
                                if (objects[index][10] == 1) {
                                    deactivateObject(hammerSprite);
                                    thrownSprite = -1;
                                }
                            }
                        }
                        // With [8] = 1 the explosion hurts the player; its pixel position is
                        // scaled to thousandths for hitsPlayer.
                        if (objects[index][8] == 1 && hitsPlayer(getObjectX(index) * 1000, getObjectY(index) * 1000) && effectTimer == 0) {
                            hurtPlayer();
                        }
                        break;
                    // Walker: [5] is both mirroring and direction (0 right), [8] speed, [9] stun
                    // and animation timer, [10] hits it can still take. While [9] > 10 it is
                    // stunned and stays put; on a cell boundary it turns at 28 and 29 markers in
                    // its own row.
                    case 250:
                        if (objects[index][9] > 10) {
                            objects[index][9]--;
                        } else {
                            if (objects[index][5] == 0) {
                                setObjectPos(index, getObjectX(index) + objects[index][8], getObjectY(index));
                                setObjectFlags(index, 0);
                            } else {
                                setObjectPos(index, getObjectX(index) - objects[index][8], getObjectY(index));
                                setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            if (getObjectX(index) % 16000 == 0) {
                                tileId = getTileAt(getObjectX(index) / 1000, (getObjectY(index) - 8000) / 1000);
                                if (tileId == 28) {
                                    setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                                }
                                if (tileId == 29) {
                                    setObjectFlags(index, 0);
                                }
                            }
                        }
                        // From 1 the timer drops to 0 on one frame and is set back to 1 on the
                        // next, so images 43 to 45 advance every second frame; during a stun they
                        // advance every frame.
                        if (objects[index][9] > 0 && objects[index][9] <= 10) {
                            objects[index][9]--;
                        } else {
                            if (objects[index][9] < 10) {
                                objects[index][9] = 1;
                            }
                            if (getObjectType(index) < 45) {
                                setObjectType(index, getObjectType(index) + 1);
                            } else {
                                setObjectType(index, 43);
                            }
                        }
                        // Touching its body at two points hurts the player unless striking or
                        // invulnerable.
                        if ((hitsPlayer(getObjectX(index) + 6000, getObjectY(index) - 8000) || hitsPlayer(getObjectX(index) + getObjectWidth(index) * 1000 - 6000, getObjectY(index) - 8000)) && strikePhase == 0
                                && effectTimer == 0) {
                            hurtPlayer();
                        }
                        // The impact frame hits it from either side, but not in the first 10
                        // frames of a stun ([9] at most 30). Each hit uses one of [10] and stuns
                        // it for 30 frames; with none left, or when powered, it explodes. Example:
                        // [10] = 3 means the fourth hit kills.
                        if (getObjectType(playerSprite) == 8 && objects[index][9] <= 30
                                && (hitsPlayer(getObjectX(index) - 2000, getObjectY(index) - 8000) || hitsPlayer(getObjectX(index) + getObjectWidth(index) * 1000 + 2000, getObjectY(index) - 8000))) {
                            if (facing == 0) {
                                setObjectPos(effectSprite, getObjectX(playerSprite) + 10, getObjectY(playerSprite) - 16);
                            } else {
                                setObjectPos(effectSprite, getObjectX(playerSprite) - 10, getObjectY(playerSprite) - 16);
                            }
                            activateObject(effectSprite);
                            if (objects[index][10] > 0 && !powered) {
                                objects[index][10]--;
                                objects[index][9] = 40;
                            } else {
                                objects[index][7] = 240;
                                objects[index][8] = 0;
                                objects[index][9] = 1;
                                objects[index][10] = 0;
                                objects[index][5] = 0;
                                setObjectType(index, 29);
                                setObjectPos(index, getObjectX(index) + 8, getObjectY(index) - 8);
                            }
                        }
                        // A thrown hammer kills it at once.
                        if (thrownSprite != -1 && hitsTarget(objects[index][2] / 1000 + 8, objects[index][3] / 1000 - 8)) {
                            objects[index][7] = 240;
                            objects[index][8] = 0;
                            objects[index][9] = 1;
                            objects[index][10] = 0;
                            objects[index][5] = 0;
                            setObjectType(index, 29);
                            setObjectPos(index, getObjectX(index) + 8, getObjectY(index) - 8);
                        }
                        break;
                    // Hit spark: images 24 to 27 every second frame, then back to 24 and hidden
                    // until moved and shown again.
                    case 260:
                        if (objects[index][8] > 0) {
                            objects[index][8]--;
                            break;
                        }
                        objects[index][8] = 1;
                        if (getObjectType(index) < 27) {
                            setObjectType(index, getObjectType(index) + 1);
                            break;
                        }
                        setObjectType(index, 24);
                        deactivateObject(index);
                        break;
                    // Held hammer: floats above the player on the side behind them, bobbing 2
                    // pixels with blinkFrame; thrownSprite follows this slot for hitsTarget.
                    case 270:
                        thrownSprite = index;
                        if (facing == 0) {
                            setObjectPos(index, getObjectX(playerSprite) - 6, getObjectY(playerSprite) - 10 - blinkFrame * 2);
                        } else {
                            setObjectPos(index, getObjectX(playerSprite) + 6, getObjectY(playerSprite) - 10 - blinkFrame * 2);
                        }
                        activateObject(index);
                        break;
                    // Thrown hammer in pixels: vertical speed [8] grows by 500 per frame to 5000,
                    // starting at -5000 so it rises first, while it moves 4 pixels a frame, right
                    // when [9] (the facing at the throw) is 0.
                    case 275:
                        if (objects[index][8] < 5000) {
                            objects[index][8] += 500;
                        }
                        if (objects[index][9] == 0) {
                            setObjectPos(index, getObjectX(index) + 4, getObjectY(index) + objects[index][8] / 1000);
                        } else {
                            setObjectPos(index, getObjectX(index) - 4, getObjectY(index) + objects[index][8] / 1000);
                        }
                        // On a solid or explosive cell it becomes an explosion (image 30) that
                        // ends the throw, and an explosive cell also starts a chain blast there.
                        if (getTileAt(getObjectX(index), getObjectY(index)) != 1 && getTileAt(getObjectX(index), getObjectY(index)) != 2 && getTileAt(getObjectX(index), getObjectY(index)) != 7) {
                            break;
                        }
                        setObjectType(index, 30);
                        objects[index][7] = 240;
                        objects[index][8] = 2;
                        objects[index][9] = 1;
                        objects[index][10] = 1;
                        objects[index][5] = 0;
                        if (getTileAt(getObjectX(index), getObjectY(index)) == 7) {
                            activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 26, 1, 0));
                            activateObject(addObject(24, lastTileX * 16 + 8, lastTileY * 16 + 8, 3, 0, 0, 210, 27, 1, 0));
                        }
                        break;
                    // Second walker: same rules as kind 250 with images 54 to 57 and other hit
                    // points, except that impact-frame hits count at any stun time and its
                    // explosion starts with [9] at 0.
                    case 310:
                        if (objects[index][9] > 10) {
                            objects[index][9]--;
                        } else {
                            if (objects[index][5] == 0) {
                                setObjectPos(index, getObjectX(index) + objects[index][8], getObjectY(index));
                                setObjectFlags(index, 0);
                            } else {
                                setObjectPos(index, getObjectX(index) - objects[index][8], getObjectY(index));
                                setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            if (getObjectX(index) % 16000 == 0) {
                                tileId = getTileAt(getObjectX(index) / 1000, getObjectY(index) / 1000);
                                if (tileId == 28) {
                                    setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                                }
                                if (tileId == 29) {
                                    setObjectFlags(index, 0);
                                }
                            }
                        }
                        if (objects[index][9] > 0 && objects[index][9] <= 10) {
                            objects[index][9]--;
                        } else {
                            if (objects[index][9] < 10) {
                                objects[index][9] = 1;
                            }
                            if (getObjectType(index) < 57) {
                                setObjectType(index, getObjectType(index) + 1);
                            } else {
                                setObjectType(index, 54);
                            }
                        }
                        if ((hitsPlayer(getObjectX(index) + 6000, getObjectY(index) - 5000) || hitsPlayer(getObjectX(index) + 11000, getObjectY(index) - 5000)) && strikePhase == 0 && effectTimer == 0) {
                            hurtPlayer();
                        }
                        if (getObjectType(playerSprite) == 8 && (hitsPlayer(getObjectX(index) - 2000, getObjectY(index) - 5000) || hitsPlayer(getObjectX(index) + 19000, getObjectY(index) - 5000))) {
                            if (facing == 0) {
                                setObjectPos(effectSprite, getObjectX(playerSprite) + 10, getObjectY(playerSprite) - 16);
                            } else {
                                setObjectPos(effectSprite, getObjectX(playerSprite) - 10, getObjectY(playerSprite) - 16);
                            }
                            activateObject(effectSprite);
                            if (objects[index][10] > 0 && !powered) {
                                objects[index][10]--;
                                objects[index][9] = 40;
                            } else {
                                objects[index][7] = 240;
                                objects[index][8] = 0;
                                objects[index][9] = 0;
                                objects[index][10] = 0;
                                objects[index][5] = 0;
                                setObjectType(index, 29);
                                setObjectPos(index, getObjectX(index) + 8, getObjectY(index) - 8);
                            }
                        }
                        if (thrownSprite != -1 && hitsTarget(objects[index][2] / 1000 + 8, objects[index][3] / 1000 - 8)) {
                            objects[index][7] = 240;
                            objects[index][8] = 0;
                            objects[index][9] = 1;
                            objects[index][10] = 0;
                            objects[index][5] = 0;
                            setObjectType(index, 29);
                            setObjectPos(index, getObjectX(index) + 8, getObjectY(index) - 8);
                        }
                        break;
                    // Push block in pixels: the player at its left edge sets leftSupportSprite, at
                    // its right edge rightSupportSprite, which stops walking into it; standing on
                    // it works like a platform with the catch band set by fallSpeed.
                    case 350:
                        if (hitsPlayer(getObjectX(index) * 1000, (getObjectY(index) + 2) * 1000) || hitsPlayer(getObjectX(index) * 1000, (getObjectY(index) + 30) * 1000)) {
                            leftSupportSprite = index;
                        }
                        if (hitsPlayer((getObjectX(index) + 32) * 1000, (getObjectY(index) + 2) * 1000) || hitsPlayer((getObjectX(index) + 32) * 1000, (getObjectY(index) + 30) * 1000)) {
                            rightSupportSprite = index;
                        }
                        if (getObjectX(playerSprite) > getObjectX(index) && getObjectX(playerSprite) < getObjectX(index) + 32 && getObjectY(playerSprite) >= getObjectY(index) - fallSpeed / 1000
                                && getObjectY(playerSprite) <= getObjectY(index) + fallSpeed / 1000 && gameAction != UP && falling == 1 && !dead) {
                            if (touchSprite != index) {
                                playerY = (getObjectY(index) - 1) * 1000;
                                touchSprite = index;
                                grabSprite = index;
                                airborne = false;
                            }
                        } else if (touchSprite == index) {
                            touchSprite = -1;
                            grabSprite = -1;
                        }
                        // An impact frame while the block is idle pushes it: 4 steps of 4 pixels
                        // (one tile), or 8 (two tiles) when powered, away from the player at
                        // either edge, or down when the player stands on it.
                        if (getObjectType(playerSprite) == 8 && objects[index][8] == 0) {
                            if (powered) {
                                objects[index][9] = 8;
                            } else {
                                objects[index][9] = 4;
                            }
                            if (leftSupportSprite == index) {
                                objects[index][8] = 2;
                            }
                            if (rightSupportSprite == index) {
                                objects[index][8] = 1;
                            }
                            if (touchSprite == index) {
                                fallSpeed = 0;
                                objects[index][8] = 3;
                            }
                        }
                        // Each step moves 4 pixels unless the cell ahead, read only when aligned
                        // to the 16-pixel grid, is solid (1, 2, 5 or 7); continue skips the reset
                        // below so the push goes on next frame.
                        if (objects[index][9] > 0) {
                            objects[index][9]--;
                            switch (objects[index][8]) {
                                case 1:
                                    if (getObjectX(index) % 16 == 0) {
                                        tileId = getTileAt(getObjectX(index) - 8, getObjectY(index) + 24);
                                    }
                                    if (tileId != 1 && tileId != 7 && tileId != 5 && tileId != 2) {
                                        setObjectPos(index, getObjectX(index) - 4, getObjectY(index));
                                    }
                                    continue;
                                case 2:
                                    if (getObjectX(index) % 16 == 0) {
                                        tileId = getTileAt(getObjectX(index) + 32 + 8, getObjectY(index) + 24);
                                    }
                                    if (tileId != 1 && tileId != 7 && tileId != 5 && tileId != 2) {
                                        setObjectPos(index, getObjectX(index) + 4, getObjectY(index));
                                    }
                                    continue;
                                case 3:
                                    if (getObjectX(index) % 16 == 0) {
                                        tileId = getTileAt(getObjectX(index) + 8, getObjectY(index) + 32);
                                    }
                                    if (tileId != 1 && tileId != 7 && tileId != 5 && tileId != 2) {
                                        setObjectPos(index, getObjectX(index), getObjectY(index) + 4);
                                        touchSprite = -1;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // Push finished: back to idle.
                        objects[index][8] = 0;
                        break;
                    // Treasure: standing on it and striking while powered with at least one bomb
                    // spends the bomb and pays out by [8], the meta value above its spawn cell
                    // minus 30: 1 the wisdom star, 2 a life, 3 800 frames of invulnerability, 4
                    // 1000 points. It then explodes and scatters fragments.
                    case 360:
                        if (hitsPlayer(getObjectX(index) * 1000, (getObjectY(index) + 2) * 1000) || hitsPlayer(getObjectX(index) * 1000, (getObjectY(index) + 30) * 1000)) {
                            leftSupportSprite = index;
                        }
                        if (hitsPlayer((getObjectX(index) + 32) * 1000, (getObjectY(index) + 2) * 1000) || hitsPlayer((getObjectX(index) + 32) * 1000, (getObjectY(index) + 30) * 1000)) {
                            rightSupportSprite = index;
                        }
                        if (getObjectX(playerSprite) > getObjectX(index) && getObjectX(playerSprite) < getObjectX(index) + 32 && getObjectY(playerSprite) >= getObjectY(index) - 8 && getObjectY(playerSprite) <= getObjectY(index) + 8
                                && gameAction != UP && falling == 1 && !dead) {
                            if (touchSprite != index) {
                                playerY = (getObjectY(index) - 1) * 1000;
                                touchSprite = index;
                                airborne = false;
                                grabSprite = index;
                                fallSpeed = 0;
                            }
                        } else if (touchSprite == index) {
                            touchSprite = -1;
                            grabSprite = -1;
                        }
                        if (getObjectType(playerSprite) == 8 && bombCount > 0 && powered && touchSprite == index) {
                            playSound(5, 1);
                            if (objects[index][8] == 1) {
                                hasWisdomStar = true;
                            }
                            if (objects[index][8] == 2) {
                                lives++;
                            }
                            if (objects[index][8] == 3) {
                                powerActive = true;
                                objects[flashSprite][8] = 800;
                                effectTimer = 800;
                                activateObject(flashSprite);
                            }
                            if (objects[index][8] == 4) {
                                score += 1000;
                            }
                            bombCount--;
                            touchSprite = -1;
                            objects[index][7] = 240;
                            objects[index][8] = 0;
                            objects[index][9] = 0;
                            objects[index][10] = 0;
                            objects[index][5] = 0;
                            setObjectType(index, 29);
                            setObjectPos(index, getObjectX(index) + 8, getObjectY(index) - 8);
                            activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -5000, 15000, 1000));
                            activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -2000, 15000, 500));
                            activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -3000, 15000, -1500));
                            activateObject(addObject(35, playerX / 16000 * 16 + 8, (playerY + 8000) / 16000 * 16 + 8, 3, 0, 0, 110, -4000, 15000, -1000));
                        }
                        break;
                    // Small flyer: like kind 230 without rider or bomb; moves by [8] in direction
                    // [10] (1 left), bobs at half the wave, turns at markers in the row kept in
                    // [9], and flaps between images 63 and 64 each frame.
                    case 370:
                        if (objects[index][10] == 1) {
                            setObjectPos(index, getObjectX(index) - objects[index][8], getObjectY(index) + bobOffset / 2);
                            setObjectFlags(index, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            setObjectPos(index, getObjectX(index) + objects[index][8], getObjectY(index) + bobOffset / 2);
                            setObjectFlags(index, 0);
                        }
                        if (getObjectX(index) % 16000 == 0 && objects[index][9] % 16000 == 0) {
                            tileId = getTileAt((getObjectX(index) + 16000) / 1000, objects[index][9] / 1000);
                            if (tileId == 28) {
                                objects[index][10] = 1;
                            }
                            if (tileId == 29) {
                                objects[index][10] = 2;
                            }
                        }
                        if (getObjectType(index) == 63) {
                            setObjectType(index, 64);
                        } else {
                            setObjectType(index, 63);
                        }
                        if (effectTimer == 0 && (hitsPlayer(getObjectX(index) + 3000, getObjectY(index) + 10000) && !dead
                                || hitsPlayer(getObjectX(index) + getObjectWidth(index) * 1000 - 3000, getObjectY(index) + 10000) && !dead)) {
                            hurtPlayer();
                        }
                        // A thrown hammer kills it and explodes the hammer as well.
                        if (thrownSprite != -1 && hitsTarget(getObjectX(index) / 1000 + 8, getObjectY(index) / 1000 + 8)) {
                            objects[index][7] = 240;
                            objects[index][8] = 0;
                            objects[index][9] = 1;
                            objects[index][10] = 1;
                            objects[index][5] = 0;
                            setObjectType(index, 29);
                            setObjectPos(index, getObjectX(index) + 8, getObjectY(index) - 8);
                            setObjectType(thrownSprite, 30);
                            objects[thrownSprite][7] = 240;
                            objects[thrownSprite][8] = 2;
                            objects[thrownSprite][9] = 1;
                            objects[thrownSprite][10] = 1;
                            objects[thrownSprite][5] = 0;
                        }
                        break;
                    // Horizontal spear: with [9] 0 it moves left by [8] pixels per frame until a
                    // 29 marker, with 1 right until a 28; images 65 and 66 alternate every second
                    // frame.
                    case 380:
                        if (objects[index][9] == 0) {
                            setObjectPos(index, getObjectX(index) - objects[index][8] * 1000, getObjectY(index));
                            if (getObjectX(index) % 16000 == 0 && getTileAt(getObjectX(index) / 1000, getObjectY(index) / 1000) == 29) {
                                objects[index][9] = 1;
                            }
                        } else {
                            setObjectPos(index, getObjectX(index) + objects[index][8] * 1000, getObjectY(index));
                            if (getObjectX(index) % 16000 == 0 && getTileAt(getObjectX(index) / 1000, getObjectY(index) / 1000) == 28) {
                                objects[index][9] = 0;
                            }
                        }
                        if (objects[index][10] > 0) {
                            objects[index][10]--;
                        } else {
                            objects[index][10] = 1;
                            if (getObjectType(index) == 65) {
                                setObjectType(index, 66);
                            } else {
                                setObjectType(index, 65);
                            }
                        }
                        if (effectTimer == 0 && (hitsPlayer(getObjectX(index) + 3000, getObjectY(index) + 10000) || hitsPlayer(getObjectX(index) + getObjectWidth(index) * 1000 - 3000, getObjectY(index) + 10000))) {
                            hurtPlayer();
                        }
                        break;
                    // Vertical spear: with [9] 0 it moves up until a 27 marker, with 1 down until
                    // a 26.
                    case 390:
                        if (objects[index][9] == 0) {
                            setObjectPos(index, getObjectX(index), getObjectY(index) - objects[index][8] * 1000);
                            if (getObjectX(index) % 16000 == 0 && getTileAt(getObjectX(index) / 1000, getObjectY(index) / 1000) == 27) {
                                objects[index][9] = 1;
                            }
                        } else {
                            setObjectPos(index, getObjectX(index), getObjectY(index) + objects[index][8] * 1000);
                            if (getObjectX(index) % 16000 == 0 && getTileAt(getObjectX(index) / 1000, getObjectY(index) / 1000) == 26) {
                                objects[index][9] = 0;
                            }
                        }
                        if (objects[index][10] > 0) {
                            objects[index][10]--;
                        } else {
                            objects[index][10] = 1;
                            if (getObjectType(index) == 67) {
                                setObjectType(index, 68);
                            } else {
                                setObjectType(index, 67);
                            }
                        }
                        if (effectTimer == 0 && (hitsPlayer(getObjectX(index) + 3000, getObjectY(index) + 10000) || hitsPlayer(getObjectX(index) + getObjectWidth(index) * 1000 - 3000, getObjectY(index) + 10000))) {
                            hurtPlayer();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the object table with every slot free (-1), the common tile strip and its width in
     * tiles, the arrow and cross icons used by dialogs and the HUD, the bitmap font, and the back
     * buffer once; a failed image load leaves its entry null.
     */
    public void initGraphics() {
        objects = new int[maxObjects][11];
        loopIndex = 0;
        while (loopIndex < maxObjects) {
            objects[loopIndex][0] = -1;
            loopIndex++;
        }
        tileImages = new Image[2];
        try {
            tileImages[0] = Image.createImage("/tiles0.png");
            tileCols0 = tileImages[0].getWidth() / 16;
        } catch (Exception e1) {

        }
        spriteImages = new Image[maxObjectImages];
        loadImage(10, "/arrow.png");
        loadImage(34, "/redcross.png");
        try {
            fontImage = Image.createImage("/font.png");
            fontHeight = fontImage.getHeight();
        } catch (Exception e1) {

        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(144, 144);
            backGraphics = backBuffer.getGraphics();
            directGraphics = DirectUtils.getDirectGraphics(backGraphics);
        }
    }

    /**
     * Loads the player frames 1 to 9, heart, items, cape, blast, explosion, star, glow and strike
     * hammer images under the image numbers objects use in [1].
     */
    public void loadImages() {
        loadImage(1, "/p1.png");
        loadImage(2, "/p2.png");
        loadImage(3, "/p3.png");
        loadImage(4, "/p4.png");
        loadImage(5, "/p5.png");
        loadImage(6, "/p6.png");
        loadImage(7, "/p7.png");
        loadImage(8, "/p8.png");
        loadImage(9, "/p9.png");
        loadImage(11, "/heart.png");
        loadImage(12, "/i1.png");
        loadImage(13, "/i2.png");
        loadImage(15, "/i4.png");
        loadImage(16, "/i5.png");
        loadImage(17, "/i6.png");
        loadImage(18, "/i7.png");
        loadImage(19, "/i8.png");
        loadImage(20, "/i9.png");
        loadImage(22, "/cape1.png");
        loadImage(23, "/cape2.png");
        loadImage(24, "/exk1.png");
        loadImage(25, "/exk2.png");
        loadImage(26, "/exk3.png");
        loadImage(27, "/exk4.png");
        loadImage(30, "/exg1.png");
        loadImage(31, "/exg2.png");
        loadImage(32, "/exg3.png");
        loadImage(33, "/exg4.png");
        loadImage(35, "/star1.png");
        loadImage(36, "/star2.png");
        loadImage(37, "/star3.png");
        loadImage(38, "/flash.png");
        loadImage(47, "/hammer1.png");
        loadImage(48, "/hammer2.png");
        loadImage(49, "/hammer3.png");
        spritesLoaded = true;
    }

    /**
     * The old image is released and the collector run before the new one is decoded, so both need
     * not fit in memory together; a failed load leaves the entry null.
     */
    public void loadImage(int index, String path) {
        spriteImages[index] = null;
        System.gc();
        try {
            spriteImages[index] = Image.createImage(path);
        } catch (Exception e1) {

        }
    }

    /**
     * Opens or creates the save store; with no record hasSave stays false and saveData keeps
     * zeros. Record 1 holds nine ints in the order saveGame writes them.
     */
    public void loadSaveGame() {
        try {
            saveStore = RecordStore.openRecordStore("savegame", true);
            if (saveStore.getNumRecords() == 0) {
                hasSave = false;
            } else {
                hasSave = true;
                try {
                    byte[] record = saveStore.getRecord(1);
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                    saveData[0] = stream.readInt();
                    saveData[1] = stream.readInt();
                    saveData[2] = stream.readInt();
                    saveData[3] = stream.readInt();
                    saveData[4] = stream.readInt();
                    saveData[5] = stream.readInt();
                    saveData[6] = stream.readInt();
                    saveData[7] = stream.readInt();
                    saveData[8] = stream.readInt();
                    stream.close();
                } catch (Exception e1) {

                }
            }
        } catch (Exception e1) {

        }
    }

    /**
     * Writes level index, lives, score and the progress flags as nine ints; the first save adds
     * the record, later ones overwrite record 1.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            dataOut.writeInt(levelIndex);
            dataOut.writeInt(lives);
            dataOut.writeInt(score);
            if (hasCape) {
                dataOut.writeInt(1);
            } else {
                dataOut.writeInt(0);
            }
            if (powered) {
                dataOut.writeInt(1);
            } else {
                dataOut.writeInt(0);
            }
            dataOut.writeInt(hearts);
            dataOut.writeInt(coinCount);
            if (hasKey) {
                dataOut.writeInt(1);
            } else {
                dataOut.writeInt(0);
            }
            if (hasWisdomStar) {
                dataOut.writeInt(1);
            } else {
                dataOut.writeInt(0);
            }
            dataOut.close();
            byte[] saveBytes = bytesOut.toByteArray();
            if (!hasSave) {
                saveStore.addRecord(saveBytes, 0, saveBytes.length);
            } else {
                saveStore.setRecord(1, saveBytes, 0, saveBytes.length);
            }
            bytesOut.close();
        } catch (Exception e1) {

        }
    }

    /**
     * An empty store is seeded with six default names and scores and then the settings record,
     * making records 1 to 6 the table and 7 the settings, and read back. playerName only carries
     * each name here and is cleared afterwards.
     */
    public void loadScores() {
        scoreNames = new String[6];
        scoreValues = new int[6];
        try {
            scoreStore = RecordStore.openRecordStore("Scores", true);
            if (scoreStore.getNumRecords() == 0) {
                playerName = "POWER";
                addScoreRecord(5000);
                playerName = "SCHMUS";
                addScoreRecord(4000);
                playerName = "BONGO";
                addScoreRecord(3000);
                playerName = "PIXEL";
                addScoreRecord(2000);
                playerName = "COMET";
                addScoreRecord(1000);
                playerName = "DUDE";
                addScoreRecord(500);
                // This name makes addScoreRecord write the settings record instead of a score.
                playerName = "SOUNDMUSIC";
                addScoreRecord(0);
                readScores();
            } else {
                readScores();
            }
        } catch (Exception e1) {

        }
        score = 0;
        playerName = "";
    }

    /**
     * Inserts points at the first rank it beats, shifting lower entries down and dropping the
     * sixth; points and playerName are then cleared so no later rank matches. Ties go below
     * existing entries. Example: with 5000, 4000, 3000, 2000, 1000, 500 a score of 2500 lands at
     * rank 3 and 500 drops out.
     */
    public void addScore(int points) {
        for (int rank = 0; rank < 6; rank++) {
            if (points > scoreValues[rank]) {
                for (int shift = 5; shift > rank; shift--) {
                    scoreValues[shift] = scoreValues[shift - 1];
                    scoreNames[shift] = scoreNames[shift - 1];
                }
                scoreValues[rank] = points;
                scoreNames[rank] = playerName;
                points = 0;
                playerName = "";
            }
        }
        saveScores();
    }

    /**
     * Overwrites records 1 to 6 with the table and record 7 with sfxOn then musicOn; each record
     * has its own try, so one failure does not stop the rest.
     */
    public void saveScores() {
        for (int record = 1; record < 7; record++) {
            try {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);
                dataOut.writeUTF(scoreNames[record - 1]);
                dataOut.writeInt(scoreValues[record - 1]);
                dataOut.close();
                byte[] recordBytes = bytesOut.toByteArray();
                scoreStore.setRecord(record, recordBytes, 0, recordBytes.length);
                bytesOut.close();
            } catch (Exception e1) {

            }
        }
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            if (sfxOn) {
                dataOut.writeInt(1);
            } else {
                dataOut.writeInt(0);
            }
            if (musicOn) {
                dataOut.writeInt(1);
            } else {
                dataOut.writeInt(0);
            }
            dataOut.close();
            byte[] recordBytes = bytesOut.toByteArray();
            scoreStore.setRecord(7, recordBytes, 0, recordBytes.length);
            bytesOut.close();
        } catch (Exception e1) {

        }
    }

    /**
     * Reads records 1 to 6 into the table and record 7 into the two sound settings; a record that
     * fails keeps the previous value.
     */
    public void readScores() {
        for (int record = 1; record < 7; record++) {
            try {
                byte[] recordBytes = scoreStore.getRecord(record);
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordBytes));
                scoreNames[record - 1] = dataIn.readUTF();
                scoreValues[record - 1] = dataIn.readInt();
                dataIn.close();
            } catch (Exception e1) {

            }
        }
        try {
            byte[] recordBytes = scoreStore.getRecord(7);
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordBytes));
            if (dataIn.readInt() == 1) {
                sfxOn = true;
            } else {
                sfxOn = false;
            }
            if (dataIn.readInt() == 1) {
                musicOn = true;
            } else {
                musicOn = false;
            }
            dataIn.close();
        } catch (Exception e1) {

        }
    }

    // Record 7 of the score store holds the sound settings instead of a score
    public void addScoreRecord(int points) {
        // Appends a record, whose id follows insertion order, which is why loadScores adds the
        // defaults rank by rank and the settings last.
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            if (playerName == "SOUNDMUSIC") {
                if (sfxOn) {
                    dataOut.writeInt(1);
                } else {
                    dataOut.writeInt(0);
                }
                if (musicOn) {
                    dataOut.writeInt(1);
                } else {
                    dataOut.writeInt(0);
                }
            } else {
                dataOut.writeUTF(playerName);
                dataOut.writeInt(points);
            }
            dataOut.close();
            byte[] recordBytes = bytesOut.toByteArray();
            scoreStore.addRecord(recordBytes, 0, recordBytes.length);
            bytesOut.close();
        } catch (Exception e1) {

        }
    }

    /**
     * Claims the lowest free slot (state -1), fills all eleven fields and leaves it hidden (state
     * 0); callers usually pass the result to activateObject. Returns -1 when all 45 slots are
     * taken, and raises objectCount to cover every slot scanned.
     */
    public int addObject(int type, int x, int y, int anchor, int flags, int coordMode, int kind, int param1, int param2, int param3) {
        int found = -1;
        loopIndex = 0;
        while (loopIndex < maxObjects) {
            if (loopIndex >= objectCount) {
                objectCount = loopIndex + 1;
            }
            if (objects[loopIndex][0] == -1) {
                objects[loopIndex][0] = 0;
                objects[loopIndex][1] = type;
                objects[loopIndex][2] = x;
                objects[loopIndex][3] = y;
                objects[loopIndex][4] = anchor;
                objects[loopIndex][5] = flags;
                objects[loopIndex][6] = coordMode;
                objects[loopIndex][7] = kind;
                objects[loopIndex][8] = param1;
                objects[loopIndex][9] = param2;
                objects[loopIndex][10] = param3;
                found = loopIndex;
                // Ends the scan after the first free slot.
                loopIndex = maxObjects;
            }
            loopIndex++;
        }
        return found;
    }

    /**
     * Draws visible slots in slot order, so later slots appear on top. Mode 1 positions are screen
     * pixels; modes 0 and 2 are map positions in pixels or thousandths, shifted by the scroll tile
     * and the sub-tile offset exactly as paint shifts the back buffer.
     */
    public void drawObjects(DirectGraphics graphics) {
        try {
            int loopIndex = 0;
            while (loopIndex < objectCount + 1) {
                if (objects[loopIndex][0] == 1) {
                    if (objects[loopIndex][6] != 0 && objects[loopIndex][6] != 2) {
                        graphics.drawImage(spriteImages[objects[loopIndex][1]], objects[loopIndex][2], objects[loopIndex][3], objects[loopIndex][4], objects[loopIndex][5]);
                    } else {
                        int drawX;
                        int drawY;
                        if (objects[loopIndex][6] == 2) {
                            drawX = objects[loopIndex][2] / 1000 - scrollTileX * 16 + scrollOffsetX;
                            drawY = objects[loopIndex][3] / 1000 - scrollTileY * 16 + scrollOffsetY;
                        } else {
                            drawX = objects[loopIndex][2] - scrollTileX * 16 + scrollOffsetX;
                            drawY = objects[loopIndex][3] - scrollTileY * 16 + scrollOffsetY;
                        }
                        // The width and height terms cancel, so the test keeps drawX from -32 to
                        // 128 and drawY from -32 to 160.
                        if (drawX >= -32 && drawX + getObjectWidth(loopIndex) <= 128 + getObjectWidth(loopIndex) && drawY >= -32 && drawY + getObjectHeight(loopIndex) <= 128 + getObjectHeight(loopIndex) + 32) {
                            graphics.drawImage(spriteImages[objects[loopIndex][1]], drawX, drawY, objects[loopIndex][4], objects[loopIndex][5]);
                        }
                    }
                }
                loopIndex++;
            }
        } catch (Exception e1) {

        }
    }

    /**
     * Loads backN.png, N coming from the map's second meta byte.
     */
    public void loadBackground(int backgroundId) {
        try {
            backgroundImage = null;
            System.gc();
            backgroundImage = Image.createImage("/back" + backgroundId + ".png");
        } catch (Exception e1) {

        }
    }

    /**
     * Loads the level strip and its width in 16-pixel tiles into slot 1, releasing the previous
     * one first.
     */
    public void loadTileset(String fileName) {
        tileImages[1] = null;
        System.gc();
        try {
            tileImages[1] = Image.createImage("/" + fileName);
            tileCols1 = tileImages[1].getWidth() / 16;
        } catch (Exception e1) {

        }
    }

    // font.dat: a header line, the glyph count, then one line per glyph: "char,x,width,"
    public void loadFontTable() {
        // The first field of each line is the character and is skipped; the next two go to [0] and
        // [1], and [2] takes the line's first character. Every field needs its trailing comma,
        // since the split looks for one.
        try {
            resourceStream = getClass().getResourceAsStream("/font.dat");
            readLine(resourceStream);
            int count = Integer.parseInt(readLine(resourceStream));
            glyphCount = count;
            glyphTable = new int[count][3];
            for (int glyph = 0; glyph < count; glyph++) {
                String line = readLine(resourceStream);
                int length = line.length();
                int start = 0;
                int field = 0;
                loopIndex = 0;
                int comma;
                for (; start < length; start = comma + 1) {
                    comma = line.indexOf(",", start);
                    String part = line.substring(start, comma);
                    if (field > 0) {
                        glyphTable[glyph][loopIndex++] = Integer.parseInt(part);
                    }
                    field++;
                }
                char first = line.charAt(0);
                glyphTable[glyph][2] = first;
            }
            resourceStream.close();
        } catch (Exception e1) {

        }
    }

    // Draws text as 8-character lines, five lines per scroll page
    public void drawWrappedText(Graphics graphics, String text) {
        // Texts of up to 39 characters are drawn whole; longer ones show page textScroll, five
        // lines from line textScroll * 5, the last page drawing the remainder. Lines are 13 pixels
        // apart from y 38 at x 16. Example: 45 characters give page 0 (characters 0 to 39) and
        // page 1 (the last 5).
        int lineCount = text.length() / 8;
        wrappedText = text;
        if (lineCount <= 4) {
            for (int line = 0; line <= lineCount; line++) {
                if (line < lineCount) {
                    graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + line * 13, 20);
                } else {
                    graphics.drawString(text.substring(line * 8), 16, 38 + line * 13, 20);
                }
            }
        } else {
            switch (textScroll) {
                case 0:
                    for (int line = 0; line <= 4; line++) {
                        graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + line * 13, 20);
                    }
                    break;
                case 1:
                    if (lineCount <= 9) {
                        for (int line = 5; line <= lineCount; line++) {
                            if (line < lineCount) {
                                graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 5) * 13, 20);
                            } else {
                                graphics.drawString(text.substring(line * 8), 16, 38 + (line - 5) * 13, 20);
                            }
                        }
                        break;
                    }
                    for (int line = 5; line <= 9; line++) {
                        graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 5) * 13, 20);
                    }
                    break;
                case 2:
                    if (lineCount <= 14) {
                        for (int line = 10; line <= lineCount; line++) {
                            if (line < lineCount) {
                                graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 10) * 13, 20);
                            } else {
                                graphics.drawString(text.substring(line * 8), 16, 38 + (line - 10) * 13, 20);
                            }
                        }
                        break;
                    }
                    for (int line = 10; line <= 14; line++) {
                        graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 10) * 13, 20);
                    }
                    break;
                case 3:
                    if (lineCount <= 19) {
                        for (int line = 15; line <= lineCount; line++) {
                            if (line < lineCount) {
                                graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 15) * 13, 20);
                            } else {
                                graphics.drawString(text.substring(line * 8), 16, 38 + (line - 15) * 13, 20);
                            }
                        }
                        break;
                    }
                    for (int line = 15; line <= 19; line++) {
                        graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 15) * 13, 20);
                    }
                    break;
                case 4:
                    if (lineCount <= 24) {
                        for (int line = 20; line <= lineCount; line++) {
                            if (line < lineCount) {
                                graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 20) * 13, 20);
                            } else {
                                graphics.drawString(text.substring(line * 8), 16, 38 + (line - 20) * 13, 20);
                            }
                        }
                        break;
                    }
                    for (int line = 20; line <= 24; line++) {
                        graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 20) * 13, 20);
                    }
                    break;
                case 5:
                    if (lineCount <= 29) {
                        for (int line = 25; line <= lineCount; line++) {
                            if (line < lineCount) {
                                graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 25) * 13, 20);
                            } else {
                                graphics.drawString(text.substring(line * 8), 16, 38 + (line - 25) * 13, 20);
                            }
                        }
                        break;
                    }
                    for (int line = 25; line <= 29; line++) {
                        graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 25) * 13, 20);
                    }
                    break;
                case 6:
                    for (int line = 30; line <= lineCount; line++) {
                        if (line < lineCount) {
                            graphics.drawString(text.substring(line * 8, (line + 1) * 8), 16, 38 + (line - 30) * 13, 20);
                        } else {
                            graphics.drawString(text.substring(line * 8), 16, 38 + (line - 30) * 13, 20);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws bitmap-font text left-aligned (0), right-aligned ending at x (1) or centred on x (3).
     * drawTextLine sets the clip per glyph, so the caller's clip is saved and restored; from and
     * to bound the y of lines that may be drawn.
     */
    public void drawText(Graphics graphics, String text, int x, int y, int align, int from, int to) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int startX = x;
        textVisible = 0;
        switch (align) {
            case 0:
                drawTextLine(graphics, text, align, x, y, from, to);
                break;
            case 1:
                drawTextLine(graphics, text, align, x, y, from, to);
                break;
            // Centring measures each line as the sum of glyph width - 1, or 4 for a gap, and
            // starts it half that left of x; '%' ends a line and moves down fontHeight + 1.
            // Characters without a glyph become spaces. Example: two glyphs 6 wide measure 10 and
            // start 5 pixels left of x.
            case 3: {
                int lineWidth = 0;
                String line = "";
                for (int charPos = 0; charPos < text.length(); charPos++) {
                    int glyphIndex = charIndex(text.charAt(charPos));
                    if (glyphIndex == -2) {
                        drawTextLine(graphics, line, 0, x - lineWidth / 2, y, from, to);
                        y += fontHeight + 1;
                        x = startX;
                        line = "";
                        lineWidth = 0;
                    } else {
                        int glyphAdvance;
                        if (glyphIndex != -1) {
                            glyphAdvance = glyphTable[glyphIndex][1];
                            line = line + text.charAt(charPos);
                        } else {
                            glyphAdvance = 5;
                            line = line + " ";
                        }
                        lineWidth += glyphAdvance - 1;
                    }
                }
                drawTextLine(graphics, line, 0, x - lineWidth / 2, y, from, to);
                break;
            }
            default:
                break;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Lines above from are skipped, lines below to are skipped with textVisible 0, otherwise
     * textVisible becomes 1. Each glyph is drawn by clipping to its cell and drawing the whole
     * font strip shifted left by the glyph's x; glyphs overlap by one pixel and a gap is 4 pixels.
     */
    public void drawTextLine(Graphics graphics, String text, int align, int x, int y, int from, int to) {
        if (y < from) {
            return;
        }
        if (y > to) {
            textVisible = 0;
            return;
        }
        textVisible = 1;
        int startX = x;
        int loopIndex;
        switch (align) {
            case 0:
                loopIndex = 0;
                while (loopIndex < text.length()) {
                    int glyphIndex = charIndex(text.charAt(loopIndex));
                    if (glyphIndex == -2) {
                        y += fontHeight + 1;
                        x = startX;
                    } else if (glyphIndex == -1) {
                        x += 4;
                    } else {
                        int charX = glyphTable[glyphIndex][0];
                        int charWidth = glyphTable[glyphIndex][1];
                        graphics.setClip(x, y, charWidth, fontHeight);
                        graphics.drawImage(fontImage, x - charX, y, 20);
                        x += charWidth - 1;
                    }
                    loopIndex++;
                }
                break;
            // Right alignment walks the text backwards, stepping x left before each glyph so the
            // last one ends at x.
            case 1: {
                loopIndex = text.length() - 1;
                while (loopIndex > -1) {
                    int glyphIndex = charIndex(text.charAt(loopIndex));
                    if (glyphIndex == -2) {
                        y += fontHeight + 1;
                        x = startX;
                    } else if (glyphIndex == -1) {
                        x -= 4;
                    } else {
                        int charX = glyphTable[glyphIndex][0];
                        int charWidth = glyphTable[glyphIndex][1];
                        x -= charWidth - 1;
                        graphics.setClip(x, y, charWidth, fontHeight);
                        graphics.drawImage(fontImage, x - charX, y, 20);
                    }
                    loopIndex--;
                }
                break;
            }
            default:
                break;
        }
    }

    // Glyph index in the font table, -1 for a space and -2 for a line break ('%')
    public int charIndex(int ch) {
        // Digits map to 0 to 9 and letters A to Z to 10 to 35 ('A', 65, gives 10); a few
        // punctuation marks and lowercase c have fixed rows, and '(' and ')' return their own
        // character codes. Any other character, lowercase letters included, is a gap.
        int result = -1;
        switch (ch) {
            case '!':
                result = 38;
                break;
            case '#':
                result = 100;
                break;
            case '%':
                result = -2;
                break;
            case '(':
                result = ch;
                break;
            case ')':
                result = ch;
                break;
            case ',':
                result = 36;
                break;
            case '.':
                result = 37;
                break;
            case ':':
                result = 39;
                break;
            case '<':
                result = 42;
                break;
            case '>':
                result = 43;
                break;
            case 'c':
                result = 44;
                break;
            default:
                break;
        }
        if (ch > 47 && ch < 58) {
            result = ch - 48;
        } else if (ch > 64 && ch < 91) {
            result = ch - 55;
        }
        return result;
    }

    // Map file: columns, rows, then one byte per cell of tile ids and one of tile meta data
    public void loadMap(String mapName) {
        // Old layers are released and collected before the new ones are allocated.
        tileIds = null;
        tileMeta = null;
        System.gc();
        byte[] sizeCols = new byte[1];
        byte[] sizeRows = new byte[1];
        try {
            InputStream mapStream = getClass().getResourceAsStream("/" + mapName);
            // The two size bytes come first, then the whole tile id layer, then the whole meta
            // layer.
            mapStream.read(sizeCols, 0, 1);
            mapStream.read(sizeRows, 0, 1);
            int cellCount = sizeCols[0] * sizeRows[0];
            tileIds = new byte[cellCount];
            tileMeta = new byte[cellCount];
            mapStream.read(tileIds, 0, cellCount);
            mapStream.read(tileMeta, 0, cellCount);
            mapStream.close();
        } catch (Exception e1) {

        }
        mapCols = sizeCols[0];
        mapRows = sizeRows[0];
        scrollTileX = 0;
        scrollTileY = 0;
        System.gc();
        // The first two meta bytes hold 30 plus the tileset and background numbers. Example: a
        // first byte of 32 selects tiles2.png.
        loadTileset("tiles" + (tileMeta[0] - 30) + ".png");
        loadBackground(tileMeta[1] - 30);
    }

    /**
     * Updates the back buffer: mode 0 redraws all 9 x 9 cells; modes 2, 8, 4 and 6 shift the
     * picture by 16 pixels and draw only the uncovered top row, bottom row, left column or right
     * column.
     */
    public void redrawMap(int mode) {
        int fromX = 0;
        int toX = 0;
        int fromY = 0;
        int toY = 0;
        if (mode == 0) {
            fromX = 0;
            toX = viewTilesX + 1;
            fromY = 0;
            toY = viewTilesY + 1;
            prevScrollTileX = scrollTileX;
            prevScrollTileY = scrollTileY;
        }
        if (mode == 2) {
            fromX = 0;
            toX = viewTilesX + 1;
            fromY = 0;
            toY = 1;
            // Shifting down copies from the rows above each target, so it runs in 16-pixel bands
            // from the bottom up, each band copied before the band above it is overwritten.
            loopIndex = 128;
            while (loopIndex > 0) {
                backGraphics.setClip(0, loopIndex, 144, 16);
                backGraphics.drawImage(backBuffer, 0, 16, 20);
                loopIndex -= 16;
            }
        }
        if (mode == 8) {
            fromX = 0;
            toX = viewTilesX + 1;
            fromY = viewTilesY;
            toY = viewTilesY + 1;
            backGraphics.drawImage(backBuffer, 0, -16, 20);
        }
        if (mode == 4) {
            fromX = 0;
            toX = 1;
            fromY = 0;
            toY = viewTilesY + 1;
            loopIndex = 128;
            // Shifting right works the same way in 16-pixel columns from the right.
            while (loopIndex > 0) {
                backGraphics.setClip(loopIndex, 0, 16, 144);
                backGraphics.drawImage(backBuffer, 16, 0, 20);
                loopIndex -= 16;
            }
        }
        if (mode == 6) {
            fromX = viewTilesX;
            toX = viewTilesX + 1;
            fromY = 0;
            toY = viewTilesY + 1;
            backGraphics.drawImage(backBuffer, -16, 0, 20);
        }
        drawTiles(fromX, toX, fromY, toY);
        backGraphics.setClip(0, 0, 144, 144);
    }

    /**
     * Paints the background under view cell (tileX, tileY); the background repeats, using the tile
     * at scroll plus cell modulo its size. Example: a 64-pixel-wide background has 4 columns, so
     * at scrollTileX 5 cell 2 shows background column 3.
     */
    public void drawTile(int tileX, int tileY) {
        int bgCols = backgroundImage.getWidth() / 16;
        int bgRows = backgroundImage.getHeight() / 16;
        int bgX = (scrollTileX + tileX) % bgCols;
        int bgY = (scrollTileY + tileY) % bgRows;
        backGraphics.setClip(tileX * 16, tileY * 16, 16, 16);
        backGraphics.drawImage(backgroundImage, tileX * 16 - bgX * 16, tileY * 16 - bgY * 16, 20);
    }

    /**
     * Redraws view cells in the half-open ranges [fromX, toX) and [fromY, toY): background first,
     * then the tile from the id layer on top, stopping at the map's last row.
     */
    public void drawTiles(int fromX, int toX, int fromY, int toY) {
        int startScrollX = scrollTileX;
        int startScrollY = scrollTileY;
        try {
            for (int row = fromY; row < toY; row++) {
                for (int col = fromX; col < toX; col++) {
                    if (startScrollY + row >= mapRows) {
                        return;
                    }
                    drawTile(col, row);
                    backGraphics.setClip(col * 16, row * 16, 16, 16);
                    int tileNum = tileIds[(row + startScrollY) * mapCols + col + startScrollX];
                    byte tileFlags = tileMeta[(row + startScrollY) * mapCols + col + startScrollX];
                    int sheetIndex;
                    // Tile numbers 1..12 come from the common sheet, higher ones from the level's sheet
                    if (tileNum < 13) {
                        activeTileCols = tileCols0;
                        sheetIndex = 0;
                    } else {
                        activeTileCols = tileCols1;
                        sheetIndex = 1;
                        tileNum -= 12;
                    }
                    if (tileNum != 0) {
                        // A negative meta byte means the tile is mirrored; a mirrored strip puts
                        // tile n at column cols - n. Example: in a 10-tile strip tile 3 is taken
                        // from column 7 when mirrored and column 2 otherwise.
                        if (tileFlags < 0) {
                            int shift = activeTileCols - tileNum;
                            directGraphics.drawImage(tileImages[sheetIndex], col * 16 - shift * 16, row * 16, 20, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            int shift = tileNum - 1;
                            backGraphics.drawImage(tileImages[sheetIndex], col * 16 - shift * 16, row * 16, 20);
                        }
                    }
                }
            }
            backGraphics.setClip(0, 0, 144, 144);
        } catch (Exception e1) {

        }
        debugLabel = "";
    }

    // Modes: 2 up, 4 left, 6 right, 8 down following the player; 22 up and 88 down unconditionally
    public void scrollMap(int mode, int amount) {
        // Moves the camera by amount in thousandths within the map, recomputes the scroll tile and
        // sub-tile offsets, and shifts the back buffer one tile when the tile changed; mode 0 only
        // recomputes. Mode 2 scrolls up only while the player is within 72 pixels, less half the
        // sprite height, of the view top, and mode 8 scrolls down only past 104 less half the
        // height and stops at the map bottom.
        switch (mode) {
            case 2:
                if (playerY / 1000 - scrollTileY * 16 < 72 - getObjectHeight(playerSprite) / 2 && cameraY - amount > 0) {
                    cameraY -= amount;
                }
                break;
            case 4:
                if (cameraX - amount > 0) {
                    cameraX -= amount;
                }
                break;
            case 6:
                if (cameraX + amount + 128000 < mapCols * 16000) {
                    cameraX += amount;
                }
                break;
            case 8:
                if (playerY / 1000 - scrollTileY * 16 > 104 - getObjectHeight(playerSprite) / 2) {
                    if (cameraY + amount + 128000 < mapRows * 16000 - 1000) {
                        cameraY += amount;
                        break;
                    }
                    cameraY = mapRows * 16000 - 128000 - 1000;
                }
                break;
            case 22:
                if (cameraY - amount > 0) {
                    cameraY -= amount;
                }
                break;
            case 88:
                cameraY += amount;
                break;
            default:
                break;
        }
        // Example: cameraX 37500 gives scrollTileX 2 and scrollOffsetX -5, so the back buffer is
        // drawn 5 pixels left.
        scrollTileX = cameraX / 16000;
        scrollTileY = cameraY / 16000;
        scrollOffsetX = (cameraX / 1000 - scrollTileX * 16) * -1;
        scrollOffsetY = (cameraY / 1000 - scrollTileY * 16) * -1;
        debugLabel = "SCROLL";
        // A tile change redraws one tile in the direction moved; the shake modes reuse the
        // vertical shifts.
        if (scrollTileX != prevScrollTileX && mode == 6) {
            redrawMap(6);
        }
        if (scrollTileX != prevScrollTileX && mode == 4) {
            redrawMap(4);
        }
        if (scrollTileY != prevScrollTileY && mode == 8) {
            redrawMap(8);
        }
        if (scrollTileY != prevScrollTileY && mode == 2) {
            redrawMap(2);
        }
        if (scrollTileY != prevScrollTileY && mode == 88) {
            redrawMap(8);
        }
        if (scrollTileY != prevScrollTileY && mode == 22) {
            redrawMap(2);
        }
        prevScrollTileX = scrollTileX;
        prevScrollTileY = scrollTileY;
    }

    /**
     * Returns the meta code of the cell holding pixel (x, y) and records that cell in lastTileX/Y.
     * Non-positive coordinates or cells outside the layer read as 0; a negative byte, the mirror
     * marker, has 128 added, so -126 reads as 2.
     */
    public int getTileAt(int x, int y) {
        try {
            if (y <= 0 || x <= 0) {
                return 0;
            }
            lastTileX = x / 16;
            lastTileY = y / 16;
            int tileValue = tileMeta[lastTileY * mapCols + lastTileX];
            if (tileValue < 0) {
                tileValue += 128;
            }
            return tileValue;
        } catch (Exception e1) {
            return 0;
        }
    }

    /**
     * Reads the tile id layer at pixel (x, y); used to pick the item a broken block holds.
     */
    public int getTileValue(int x, int y) {
        try {
            if (y <= 0 || x <= 0) {
                return 0;
            }
            return tileIds[y / 16 * mapCols + x / 16];
        } catch (Exception e1) {
            return 0;
        }
    }

    /**
     * Writes pixel (x, y)'s cell in either layer; -1 for a layer leaves it unchanged, and cells
     * outside the map are ignored.
     */
    public void setTile(int x, int y, byte id, byte meta) {
        try {
            if (id != -1) {
                tileIds[y / 16 * mapCols + x / 16] = id;
            }
            if (meta != -1) {
                tileMeta[y / 16 * mapCols + x / 16] = meta;
            }
        } catch (Exception e1) {

        }
    }

    /**
     * Builds a level from map<level>: one pass spawns an object for each spawn code in the meta
     * layer, loading each creature's images the first time, and counts star blocks; a second pass
     * places the player and its helper slots at the start cell (meta 4); the camera is then
     * centred. Spawn settings come from the meta cell above (speed or reward, as 30 plus the
     * value) and, for platforms and fire, the cell to the right (starting direction).
     */
    public void loadLevel(int level) {
        if (level != loadedMap) {
            loadMap("map" + level);
        }
        starsCollected = 0;
        starsSnapshot = 0;
        starsTotal = 0;
        loadProgress = 0;
        // Loading bar scale for paint. Example: 2000 cells give 25.
        loadStep = 50000 / (mapRows * mapCols);
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                loadProgress++;
                int tileType = unsignedByte(tileMeta[row * mapCols + col]);
                // Star blocks are counted from the tile id layer, ids 4 and 5, which blockItem
                // turns into stars.
                if (tileIds[row * mapCols + col] == 4 || tileIds[row * mapCols + col] == 5) {
                    starsTotal++;
                }
                if (tileType == 20) {
                    if (spriteImages[65] == null) {
                        loadImage(65, "/spear1H.png");
                        loadImage(66, "/spear2H.png");
                    }
                    // Horizontal spear, its speed from the cell above.
                    activateObject(addObject(65, col * 16 * 1000, row * 16 * 1000, 20, 0, 2, 380, unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30, 0, 1));
                }
                if (tileType == 21 || tileType == 22) {
                    if (spriteImages[67] == null) {
                        loadImage(67, "/spear1V.png");
                        loadImage(68, "/spear2V.png");
                    }
                    int spearSprite = addObject(67, col * 16 * 1000, row * 16 * 1000, 20, 0, 2, 390, unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30, 0, 1);
                    if (tileType == 21) {
                        setObjectFlags(spearSprite, 0);
                    } else {
                        setObjectFlags(spearSprite, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    activateObject(spearSprite);
                }
                // Small flyer, with its spawn y kept in [9] for turn markers.
                if (tileType == 19) {
                    int aboveValue = unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30;
                    if (spriteImages[63] == null) {
                        loadImage(63, "/g3a.png");
                        loadImage(64, "/g3b.png");
                    }
                    activateObject(addObject(63, col * 16 * 1000, row * 16 * 1000, 20, 0, 2, 370, aboveValue * 1000, row * 16 * 1000, 0));
                }
                // Push block, placed one row above its code cell.
                if (tileType == 17) {
                    if (spriteImages[14] == null) {
                        loadImage(14, "/block.png");
                    }
                    activateObject(addObject(14, col * 16, (row - 1) * 16, 20, 0, 0, 350, 0, 0, 0));
                }
                // Treasure, its reward number from the cell above.
                if (tileType == 18) {
                    int aboveValue = unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30;
                    if (spriteImages[62] == null) {
                        loadImage(62, "/bigtreasure.png");
                    }
                    activateObject(addObject(62, col * 16 + 8, (row - 1) * 16, 20, 0, 0, 360, aboveValue, 0, 0));
                }
                // Platform image: a transparent 32 x 16 image holding the first tile of the level
                // strip twice, drawn once unclipped and once into the right half.
                if (tileType == 6) {
                    if (spriteImages[21] == null) {
                        spriteImages[21] = DirectUtils.createImage(32, 16, 0);
                        Graphics graphics = spriteImages[21].getGraphics();
                        graphics.drawImage(tileImages[1], 0, 0, 20);
                        graphics.setClip(16, 0, 16, 16);
                        graphics.drawImage(tileImages[1], 16, 0, 20);
                    }
                    activateObject(addObject(21, col * 16 * 1000, row * 16 * 1000, 20, 0, 2, 200, unsignedByte(tileMeta[row * mapCols + col + 1]),
                            (unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30) * 1000, 0));
                }
                if (tileType == 8) {
                    if (spriteImages[28] == null) {
                        loadImage(28, "/fire1.png");
                        loadImage(29, "/fire2.png");
                    }
                    activateObject(addObject(28, col * 16 * 1000, row * 16 * 1000, 20, 0, 2, 220, unsignedByte(tileMeta[row * mapCols + col + 1]) - 30,
                            unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30, 2));
                }
                if (tileType == 9) {
                    int aboveValue = unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30;
                    if (spriteImages[40] == null) {
                        loadImage(40, "/g1.png");
                        loadImage(41, "/g1a.png");
                        loadImage(42, "/g1b.png");
                    }
                    // Flyer group: body, rider, bomb and a hidden explosion are added back to
                    // back; kind 230 reaches them as index + 1 to + 3, which holds because
                    // addObject takes the lowest free slot and nothing is freed while loading.
                    activateObject(addObject(40, col * 16 * 1000, row * 16 * 1000, 20, 0, 2, 230, aboveValue * 1000, row * 16 * 1000, 0));
                    activateObject(addObject(41, col * 16 * 1000, row * 16 * 1000 + 3000, 20, 0, 2, 231, 0, 0, 0));
                    activateObject(addObject(42, col * 16 * 1000 + 18000, row * 16 * 1000 + 29000, 20, 0, 2, 232, 0, 50, 0));
                    addObject(29, 0, 0, 3, 0, 0, 240, 1, 0, 0);
                }
                if (tileType == 15) {
                    int aboveValue = unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30;
                    if (spriteImages[43] == null) {
                        loadImage(43, "/mush1.png");
                        loadImage(44, "/mush2.png");
                        loadImage(45, "/mush3.png");
                    }
                    // Walker codes 15, 12 and 16 share image numbers 43 to 45, so the first of
                    // them met in a level decides the look of all.
                    activateObject(addObject(43, col * 16 * 1000, row * 16 * 1000 + 15000, 36, 0, 2, 250, aboveValue * 1000, 1, 3));
                }
                if (tileType == 12) {
                    int aboveValue = unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30;
                    if (spriteImages[43] == null) {
                        loadImage(43, "/g5a.png");
                        loadImage(44, "/g5b.png");
                        loadImage(45, "/g5c.png");
                    }
                    activateObject(addObject(43, col * 16 * 1000, row * 16 * 1000 + 15000, 36, 0, 2, 250, aboveValue * 1000, 1, 3));
                }
                if (tileType == 16) {
                    int aboveValue = unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30;
                    if (spriteImages[43] == null) {
                        loadImage(43, "/flower1.png");
                        loadImage(44, "/flower2.png");
                        loadImage(45, "/flower3.png");
                    }
                    activateObject(addObject(43, col * 16 * 1000, row * 16 * 1000 + 15000, 36, 0, 2, 250, aboveValue * 1000, 1, 3));
                }
                if (tileType == 13) {
                    int aboveValue = unsignedByte(tileMeta[(row - 1) * mapCols + col]) - 30;
                    if (spriteImages[54] == null) {
                        loadImage(54, "/g2a.png");
                        loadImage(55, "/g2b.png");
                        loadImage(56, "/g2c.png");
                        loadImage(57, "/g2d.png");
                    }
                    activateObject(addObject(54, col * 16 * 1000, row * 16 * 1000 + 15000, 36, 0, 2, 310, aboveValue * 1000, 1, 3));
                }
            }
            // One repaint per map row updates the loading bar.
            repaint();
            serviceRepaints();
        }
        // Second pass: the start cell puts the feet 15 pixels into it, and the glow, player, cape,
        // hammer and strike hammer slots are added after every object spawned above, so they draw
        // over them.
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int cellValue = tileMeta[row * mapCols + col];
                if (cellValue < 0) {
                    cellValue += 128;
                }
                if (cellValue == 4) {
                    playerX = col * 16000;
                    playerY = row * 16000;
                    playerY += 15000;
                    flashSprite = addObject(38, -100, 0, 3, 0, 0, 55, 0, 0, 0);
                    playerSprite = addObject(1, 0, 0, 33, 0, 0, 0, 0, 0, 0);
                    capeSprite = addObject(22, -100, 0, 17, 0, 0, 50, 2, 0, 0);
                    // The cape starts hidden but updated so kind 50 can show it when gliding.
                    objects[capeSprite][0] = -99;
                    hammerSprite = addObject(0, 0, 0, 3, 0, 0, 0, 0, 0, 0);
                    strikeHammerSprite = addObject(0, 0, 0, 33, 0, 0, 0, 0, 0, 0);
                }
            }
        }
        // Hit spark slot, hidden until a hit shows it.
        effectSprite = addObject(24, 0, 0, 17, 0, 0, 260, 1, 0, 0);
        centerCamera();
    }

    /**
     * The camera follows the facing at 3 pixels per frame: facing right it scrolls once the player
     * is more than 32 pixels past the view's left edge, facing left once closer than 96; walking
     * at 4 pixels per frame the player pulls ahead.
     */
    public void updateScroll() {
        switch (facing) {
            case 0:
                if (playerX > cameraX + 32000) {
                    scrollMap(6, 3000);
                }
                break;
            case 1:
                if (playerX < cameraX + 128000 - 32000) {
                    scrollMap(4, 3000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Centres the view on the player, clamped to the map, the far-edge clamp keeping a further 10
     * pixels back. Example: on a 20-tile-wide map a player at x 310 gives 246 pixels, clamped to
     * 320 - 128 - 10 = 182.
     */
    public void centerCamera() {
        cameraX = playerX - 64000;
        cameraY = playerY - 64000;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > mapCols * 16000 - 128000) {
            cameraX = (mapCols * 16 - 128 - 10) * 1000;
        }
        if (cameraY > mapRows * 16000 - 128000) {
            cameraY = (mapRows * 16 - 128 - 10) * 1000;
        }
        scrollMap(0, 0);
    }

    // Directions: 2 jump, 4 left, 6 right
    public void movePlayer(int direction) {
        // A change of direction restarts the walk animation.
        if (direction != lastMove) {
            frameTimer = 0;
        }
        switch (direction) {
            // Starts a rise at -jumpPower unless already rising, leaving any platform.
            case 2:
                if (jumping != 1) {
                    jumping = 1;
                    jumpSpeed = jumpPower * -1;
                    touchSprite = -1;
                }
                break;
            // Left: the cell 8 pixels left of the feet is probed, and a solid code (1, 2, 5, 7) or
            // a block touching the player's left stops the move; walkSpeed is negative here, so
            // the camera and player both move by -walkSpeed. Walk frames cycle 1 to 5, with frame
            // 4 while jumping.
            case 4:
                facing = 1;
                groundTile = getTileAt(playerX / 1000 - 8, playerY / 1000);
                if (groundTile != 1 && groundTile != 5 && groundTile != 2 && groundTile != 7 && rightSupportSprite == -1) {
                    scrollMap(4, walkSpeed * -1);
                    playerX -= walkSpeed * -1;
                }
                if (frameTimer > 0) {
                    frameTimer--;
                    break;
                }
                frameTimer = 0;
                setObjectFlags(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
                if (jumping == 1) {
                    setObjectType(playerSprite, 4);
                    break;
                }
                if (getObjectType(playerSprite) == 5) {
                    setObjectType(playerSprite, 1);
                    break;
                }
                setObjectType(playerSprite, getObjectType(playerSprite) + 1);
                break;
            // Right: the same with the probe 8 pixels right and a block on the right side stopping
            // the move.
            case 6:
                facing = 0;
                groundTile = getTileAt(playerX / 1000 + 8, playerY / 1000);
                if (groundTile != 1 && groundTile != 5 && groundTile != 2 && groundTile != 7 && leftSupportSprite == -1) {
                    scrollMap(6, walkSpeed);
                    playerX += walkSpeed;
                }
                if (frameTimer > 0) {
                    frameTimer--;
                    break;
                }
                frameTimer = 0;
                setObjectFlags(playerSprite, 0);
                if (jumping == 1) {
                    setObjectType(playerSprite, 4);
                    break;
                }
                if (getObjectType(playerSprite) == 5) {
                    setObjectType(playerSprite, 1);
                    break;
                }
                setObjectType(playerSprite, getObjectType(playerSprite) + 1);
                break;
            default:
                break;
        }
        lastMove = direction;
    }

    /**
     * Rise while jumping and not on an object or striking: speed moves 500 toward 0 each frame and
     * the player climbs one pixel at a time for |speed| / 1000 pixels, stopping at a solid cell 8
     * pixels above the feet. Example: power 4000 climbs 3, 3, 2, 2, 1 and 1 pixels, 12 in all,
     * before the fall takes over.
     */
    public void updateJump() {
        if (jumping == 1 && touchSprite == -1 && strikePhase == 0) {
            if (jumpSpeed < 0) {
                jumpSpeed += 500;
                if (jumpSpeed < 0) {
                    if (dead) {
                        setObjectType(playerSprite, 9);
                    } else {
                        setObjectType(playerSprite, 4);
                    }
                    for (int step = 0; step < jumpSpeed * -1 / 1000; step++) {
                        playerY -= 1000;
                        airborne = true;
                        groundTile = getTileAt(playerX / 1000, playerY / 1000 - 8);
                        if (groundTile == 2 || groundTile == 1 || groundTile == 5 || groundTile == 7) {
                            jumping = 0;
                            // Hitting a ceiling ends the loop and the jump; fallSpeed 0 makes the
                            // fall start gently.
                            step = jumpSpeed * -1 / 1000;
                            fallSpeed = 0;
                        }
                    }
                }
                // The camera follows the rise with mode 2, and with mode 8 once the speed is no
                // longer negative.
                if (jumpSpeed < 0) {
                    scrollMap(2, jumpSpeed * -1);
                } else {
                    scrollMap(8, jumpSpeed);
                }
                if (facing == 1) {
                    setObjectFlags(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    setObjectFlags(playerSprite, 0);
                }
            } else {
                jumping = 0;
                fallSpeed = 0;
            }
        } else {
            jumping = 0;
        }
    }

    /**
     * Fall while not rising, on an object or striking: moves down one pixel at a time for
     * fallSpeed / 1000 pixels unless the cell 1 pixel below the feet is solid; a dead player falls
     * through everything. On ground fallSpeed becomes 500, so the next frame moves nothing and
     * raises it to 1500, and the one after probes a pixel again.
     */
    public void updateFall() {
        if (jumping == 0 && touchSprite == -1 && strikePhase == 0) {
            moveFlag = 1;
            for (int step = 0; step < fallSpeed / 1000; step++) {
                groundTile = getTileAt(playerX / 1000, (playerY + 1000) / 1000);
                if (groundTile != 2 && groundTile != 1 && groundTile != 5 && groundTile != 7 || dead) {
                    playerY += 1000;
                    airborne = true;
                    scrollMap(8, 1000);
                    if (dead) {
                        setObjectType(playerSprite, 9);
                        if (getObjectState(effectSprite) == 0) {
                            setObjectPos(effectSprite, getObjectX(playerSprite), getObjectY(playerSprite) - 16);
                            activateObject(effectSprite);
                        }
                    } else {
                        setObjectType(playerSprite, 5);
                    }
                    falling = 1;
                } else {
                    step = fallSpeed / 1000;
                    fallSpeed = 500;
                    moveFlag = 0;
                    falling = 0;
                    airborne = false;
                }
            }
            // Speed grows by 1000 per frame only while no ground was found.
            if (moveFlag != 0) {
                fallSpeed += 1000;
            }
            if (facing == 1) {
                setObjectFlags(playerSprite, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                setObjectFlags(playerSprite, 0);
            }
        } else {
            moveFlag = 0;
        }
    }

    public void deactivateObject(int objectIndex) {
        objects[objectIndex][0] = 0;
    }

    public void activateObject(int objectIndex) {
        objects[objectIndex][0] = 1;
    }

    /**
     * Frees the slot for addObject and zeroes its fields.
     */
    public void clearObject(int objectIndex) {
        objects[objectIndex][0] = -1;
        objects[objectIndex][1] = 0;
        objects[objectIndex][2] = 0;
        objects[objectIndex][3] = 0;
        objects[objectIndex][4] = 0;
        objects[objectIndex][5] = 0;
        objects[objectIndex][6] = 0;
        objects[objectIndex][7] = 0;
        objects[objectIndex][8] = 0;
        objects[objectIndex][9] = 0;
        objects[objectIndex][10] = 0;
    }

    public void setObjectPos(int objectIndex, int x, int y) {
        objects[objectIndex][2] = x;
        objects[objectIndex][3] = y;
    }

    public void setObjectFlags(int objectIndex, int flags) {
        objects[objectIndex][5] = flags;
    }

    public int getObjectFlags(int objectIndex) {
        return objects[objectIndex][5];
    }

    public int getObjectX(int objectIndex) {
        return objects[objectIndex][2];
    }

    public int getObjectY(int objectIndex) {
        return objects[objectIndex][3];
    }

    public void setObjectType(int objectIndex, int type) {
        objects[objectIndex][1] = type;
    }

    public int getObjectType(int objectIndex) {
        return objects[objectIndex][1];
    }

    /**
     * Size in pixels of the image the slot shows now.
     */
    public int getObjectHeight(int objectIndex) {
        return spriteImages[getObjectType(objectIndex)].getHeight();
    }

    public int getObjectWidth(int objectIndex) {
        return spriteImages[getObjectType(objectIndex)].getWidth();
    }

    public int getObjectState(int objectIndex) {
        return objects[objectIndex][0];
    }

    /**
     * Turns a string of hex digit pairs into bytes, e.g. 7f into 127. Odd length, a pair starting
     * with '-' (which Integer.parseInt would accept as a sign) or a non-hex pair throws.
     */
    private static byte[] hexToBytes(String hex) throws Exception {
        if (hex.length() % 2 != 0) {
            throw new Exception("E");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int pos = 0; pos < bytes.length; pos++) {
            String pair = hex.substring(pos * 2, pos * 2 + 2);
            if (pair.charAt(0) == '-') {
                throw new Exception("E");
            }
            int parsed;
            try {
                parsed = Integer.parseInt(pair, 16);
            } catch (NumberFormatException e1) {
                throw new Exception("E" + pair);
            }
            bytes[pos] = (byte) parsed;
        }
        return bytes;
    }

    /**
     * Reads the first 65 lines of L.TXT into texts; a failure keeps the lines read so far.
     */
    public void loadText() {
        try {
            resourceStream = getClass().getResourceAsStream("/L.TXT");
            loopIndex = 0;
            while (loopIndex < 65) {
                texts[loopIndex] = readLine(resourceStream);
                loopIndex++;
            }
            resourceStream.close();
        } catch (Exception e1) {

        }
    }

    // Re-wraps texts 1..63 by inserting '%' line breaks so no line is wider than 108 pixels
    public void wrapTexts() {
        // built stays index-aligned with source, since each character is copied once and each
        // space is copied or replaced by one '%'. A word boundary adds 4 to the width; if the line
        // then passes 108, the last boundary that fitted (wrapStart) becomes '%' and scanning
        // resumes after it, or with no such boundary the break goes at the current position.
        // Widths count glyphWidth - 1 per character.
        for (int textIdx = 1; textIdx < 64; textIdx++) {
            String source = texts[textIdx];
            int lineWidth = 0;
            int wrapStart = 0;
            String built = "";
            int pendingBreak = 0;
            for (int pos = 0; pos < source.length(); pos++) {
                char ch = source.charAt(pos);
                if (ch != ' ' && ch != '%') {
                    built = built + source.charAt(pos);
                    lineWidth += glyphWidth(ch) - 1;
                }
                // A '%' already in the text starts a new line.
                if (ch == '%') {
                    built = built + "%";
                    if (pendingBreak == 0) {
                        lineWidth = 0;
                        wrapStart = pos;
                    }
                }
                if (ch == ' ' || pos + 1 == source.length() || ch == '%') {
                    lineWidth += 4;
                    if (lineWidth > 108) {
                        if (pendingBreak == 1) {
                            String head = built.substring(0, wrapStart);
                            String withBreak = head + "%";
                            pendingBreak = 0;
                            built = withBreak;
                            pos = wrapStart;
                            lineWidth = 0;
                        } else {
                            built = built + "%";
                            wrapStart = pos;
                            lineWidth = 0;
                            pendingBreak = 0;
                        }
                    } else {
                        if (ch == ' ') {
                            built = built + " ";
                        }
                        if (ch == '%') {
                            lineWidth = 0;
                        }
                        wrapStart = pos;
                        pendingBreak = 1;
                    }
                }
            }
            texts[textIdx] = built;
        }
    }

    /**
     * Width of ch from the font table by linear search, -1 when the font lacks it.
     */
    public int glyphWidth(int ch) {
        for (int i = 0; i < glyphCount; i++) {
            if (glyphTable[i][2] == ch) {
                return glyphTable[i][1];
            }
        }
        return -1;
    }

    /**
     * Reads one line up to '\n', dropping '\r', and decodes it as UTF-8. An empty line gives "",
     * end of stream with nothing read gives null, and any exception gives "x".
     */
    public String readLine(InputStream stream) throws IOException {
        String line;
        try {
            ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
            int read;
            while ((read = stream.read()) != -1 && read != '\n') {
                if (read != '\r') {
                    lineBytes.write(read);
                }
            }
            lineBytes.close();
            byte[] bytes = lineBytes.toByteArray();
            if (bytes.length > 0) {
                line = bytesToUtf(bytes);
            } else if (read != -1) {
                line = "";
            } else {
                line = null;
            }
        } catch (Exception e1) {
            return "x";
        }
        return line;
    }

    // Decodes UTF-8 bytes by prefixing the length and reading them back with readUTF
    public static String bytesToUtf(byte[] bytes) {
        // readUTF expects a two-byte big-endian length first, so the bytes are copied behind one;
        // a malformed sequence makes it throw and gives null.
        if (bytes == null) {
            return null;
        }
        try {
            int length = bytes.length;
            byte[] framed = new byte[length + 2];
            framed[0] = (byte) (length >>> 8);
            framed[1] = (byte) length;
            System.arraycopy(bytes, 0, framed, 2, length);
            ByteArrayInputStream stream = new ByteArrayInputStream(framed);
            return new DataInputStream(stream).readUTF();
        } catch (Exception e1) {
            return null;
        }
    }

    /**
     * Remembers player and camera for the respawn after death.
     */
    public void saveCameraPos() {
        savedPlayerX = playerX;
        savedPlayerY = playerY;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    /**
     * Sleeps for what is left of the frame budget, at least 5 ms; returns 1 when more than 10 ms
     * remained, -1 when under 5 ms did, else 0. Example: a frame that took 30 of 50 ms sleeps 20
     * and returns 1.
     */
    public int throttle(Thread thread, long frameStart, int frameMs) {
        int result = 0;
        int sleepMs = (int) (frameMs - (System.currentTimeMillis() - frameStart));
        if (sleepMs > 10) {
            result = 1;
        } else if (sleepMs < 5) {
            sleepMs = 5;
            result = -1;
        }
        try {
            Thread.sleep(sleepMs);
        } catch (Exception e1) {

        }
        return result;
    }

    /**
     * Title backdrop: pans right 2 pixels per frame to the map's right edge and back to its left
     * edge. introOffset rises from 0 to 3000 and falls back by 200 per frame, and the camera moves
     * down by three times it through one such cycle and up through the next.
     */
    public void scrollIntro() {
        if (scrollPhase == 6) {
            if (cameraX + 2000 + 128000 < mapCols * 16000) {
                scrollMap(6, 2000);
            } else {
                scrollPhase = 4;
            }
        } else if (cameraX - 2000 > 0) {
            scrollMap(4, 2000);
        } else {
            scrollPhase = 6;
        }
        if (bobDir == 0) {
            if (introOffset < 3000) {
                introOffset += 200;
            } else {
                bobDir = 1;
            }
        } else if (introOffset > 0) {
            introOffset -= 200;
        } else {
            bobDir = 0;
            if (introDir == 0) {
                introDir = 1;
            } else {
                introDir = 0;
            }
        }
        if (introDir == 0) {
            scrollMap(88, introOffset * 3);
        } else {
            scrollMap(22, introOffset * 3);
        }
    }

    // The item image that a block of that content holds; content 7 picks one of the others at random
    public int blockItem(int kind) {
        switch (kind) {
            case 1:
                return 12;
            case 2:
                return 20;
            case 3:
                return 13;
            case 4:
                return 37;
            case 5:
                return 37;
            case 6:
                return 15;
            case 7: {
                // Content 7: pick 0 to 10, 0 raised to 1, plus 10, 17 moved to 18, then recursed
                // with pick - 10, so content 7 never comes back; contents 1 and 8 come out twice
                // as often as 2 to 6, 9 and 10.
                int pick = (random.nextInt() >>> 1) % 11;
                if (pick <= 0) {
                    pick = 1;
                }
                pick += 10;
                if (pick == 17) {
                    pick++;
                }
                return blockItem(pick - 10);
            }
            case 8:
                return 16;
            case 9:
                return 17;
            case 10:
                return 18;
            case 11:
                return 19;
            default:
                return -1;
        }
    }

    /**
     * Same mapping as getTileAt: a negative byte gets 128 added, giving the code without the
     * mirror marker. Example: -126 becomes 2.
     */
    public int unsignedByte(int value) {
        if (value < 0) {
            value += 128;
        }
        return value;
    }

    /**
     * True when point (x, y), in thousandths, lies within 10 pixels either side of the player's x
     * and strictly between the top of the player image and the feet; false once dead.
     */
    public boolean hitsPlayer(int x, int y) {
        if (x > playerX - 10000 && x < playerX + 10000 && y > playerY - getObjectHeight(playerSprite) * 1000 && y < playerY && !dead) {
            return true;
        }
        return false;
    }

    /**
     * True when pixel point (x, y) lies within 10 pixels of the thrown hammer on both axes;
     * callers test thrownSprite != -1 first.
     */
    public boolean hitsTarget(int x, int y) {
        if (x > getObjectX(thrownSprite) - 10 && x < getObjectX(thrownSprite) + 10 && y > getObjectY(thrownSprite) - 10 && y < getObjectY(thrownSprite) + 10) {
            return true;
        }
        return false;
    }

    /**
     * Prepares a fresh level: position, motion, contacts and helper slot numbers are cleared, the
     * tiles and background released, creature images 39 to 45 and 54 to 70 dropped so loadLevel
     * reloads them, dialogs closed, and every slot except 0 (the splash and logo slot) freed.
     * Inventory, lives and score are left to the callers.
     */
    public void resetLevel() {
        hammerReady = false;
        powerActive = false;
        savedPlayerX = 0;
        savedPlayerY = 0;
        savedCameraX = 0;
        savedCameraY = 0;
        prevScrollTileX = 0;
        prevScrollTileY = 0;
        groundTile = 0;
        playerX = 0;
        playerY = 0;
        playerSprite = 0;
        capeSprite = 0;
        capeOpen = false;
        facing = 0;
        lastMove = -1;
        frameTimer = 0;
        dead = false;
        effectTimer = 0;
        effectSprite = -1;
        flashSprite = -1;
        thrownSprite = -1;
        hammerSprite = -1;
        strikeHammerSprite = -1;
        rightSupportSprite = -1;
        leftSupportSprite = -1;
        grabSprite = -1;
        jumpSpeed = 0;
        jumping = 0;
        airborne = false;
        loadedMap = -1;
        spareIdx = -1;
        spareIdxB = -1;
        jumpLatch = 0;
        moveFlag = 0;
        falling = 0;
        fallSpeed = 0;
        actionCooldown = 0;
        touchSprite = -1;
        spareState = 0;
        walkSpeed = 0;
        backgroundImage = null;
        tileImages[1] = null;
        tileIds = null;
        tileMeta = null;
        cameraX = 0;
        cameraY = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        loopIndex = 39;
        while (loopIndex < 46) {
            spriteImages[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 54;
        while (loopIndex < 71) {
            spriteImages[loopIndex] = null;
            loopIndex++;
        }
        loopIndex = 0;
        while (loopIndex < dialogCount) {
            dialogs[loopIndex][0] = 0;
            loopIndex++;
        }
        dialogReady = false;
        loopIndex = 1;
        while (loopIndex < maxObjects) {
            deactivateObject(loopIndex);
            clearObject(loopIndex);
            loopIndex++;
        }
        System.gc();
    }

    /**
     * Moves bobOffset by 200 per frame, rising to 3000 and then falling to -3000; flyers add it to
     * their y each frame, so their height follows a smooth wave.
     */
    public void updateBob() {
        if (bobDir == 0) {
            if (bobOffset < 3000) {
                bobOffset += 200;
            } else {
                bobDir = 1;
            }
        } else if (bobOffset > -3000) {
            bobOffset -= 200;
        } else {
            bobDir = 0;
        }
    }

    /**
     * Same swing on bobOffset2 and bob2Dir.
     */
    public void updateBob2() {
        if (bob2Dir == 0) {
            if (bobOffset2 < 3000) {
                bobOffset2 += 200;
            } else {
                bob2Dir = 1;
            }
        } else if (bobOffset2 > -3000) {
            bobOffset2 -= 200;
        } else {
            bob2Dir = 0;
        }
    }

    /**
     * One hit. With the last heart the player dies: bounce, dead flag, position saved for the
     * respawn, hearts refilled to 3 for the next life. Otherwise a heart is lost with 100 frames
     * of invulnerability and a bounce; both show the spark above the player.
     */
    public void hurtPlayer() {
        if (!dead) {
            if (hearts == 1) {
                jumpPower = 6000;
                movePlayer(2);
                dead = true;
                saveCameraPos();
                setObjectPos(effectSprite, getObjectX(playerSprite), getObjectY(playerSprite) - 16);
                activateObject(effectSprite);
                hearts = 3;
                playSound(2, 1);
            } else {
                playSound(3, 1);
                hearts--;
                effectTimer = 100;
                setObjectPos(effectSprite, getObjectX(playerSprite), getObjectY(playerSprite) - 16);
                activateObject(effectSprite);
                jumpPower = 6000;
                movePlayer(2);
            }
        }
    }

    /**
     * Labels 0 to 7 from texts 1 to 7 and 10, with texts[8] added to the music and sound entries
     * when on and texts[9] when off.
     */
    public void buildMenu() {
        menuLabels[0] = texts[1];
        menuLabels[1] = texts[2];
        if (musicOn) {
            menuLabels[2] = texts[3] + texts[8];
        } else {
            menuLabels[2] = texts[3] + texts[9];
        }
        if (sfxOn) {
            menuLabels[3] = texts[4] + texts[8];
        } else {
            menuLabels[3] = texts[4] + texts[9];
        }
        menuLabels[4] = texts[5];
        menuLabels[5] = texts[10];
        menuLabels[6] = texts[6];
        menuLabels[7] = texts[7];
        menuMax = 7;
    }

    /**
     * Opens a dialog in the first closed slot (state 0): [0] state, [1] to [4] the box, [5] fill
     * colour, [6] and [7] the current inset in 8-pixel steps, starting at size / 2 / 8 - 1 so the
     * box grows from its middle, [8] the icon. Example: 120 x 96 starts at insets 6 and 5.
     */
    public int addDialog(int x, int y, int width, int height, int state, int color, int icon) {
        int found = -1;
        for (int slot = 0; slot < 10; slot++) {
            if (dialogs[slot][0] == 0) {
                dialogs[slot][0] = state;
                dialogs[slot][1] = x;
                dialogs[slot][2] = y;
                dialogs[slot][3] = width;
                dialogs[slot][4] = height;
                dialogs[slot][5] = color;
                dialogs[slot][6] = width / 2 / 8 - 1;
                dialogs[slot][7] = height / 2 / 8 - 1;
                dialogs[slot][8] = icon;
                found = slot;
                slot = 10;
            }
        }
        return found;
    }

    // Dialog states: 1 open, 2 opening, 3 closing
    public void drawDialogs(Graphics graphics) {
        if (dialogs == null) {
            return;
        }
        // dialogReady ends true only if some slot is fully open this paint.
        dialogReady = false;
        for (int slotIdx = 0; slotIdx < dialogCount; slotIdx++) {
            switch (dialogs[slotIdx][0]) {
                case 1:
                    drawFrame(graphics, dialogs[slotIdx][1], dialogs[slotIdx][2], dialogs[slotIdx][3], dialogs[slotIdx][4], dialogs[slotIdx][5]);
                    // Icon 1 is the blinking arrow, 2 the close cross, 3 both.
                    if (dialogs[slotIdx][8] == 1 && blinkFrame == 1) {
                        graphics.drawImage(spriteImages[10], (dialogs[slotIdx][1] + dialogs[slotIdx][3]) / 2, dialogs[slotIdx][2] + dialogs[slotIdx][4], 33);
                    }
                    if (dialogs[slotIdx][8] == 2) {
                        graphics.drawImage(spriteImages[34], dialogs[slotIdx][1] + dialogs[slotIdx][3] - 7, dialogs[slotIdx][2] + dialogs[slotIdx][4], 40);
                    }
                    if (dialogs[slotIdx][8] == 3) {
                        if (blinkFrame == 1) {
                            graphics.drawImage(spriteImages[10], (dialogs[slotIdx][1] + dialogs[slotIdx][3]) / 2, dialogs[slotIdx][2] + dialogs[slotIdx][4], 33);
                        }
                        graphics.drawImage(spriteImages[34], dialogs[slotIdx][1] + dialogs[slotIdx][3] - 7, dialogs[slotIdx][2] + dialogs[slotIdx][4], 40);
                    }
                    dialogReady = true;
                    break;
                // Opening: each paint takes dialogSteps inset steps and draws the frame at the
                // insets of its last step. With insets 6 and 5 and 3 steps the box is drawn at 4,
                // 3 and then 1, 0, and shows fully open on the third paint.
                case 2:
                    for (int step = 0; step < dialogSteps; step++) {
                        int insetX = dialogs[slotIdx][6] * 8;
                        int insetY = dialogs[slotIdx][7] * 8;
                        if (step == dialogSteps - 1) {
                            drawFrame(graphics, dialogs[slotIdx][1] + insetX, dialogs[slotIdx][2] + insetY, dialogs[slotIdx][3] - 2 * insetX, dialogs[slotIdx][4] - 2 * insetY, dialogs[slotIdx][5]);
                        }
                        if (dialogs[slotIdx][6] > 0) {
                            dialogs[slotIdx][6]--;
                        }
                        if (dialogs[slotIdx][7] > 0) {
                            dialogs[slotIdx][7]--;
                        }
                        if (dialogs[slotIdx][6] == 0 && dialogs[slotIdx][7] == 0) {
                            dialogs[slotIdx][0] = 1;
                        }
                    }
                    break;
                // Closing grows the insets back to their start and then frees the slot (state 0),
                // which the dialog screens watch for.
                case 3:
                    for (int step = 0; step < dialogSteps; step++) {
                        int insetX = dialogs[slotIdx][6] * 8;
                        int insetY = dialogs[slotIdx][7] * 8;
                        if (step == dialogSteps - 1) {
                            drawFrame(graphics, dialogs[slotIdx][1] + insetX, dialogs[slotIdx][2] + insetY, dialogs[slotIdx][3] - 2 * insetX, dialogs[slotIdx][4] - 2 * insetY, dialogs[slotIdx][5]);
                        }
                        if (dialogs[slotIdx][6] < dialogs[slotIdx][3] / 2 / 8 - 1) {
                            dialogs[slotIdx][6]++;
                        }
                        if (dialogs[slotIdx][7] < dialogs[slotIdx][4] / 2 / 8 - 1) {
                            dialogs[slotIdx][7]++;
                        }
                        if (dialogs[slotIdx][6] == dialogs[slotIdx][3] / 2 / 8 - 1 && dialogs[slotIdx][7] == dialogs[slotIdx][4] / 2 / 8 - 1) {
                            dialogs[slotIdx][0] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills inside the border, then draws three nested 1-pixel outlines from the outside in.
     */
    public void drawFrame(Graphics graphics, int x, int y, int width, int height, int fill) {
        graphics.setColor(fill);
        graphics.fillRect(x + borderWidth, y + borderWidth, width - borderWidth * 2, height - borderWidth * 2);
        graphics.setColor(frameColorA);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(borderColor);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(frameColorB);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    }

    /**
     * While powered and striking, shows the large hammer with image player frame + 41 (6, 7, 8
     * give 47, 48, 49), placed per frame relative to the player and mirrored like them: facing
     * right it sits 7 pixels behind, then 1 and 7 pixels ahead. Otherwise it is hidden.
     */
    public void updateStrikeHammer() {
        if (powered && strikePhase != 0) {
            setObjectFlags(strikeHammerSprite, getObjectFlags(playerSprite));
            int dirSign;
            if (facing == 0) {
                dirSign = -1;
            } else {
                dirSign = 1;
            }
            setObjectType(strikeHammerSprite, getObjectType(playerSprite) + 41);
            if (getObjectType(playerSprite) == 6) {
                setObjectPos(strikeHammerSprite, getObjectX(playerSprite) - 7 * -dirSign, getObjectY(playerSprite) - 9);
            }
            if (getObjectType(playerSprite) == 7) {
                setObjectPos(strikeHammerSprite, getObjectX(playerSprite) + 1 * -dirSign, getObjectY(playerSprite) - 24);
            }
            if (getObjectType(playerSprite) == 8) {
                setObjectPos(strikeHammerSprite, getObjectX(playerSprite) + 7 * -dirSign, getObjectY(playerSprite) + 9);
            }
            activateObject(strikeHammerSprite);
        } else {
            deactivateObject(strikeHammerSprite);
        }
    }

    /**
     * Builds seven tone sequences (Sound.FORMAT_TONE) from hex strings; a failure leaves the
     * remaining entries null.
     */
    public void loadSounds() {
        sounds = new Sound[7];
        try {
            sounds[0] = new Sound(hexToBytes("024a3a4004012f2456246a4205a24604205e2622568420428836420c495891810816891810817898895891810820dc08308412468420428830420c4918a0d4084124e283514948938918a0d10831256246a4205a24604205e262256246842042883684918a0c1083124e24604204e24604204e24604205624625e24624e24625624625e246842042883112d52103512d13912d02103112d02103512d13912d14928a0d44c44d5084085124e283502103913514938a0d44e44d4524e283513952104936904209d4bd4d5524ea5eaa264000"), Sound.FORMAT_TONE);
            sounds[1] = new Sound(hexToBytes("024a3a400400472455242054042059a4205da42060241055a4205824c8442408834449321749061569081369081821a21c49061a490628984000"), Sound.FORMAT_TONE);
            sounds[2] = new Sound(hexToBytes("024a3a4004002522a22c49761b615619613617611615620db124d8832d00"), Sound.FORMAT_TONE);
            sounds[3] = new Sound(hexToBytes("024a3a400400191a52a8374493aa0d5124aa833400"), Sound.FORMAT_TONE);
            sounds[4] = new Sound(hexToBytes("024a3a400400171c82342d4491a15a28b516468000"), Sound.FORMAT_TONE);
            sounds[5] = new Sound(hexToBytes("024a3a400400131ea230498a168118208b0000"), Sound.FORMAT_TONE);
            sounds[6] = new Sound(hexToBytes("024a3a4004001b2246252262269083113914938964288a0000"), Sound.FORMAT_TONE);
        } catch (Exception e1) {

        }
    }

    /**
     * Plays only when the sound's group is enabled, musicOn for indices above 1 and sfxOn for 0
     * and 1; currentSound is updated either way.
     */
    public void playSound(int soundIndex, int loops) {
        if (musicOn && soundIndex > 1 || sfxOn && soundIndex < 2) {
            sounds[soundIndex].play(loops);
        }
        currentSound = soundIndex;
    }

    public void stopSound() {
        sounds[currentSound].stop();
    }
}
