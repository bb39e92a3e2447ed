/*
 * Drives real levels through Phone, which restarts the MIDlet with fresh statics and steps its
 * frames in the test's thread, then checks the public statics GameCanvas keeps: tile metadata,
 * player position, hearts, lives, items and state numbers. Each test starts with Phone.play or a
 * helper built on it, and play goes through start(false), so every test begins from the same fresh
 * state. Player coordinates are divided by 16000 to give a tile column or row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;

public class LevelTest {
    /**
     * Row-major lookup in tileMeta: with mapCols 24, column 11 and row 15 read index 15*24+11 =
     * 371. There is no bounds check, so column 24 of row 0 reads column 0 of row 1.
     */
    static int meta(int col, int row) {
        return GameCanvas.tileMeta[row * GameCanvas.mapCols + col];
    }

    @Test
    public void newGamePutsThePlayerOnTheStartCellOfLevelOne() throws Exception {
        Phone.title();
        Phone.press(Phone.FIRE);
        Phone.framesUntil(20);
        assertEquals(0, GameCanvas.levelIndex);
        // Dividing both player coordinates by 16000 gives the cell the player stands in, and that
        // cell must hold meta 4.
        assertEquals(4, meta(GameCanvas.playerX / 16000, GameCanvas.playerY / 16000));
        assertEquals(3, GameCanvas.hearts);
        assertEquals(3, GameCanvas.lives);
        assertEquals(0, GameCanvas.score);
    }

    @Test
    public void levelOneEndsAtTheDoorWithTheKeyThenAllStarsLeadToTheHiddenLevel() throws Exception {
        Phone.play(0);
        Phone.walkRightUntilBlocked();
        Phone.closeDialog(Phone.SOFT_RIGHT, 20);
        Phone.walkRightUntilBlocked();
        // The block at column 11, row 15 needs three strikes: after two it still holds meta 5,
        // after the third it holds 0.
        Phone.strike();
        Phone.strike();
        assertEquals("the hit counter above keeps the block", 5, meta(11, 15));
        Phone.strike();
        assertEquals(0, meta(11, 15));
        Phone.walkRightUntilBlocked();
        assertTrue(GameCanvas.hasKey);
        Phone.strike();
        Phone.walkRightUntilBlocked();
        // Reaching the end with the key gives state 30. The test then waits for 31, lets ten
        // frames pass and presses FIRE, as finishLevel does.
        assertEquals(30, GameCanvas.state);
        Phone.framesUntil(31);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        assertEquals("all stars found", 32, GameCanvas.paintState);
        // With every star found, one more screen needs 25 frames and a press before play resumes
        // in state 20 on level 1, whose levelMaps entry is 600.
        Phone.frames(25);
        Phone.press(Phone.FIRE);
        Phone.framesUntil(20);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(600, GameCanvas.levelMaps[GameCanvas.levelIndex]);
    }

    @Test
    public void struckBlocksGiveItemsThatTakeEffect() throws Exception {
        // Each block on level 1 is reached by walking right and struck once, and the item it gave
        // is checked after the next walk.
        Phone.play(1);
        Phone.walkRightUntilBlocked();
        Phone.strike();
        Phone.walkRightUntilBlocked();
        assertTrue(GameCanvas.powered);
        Phone.strike();
        Phone.walkRightUntilBlocked();
        assertEquals(1, GameCanvas.bombCount);
        Phone.strike();
        Phone.walkRightUntilBlocked();
        assertEquals(4, GameCanvas.lives);
        Phone.strike();
        Phone.walkRightUntilBlocked();
        assertEquals(4, GameCanvas.hearts);
        Phone.strike();
        Phone.walkRightUntilBlocked();
        Phone.strike();
        Phone.walkRightUntilBlocked();
        // Two blocks held stars and starsTotal is also 2, so collecting both makes the counts
        // equal.
        assertEquals(2, GameCanvas.starsCollected);
        assertEquals(GameCanvas.starsTotal, GameCanvas.starsCollected);
        // The key comes only from the last block.
        assertFalse(GameCanvas.hasKey);
        Phone.strike();
        Phone.walkRightUntilBlocked();
        assertTrue(GameCanvas.hasKey);
    }

    @Test
    public void aBlockWithRandomContentHoldsARealItem() throws Exception {
        GameCanvas canvas = Phone.play(3);
        List<Integer> items = Arrays.asList(12, 13, 15, 16, 17, 18, 20, 37);
        // Each of 200 calls to blockItem(7) must return one of the eight listed item numbers, so
        // any pick outside them fails the test.
        for (int pick = 0; pick < 200; pick++) {
            assertTrue(items.contains(canvas.blockItem(7)));
        }
    }

    @Test
    public void anEnemysTouchCostsAHeartAndTheLastHeartALife() throws Exception {
        Phone.play(2);
        Phone.walkRightUntilBlocked();
        // The first walk right on level 2 opens a dialog, which is closed with SOFT_RIGHT back to
        // state 20.
        Phone.closeDialog(Phone.SOFT_RIGHT, 20);
        boolean lostHeart = false;
        // This walks right one frame at a time, up to 2000 frames, until a life is lost. lostHeart
        // records whether hearts ever stood at 2 along the way.
        for (int frame = 0; frame < 2000 && GameCanvas.lives == 3; frame++) {
            Phone.hold(Phone.RIGHT, 1);
            lostHeart |= GameCanvas.hearts == 2;
        }
        assertTrue(lostHeart);
        assertEquals(2, GameCanvas.lives);
        // Twenty more frames into the new life: the player is not dead and hearts are back to 3.
        Phone.hold(Phone.RIGHT, 20);
        assertFalse(GameCanvas.dead);
        assertEquals(3, GameCanvas.hearts);
        assertTrue("walking on through the new life shows a walking frame", Phone.canvas.getObjectType(GameCanvas.playerSprite) <= 5);
    }

    // Draws the objects as paint does, and keeps where each image went
    static List<String> drawn() {
        // Only each image's x,y position is kept; colour calls do nothing.
        final List<String> drawn = new ArrayList<String>();
        Phone.canvas.drawObjects(new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                drawn.add(x + "," + y);
            }

            public void setARGBColor(int argb) {
            }
        });
        return drawn;
    }

    @Test
    public void anObjectPutInAFreedSlotLeavesTheObjectsAfterItDrawn() throws Exception {
        GameCanvas canvas = Phone.play(0);
        int[] slots = new int[3];
        for (int bit = 0; bit < 3; bit++) {
            // Three objects of kind 35 go in at x 20, 40 and 60, all at y 60, with the same
            // remaining arguments.
            slots[bit] = canvas.addObject(35, 20 + bit * 20, 60, 3, 0, 1, 110, -5000, 15000, 1000);
            canvas.activateObject(slots[bit]);
        }
        // the first bit ends, as a fallen bit or a taken item does, and a new one takes its slot
        canvas.deactivateObject(slots[0]);
        // Deactivating and then clearing frees slot 0. The new object at x 100 must be drawn
        // alongside the untouched ones at 40 and 60.
        canvas.clearObject(slots[0]);
        canvas.activateObject(canvas.addObject(35, 100, 60, 3, 0, 1, 110, -5000, 15000, 1000));
        assertTrue(drawn().containsAll(Arrays.asList("40,60", "60,60", "100,60")));
    }

    // Ends the level at that index at its door, the tally counted out, and presses a key
    static void finishLevel(int level, boolean allStars) throws Exception {
        Phone.play(level);
        // This scans every cell, and the last cell with meta 10 sets playerX to the middle of its
        // column. For example, cell 380 with 24 columns gives 20*16000+8000 = 328000. playerY
        // stays where play left it.
        for (int cell = 0; cell < GameCanvas.tileMeta.length; cell++) {
            if (GameCanvas.tileMeta[cell] == 10) {
                GameCanvas.playerX = cell % GameCanvas.mapCols * 16000 + 8000;
            }
        }
        // The key, and a full star count when allStars is set, are assigned directly instead of
        // collected.
        GameCanvas.hasKey = true;
        if (allStars) {
            GameCanvas.starsCollected = GameCanvas.starsTotal;
        }
        Phone.framesUntil(31);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theTallyGoesToTheNextLevelTheHiddenLevelOrTheGameCompletedScreen() throws Exception {
        // Level 2 without all stars goes on to 4, past 3. With all stars, an extra screen needs 25
        // frames and FIRE, and then play resumes on 3.
        finishLevel(2, false);
        Phone.framesUntil(20);
        assertEquals("a star left: the hidden level is skipped", 4, GameCanvas.levelIndex);

        finishLevel(2, true);
        Phone.frames(25);
        Phone.press(Phone.FIRE);
        Phone.framesUntil(20);
        assertEquals(3, GameCanvas.levelIndex);

        finishLevel(3, false);
        Phone.framesUntil(20);
        assertEquals("after a hidden level comes the next level", 4, GameCanvas.levelIndex);

        // Level 14 with all stars reaches state 750 from the tally press alone, with no further
        // press.
        finishLevel(14, true);
        assertEquals(750, GameCanvas.state);
    }

    @Test
    public void aStruckCrumblingColumnCrumblesAway() throws Exception {
        Phone.play(2);
        // 9*16000+6000 = 150000 puts the player in column 9, 6000 units in. The cells of column 10
        // in rows 7 to 9 must sum to 0 after 60 frames.
        GameCanvas.playerX = 9 * 16000 + 6000;
        Phone.strike();
        Phone.frames(60);
        assertEquals(0, meta(10, 7) + meta(10, 8) + meta(10, 9));
    }

    @Test
    public void aStruckPushableBlockMoves() throws Exception {
        Phone.play(8);
        Phone.walkRightUntilBlocked();
        Phone.closeDialog(Phone.SOFT_RIGHT, 20);
        Phone.walkRightUntilBlocked();
        // This is the first object whose column 7 is 350, and its column 2 must grow by exactly 16
        // after one strike and five frames.
        int block = kindIndex(350);
        int x = GameCanvas.objects[block][2];
        Phone.strike();
        Phone.frames(5);
        assertEquals(x + 16, GameCanvas.objects[block][2]);
    }

    @Test
    public void aBigTreasureOpensToAStrikeWithABombAndPower() throws Exception {
        Phone.play(9);
        Phone.walkRightUntilBlocked();
        Phone.strike();
        Phone.walkRightUntilBlocked();
        Phone.strike();
        Phone.walkRightUntilBlocked();
        // jump up, over the treasure, and fall onto it
        Phone.hold(Phone.UP, 6);
        Phone.hold(Phone.RIGHT, 5);
        Phone.frames(25);
        Phone.strike();
        assertEquals(4, GameCanvas.lives);
        assertEquals(0, GameCanvas.bombCount);
    }

    /**
     * This returns the first slot up to maxObjects whose column 7 holds kind, or -1 when no slot
     * does. Indexing objects with that -1 throws.
     */
    static int kindIndex(int kind) {
        for (int index = 0; index < GameCanvas.maxObjects; index++) {
            if (GameCanvas.objects[index][7] == kind) {
                return index;
            }
        }
        return -1;
    }
}
