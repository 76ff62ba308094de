/*
 * Checks scoring, lost lives and the end of a run by inserting sprites just ahead of the player
 * and either pressing FIRE or letting them arrive. The tests share one MIDlet, Game and
 * HighScores, and each begins a fresh run with Phone.choose(0). The last test also checks what the
 * end of a run stores in HighScores and shows in the local table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayRulesTest {

    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        game = Phone.game;
    }

    /** Puts a sprite of this kind on the floor just in front of the player, first in the list. */
    static Sprite inFront(int kind, int distance) {
        // Takes lastFloorY as its y to stand on the floor; index 0 puts it ahead of the sprites
        // the run spawned.
        Sprite s = new Sprite(game, kind, Game.PLAYER_X + distance, game.lastFloorY, 0);
        game.sprites.insertElementAt(s, 0);
        return s;
    }

    @Test
    public void aStruckSpriteScoresAndGoesOnceItsEffectHasRun() throws Exception {
        Phone.choose(0);
        Sprite marker = inFront(1, 15);
        Phone.keys(Phone.FIRE);
        assertTrue(marker.hidden);
        assertEquals(10, game.score);
        // A struck sprite is hidden at once but stays in the list until its effect has run for
        // more than 25 frames.
        assertTrue(game.sprites.contains(marker));
        Phone.await(() -> !game.sprites.contains(marker), 5000);
        assertTrue(marker.frames > 25);
        // The first FIRE takes this nearer sprite, the second the bomb: 10 before, then 50 and 10,
        // for 70.
        inFront(2, 15);
        Sprite bomb = inFront(4, 25);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertEquals(70, game.score); // the bonus marker 50, the struck bomb 10
        Thread.sleep(400);
        assertEquals(Game.LIVES, game.lives); // a struck bomb costs nothing
        // An unstruck bomb ends up marked, as the next test shows, so a struck one must stay
        // unmarked.
        assertFalse(bomb.marked);
    }

    @Test
    public void anUnstruckBombOrShurikenCostsALife() throws Exception {
        Phone.choose(0);
        // At distance 8 with no key pressed, the bomb reaches the player, is hidden and marked,
        // and costs a life.
        Sprite bomb = inFront(4, 8);
        Phone.await(() -> bomb.hidden, 2000);
        assertTrue(bomb.marked);
        assertEquals(Game.LIVES - 1, game.lives);
        Sprite shuriken = inFront(3, 8);
        Phone.await(() -> shuriken.marked, 2000);
        assertEquals(Game.LIVES - 2, game.lives);
    }

    @Test
    public void theLastLifeEndsTheRunAndRecordsTheScore() throws Exception {
        HighScores prefs = Phone.midlet.prefs;
        // Read before the run so the checks hold whatever earlier tests added.
        int plays = prefs.playCount, errors = prefs.errorCount;
        Phone.choose(0);
        inFront(1, 15);
        Phone.keys(Phone.FIRE, Phone.FIRE); // a hit and a miss
        // LIVES bombs at distance 8 with no strike use up every life and end the run.
        for (int i = 0; i < Game.LIVES; i++) {
            inFront(4, 8);
        }
        Phone.awaitState(15, 3000);
        assertFalse(game.gameRunning);
        assertEquals(plays + 1, prefs.playCount);
        assertEquals(errors + 1, prefs.errorCount);
        // At least 10, since this run scored 10 and an earlier run may have scored more.
        assertTrue(prefs.maxPoints >= 10);
        Calendar now = Calendar.getInstance();
        // Day/month/year without leading zeros, the form the local table shows; the row adds three
        // spaces and the score.
        String today = now.get(Calendar.DATE) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR);
        String row = today + "   10";
        assertTrue(game.localScores.toString(), game.localScores.contains(row));

        HighScores stored = HighScores.open(Phone.midlet); // as the next start reads it
        assertEquals(prefs.count, stored.count);
        assertEquals(plays + 1, stored.playCount);

        Phone.choose(2);
        Phone.keys(Phone.FIRE); // Local
        assertEquals(15, RegistrationMidlet.screenState);
        assertTrue(game.localScores.contains(row));
        Phone.keys(Phone.FIRE); // send it online: the registration form
        Phone.await(() -> Phone.current() == Phone.midlet.registrationForm, 5000);
    }
}
