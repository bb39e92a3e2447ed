/*
 * Checks the title and pause menus, their dialogs, saving on exit, the high-score table with its
 * name entry, and the stored sound settings, stepping the game through Phone. Record stores
 * survive only across Phone.start(true). Phone.title and Phone.play use start(false), which
 * deletes the stores, so the first table seen is the one built with no stored data. The states
 * reached show the menu indices: 4 is instructions, 5 high scores, 6 about and 7 exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    // Moves the title or pause menu to that entry with RIGHT, and picks it
    static void pick(int entry) {
        // At most eight RIGHT presses, one per index from 0 to 7. The assert fails if the entry is
        // never reached, as with an index the menu skips.
        for (int step = 0; step < 8 && GameCanvas.menuIndex != entry; step++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(entry, GameCanvas.menuIndex);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void instructionsShowLine24ScrollAndClose() throws Exception {
        Phone.title();
        // Entry 4 gives state 600 showing texts[24]. DOWN and UP move textScroll by one each way,
        // and closing returns to paintState 10.
        pick(4);
        assertEquals(600, GameCanvas.state);
        Phone.frames(10);
        assertEquals(GameCanvas.texts[24], Phone.canvas.wrappedText);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.textScroll);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.textScroll);
        Phone.closeDialog(Phone.SOFT_RIGHT, 10);
        assertEquals(10, GameCanvas.paintState);
    }

    @Test
    public void highScoresShowTheStoredTableAndClose() throws Exception {
        Phone.title();
        // The table with nothing stored: six names and scores, highest first.
        assertArrayEquals(new String[] {"POWER", "SCHMUS", "BONGO", "PIXEL", "COMET", "DUDE"}, GameCanvas.scoreNames);
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000, 500}, GameCanvas.scoreValues);
        pick(5);
        assertEquals(700, GameCanvas.state);
        // This dialog closes with DOWN rather than SOFT_RIGHT and returns to state 10.
        Phone.closeDialog(Phone.DOWN, 10);
    }

    @Test
    public void aboutShowsAndCloses() throws Exception {
        Phone.title();
        pick(6);
        assertEquals(710, GameCanvas.state);
        Phone.closeDialog(Phone.SOFT_RIGHT, 10);
    }

    @Test
    public void aHintSignOpensItsTextAndClosesBackToPlay() throws Exception {
        Phone.play(0);
        // On level 0 the first walk right ends at a hint sign, which gives state 500 and shows
        // texts[30].
        Phone.walkRightUntilBlocked();
        assertEquals(500, GameCanvas.state);
        Phone.frames(10);
        assertEquals(GameCanvas.texts[30], Phone.canvas.wrappedText);
        Phone.closeDialog(Phone.SOFT_RIGHT, 20);
        assertEquals(20, GameCanvas.paintState);
    }

    @Test
    public void pauseAndHidingTheGameOpenThePauseMenuAndContinueResumes() throws Exception {
        Phone.play(0);
        Phone.hold(Phone.RIGHT, 10);
        Phone.press(Phone.SOFT_LEFT);
        // playerX is read once the game is paused, after the player has moved, and must be
        // unchanged after Continue resumes play.
        int x = GameCanvas.playerX;
        assertEquals(10, GameCanvas.state);
        assertEquals(100, GameCanvas.paintState);
        // The pause menu opens on index 1, Continue.
        assertEquals(1, GameCanvas.menuIndex);
        Phone.press(Phone.FIRE);
        assertEquals(20, GameCanvas.state);
        assertEquals(x, GameCanvas.playerX);
        // hideNotify, the call a phone makes when it hides the canvas, opens the same pause menu,
        // and FIRE resumes level 0.
        Phone.canvas.hideNotify();
        assertEquals(100, GameCanvas.paintState);
        Phone.press(Phone.FIRE);
        assertEquals(20, GameCanvas.state);
        assertEquals(0, GameCanvas.levelIndex);
    }

    @Test
    public void aNewGameFromThePauseMenuLeavesThePauseBehind() throws Exception {
        Phone.play(0);
        Phone.press(Phone.SOFT_LEFT);
        // LEFT moves from Continue at 1 to index 0, which starts a new game.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.framesUntil(20);
        assertFalse("the title would offer Continue with no game to continue", GameCanvas.pausedFromGame);
    }

    @Test
    public void exitFromThePauseMenuSavesTheGameAndContinueRestoresIt() throws Exception {
        // Power is gained on level 1 before exiting through pause entry 7. The restart with
        // start(true) keeps the stores, so the title now offers Continue at index 1.
        Phone.play(1);
        Phone.walkRightUntilBlocked();
        Phone.strike();
        Phone.walkRightUntilBlocked();
        assertTrue(GameCanvas.powered);
        Phone.press(Phone.SOFT_LEFT);
        pick(7);
        assertEquals(900, GameCanvas.state);
        Phone.exitFrame();
        // exitFrame runs the ending frame, after which the current MIDlet is no longer this
        // game's.
        assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());

        Phone.start(true);
        Phone.framesUntil(10);
        Phone.press(Phone.RIGHT);
        assertEquals("Continue is offered", 1, GameCanvas.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.framesUntil(20);
        assertEquals(1, GameCanvas.levelIndex);
        // Continue restores the level and power with three lives and hearts, but not the key.
        assertEquals(3, GameCanvas.lives);
        assertEquals(3, GameCanvas.hearts);
        assertTrue(GameCanvas.powered);
        assertFalse(GameCanvas.hasKey);
    }

    @Test
    public void exitFromTheTitleMenuKeepsScoresAndSoundSettingsAndEndsTheMidlet() throws Exception {
        Phone.title();
        // LEFT from index 0 wraps to 7, the exit entry.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(900, GameCanvas.state);
        Phone.exitFrame();
        assertNotSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
        // The Scores store then holds seven records, and record 7 is eight bytes.
        // theStoredSoundSettings writes that same record.
        RecordStore scores = RecordStore.openRecordStore("Scores", false);
        assertEquals(7, scores.getNumRecords());
        assertEquals(8, scores.getRecord(7).length);
    }

    // Loses the last life on level 2 with that score, and lets the game-over screen count out
    static void gameOverWith(int points) throws Exception {
        Phone.play(2);
        Phone.walkRightUntilBlocked();
        Phone.closeDialog(Phone.SOFT_RIGHT, 20);
        // One life and one heart, so the next enemy touch ends the game. The loop walks right for
        // up to 2000 frames while state stays 20 and must end in state 760.
        GameCanvas.lives = 1;
        GameCanvas.hearts = 1;
        GameCanvas.score = points;
        for (int frame = 0; frame < 2000 && GameCanvas.state == 20; frame++) {
            Phone.hold(Phone.RIGHT, 1);
        }
        assertEquals(760, GameCanvas.state);
        Phone.frames(60);
    }

    @Test
    public void aScoreAboveTheSixthIsNamedAndKeptAtItsRankALowerOneIsNot() throws Exception {
        gameOverWith(400);
        // 400 is below the sixth score of 500, so FIRE goes straight to state 1 and the table
        // keeps 500 last.
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.state);
        assertEquals(500, GameCanvas.scoreValues[5]);

        gameOverWith(2500);
        Phone.press(Phone.FIRE);
        // 2500 opens name entry in state 800. FIRE adds A, RIGHT and then FIRE add B, and
        // SOFT_LEFT ends entry in state 1.
        assertEquals(800, GameCanvas.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, GameCanvas.state);
        // Restarting with the stores kept reloads the table: AB with 2500 sits fourth, below 3000,
        // and 500 drops off the end.
        Phone.start(true);
        Phone.framesUntil(10);
        assertArrayEquals(new String[] {"POWER", "SCHMUS", "BONGO", "AB", "PIXEL", "COMET"}, GameCanvas.scoreNames);
        assertArrayEquals(new int[] {5000, 4000, 3000, 2500, 2000, 1000}, GameCanvas.scoreValues);
    }

    @Test
    public void theNameEntryAddsLettersUpToEightAndTheArrowDeletes() throws Exception {
        gameOverWith(9000);
        Phone.press(Phone.FIRE);
        // Nine FIRE presses on A leave eight letters, because the ninth is not added.
        for (int letter = 0; letter < 9; letter++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("AAAAAAAA", GameCanvas.playerName);
        // The cursor stayed on A, and three DOWN and seven RIGHT presses reach the arrow, which
        // removes one letter.
        for (int row = 0; row < 3; row++) {
            Phone.press(Phone.DOWN);
        }
        for (int column = 0; column < 7; column++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals("AAAAAAA", GameCanvas.playerName);
        // Six LEFT presses from the arrow, one column right of A's column, reach Z, which fills
        // the eighth place again.
        for (int column = 0; column < 6; column++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        assertEquals("AAAAAAAZ", GameCanvas.playerName);
    }

    @Test
    public void theStoredSoundSettingsSwitchTheTonesOn() throws Exception {
        Phone.title();
        // With a fresh store both sound settings are off, yet all seven tones are still created.
        assertFalse(GameCanvas.sfxOn || GameCanvas.musicOn);
        for (int tone = 0; tone < 7; tone++) {
            assertTrue(GameCanvas.sounds[tone] != null);
        }
        byte[] bothOn = {0, 0, 0, 1, 0, 0, 0, 1};
        // Record 7 is overwritten with eight bytes that turn both settings on. After a restart
        // that keeps the stores, a game is started and a block struck so tones are played.
        RecordStore.openRecordStore("Scores", false).setRecord(7, bothOn, 0, bothOn.length);
        Phone.start(true);
        Phone.framesUntil(10);
        assertTrue(GameCanvas.sfxOn && GameCanvas.musicOn);
        Phone.press(Phone.FIRE);
        Phone.framesUntil(20);
        Phone.strike();
    }
}
