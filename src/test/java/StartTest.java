/*
 * Checks what a fresh start shows: the title menu with its labels, the map size and loaded images,
 * and which title entries RIGHT and LEFT skip when nothing is saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashThenTitleMenuOverMap0() throws Exception {
        // With the stores deleted, state 10 comes with menuIndex 0 and a 24 by 18 map.
        Phone.start(false);
        Phone.framesUntil(10);
        assertEquals(10, GameCanvas.paintState);
        assertEquals(0, GameCanvas.menuIndex);
        assertEquals("新游戏", GameCanvas.menuLabels[0]);
        assertEquals("退出", GameCanvas.menuLabels[7]);
        assertEquals(24, GameCanvas.mapCols);
        assertEquals(18, GameCanvas.mapRows);
        assertNotNull(GameCanvas.tileImages[1]);
        assertNotNull(GameCanvas.backgroundImage);
    }

    @Test
    public void titleMenuSkipsContinueWithoutSaveAndSkipsMusicAndSound() throws Exception {
        Phone.title();
        // With no save, indices 1 to 3 are skipped: RIGHT from 0 gives 4, 5, 6, 7 and wraps to 0,
        // and LEFT gives the same entries in reverse.
        assertArrayEquals(new int[] {4, 5, 6, 7, 0}, walkMenu(Phone.RIGHT, 5));
        assertArrayEquals(new int[] {7, 6, 5, 4, 0}, walkMenu(Phone.LEFT, 5));
    }

    /**
     * Presses key once per step and records menuIndex after each press.
     */
    static int[] walkMenu(int key, int steps) {
        int[] seen = new int[steps];
        for (int step = 0; step < steps; step++) {
            Phone.press(key);
            seen[step] = GameCanvas.menuIndex;
        }
        return seen;
    }
}
