/*
 * Checks that the local table keeps only the 25 best scores and that a table reopened from the
 * record store reads back the same scores and names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HighScoresTest {

    /**
     * Copies the filled part of the table and sorts it, so checks compare which scores are kept
     * and not the order they are stored in.
     */
    static int[] sorted(HighScores h) {
        int[] scores = Arrays.copyOf(h.scores, h.count);
        Arrays.sort(scores);
        return scores;
    }

    @Test
    public void keepsTheBest25AndReadsThemBack() throws Exception {
        HighScores prefs = Phone.start().prefs;
        int[] expected = new int[25];
        for (int i = 0; i < 25; i++) {
            prefs.addScore("day" + i, 10 * (i + 1));
            expected[i] = 10 * (i + 1);
        }
        prefs.addScore("better", 15); // replaces the lowest, 10
        expected[0] = 15;
        Arrays.sort(expected);
        assertArrayEquals(expected, sorted(prefs));
        prefs.addScore("worse", 12); // lower than all 25: dropped
        assertArrayEquals(expected, sorted(prefs));
        assertEquals(-1, Arrays.asList(prefs.names).indexOf("worse"));

        HighScores stored = HighScores.open(Phone.midlet);
        assertEquals(25, stored.count);
        assertArrayEquals(expected, sorted(stored));
        assertEquals(Arrays.asList(prefs.names), Arrays.asList(stored.names));
    }
}
