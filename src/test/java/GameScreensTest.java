/*
 * Drives the game canvas through its screens with simulated key presses, and every test shares the
 * one MIDlet and Game that Phone started. Each test reaches its screen through Phone.choose, which
 * first returns to the main menu, so each starts from the same place whatever screen the previous
 * test left. The checks read Game's fields directly: menu navigation, wrapped and scrolled help
 * and about text, the moving play scene, the pause menu, and the strike sound. The sound shows up
 * in System.out because the Sound stub prints each play there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreensTest {

    static Game game;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start launches the MIDlet only on its first call in the JVM, so this reuses it
        // when another test class ran first.
        Phone.start();
        game = Phone.game;
    }

    @Test
    public void mainMenuLeadsToEachScreenAndBack() throws Exception {
        // Screen state expected after each main menu item, in menu order: Start, Help, High
        // Scores, About.
        int[] states = { 6, 8, 13, 10 };
        for (int item = 0; item < 4; item++) {
            Phone.choose(item);
            assertEquals(states[item], RegistrationMidlet.screenState);
            // Going back after each item also checks that the soft key, or the pause menu from
            // play, leads home from that screen.
            Phone.mainMenu();
        }
    }

    @Test
    public void helpAndAboutWrapTheirTextToTheScreenAndScroll() throws Exception {
        Phone.choose(1);
        assertEquals(8, RegistrationMidlet.screenState);
        assertTrue(game.textLines.size() > 5); // five lines in the file, wrapped into more
        Font font = game.textFont;
        for (int i = 0; i < game.textLines.size(); i++) {
            String line = (String) game.textLines.elementAt(i);
            // A line may be wider than the text area only when it has no space to break at.
            assertTrue(line, font.stringWidth(line) <= game.getWidth() - 2 * game.textX || line.indexOf(' ') < 0);
        }
        Phone.keys(Phone.DOWN, Phone.DOWN);
        // Each DOWN scrolls by one font height plus 5 pixels, so with a font height of 12 two
        // presses give 34.
        assertEquals(2 * (font.getHeight() + 5), game.textScroll);
        // Three UPs after two DOWNs check that scrolling stops at 0 instead of going negative.
        Phone.keys(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(0, game.textScroll);
        Phone.choose(3);
        assertEquals(10, RegistrationMidlet.screenState);
        // Choosing About must refill textLines, so the help lines are gone.
        assertEquals("Hill Runner", game.textLines.elementAt(0));
    }

    @Test
    public void playScrollsTheFloorSceneryAndSprites() throws Exception {
        Phone.choose(0);
        assertTrue(game.gameRunning);
        // Waits until the run has spawned a sprite and an obstacle on both layers before sampling
        // their positions.
        Phone.await(() -> game.sprites.size() > 0 && game.farObstacles.size() > 0 && game.nearObstacles.size() > 0, 5000);
        Sprite sprite = (Sprite) game.sprites.elementAt(0);
        Obstacle far = (Obstacle) game.farObstacles.elementAt(0);
        Obstacle near = (Obstacle) game.nearObstacles.elementAt(0);
        int spriteX = sprite.screenX, farX = far.x, nearX = near.x;
        Thread.sleep(500);
        assertTrue(sprite.screenX < spriteX);
        // Over the same half second the near layer must move farther than the far one.
        assertTrue(nearX - near.x > farX - far.x);
        assertTrue(farX > far.x);
        assertTrue(game.lastFloorX >= game.getWidth()); // new floor comes in at the right edge
    }

    @Test
    public void pauseMenuContinuesSetsTheSoundAndLeavesTheRun() throws Exception {
        Phone.choose(0);
        Phone.keys(Phone.SOFT);
        assertTrue(game.submenuOpen);
        // Read after the pause menu opened, so any change means the run kept moving while paused.
        int floorX = game.lastFloorX;
        Thread.sleep(300);
        assertEquals(floorX, game.lastFloorX); // the run stands still
        Phone.keys(Phone.FIRE); // Continue
        assertTrue(game.gameRunning);
        assertFalse(game.submenuOpen);
        Phone.keys(Phone.SOFT, Phone.DOWN, Phone.FIRE); // Options
        assertTrue(game.showOptions);
        int sound = game.soundOn;
        // FIRE on the options screen flips soundOn between 0 and 1.
        Phone.keys(Phone.FIRE);
        assertEquals(sound == 0 ? 1 : 0, game.soundOn);
        Phone.keys(Phone.SOFT);
        assertTrue(game.submenuOpen);
        Phone.keys(Phone.DOWN, Phone.FIRE); // Main menu
        // State 5 is the one Phone.mainMenu checks for the main menu.
        assertEquals(5, RegistrationMidlet.screenState);
    }

    @Test
    public void aStrikePlaysTheToneOnlyWhenTheSoundIsOn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflushing capture of System.out; the finally block restores it so later tests print
        // normally.
        System.setOut(new PrintStream(printed, true));
        try {
            for (int sound = 0; sound < 2; sound++) {
                Phone.choose(0);
                game.soundOn = sound;
                // A kind-1 sprite 15 pixels ahead of the player, first in the list, for the next
                // FIRE to strike.
                game.sprites.insertElementAt(new Sprite(game, 1, Game.PLAYER_X + 15, game.lastFloorY, 0), 0);
                Phone.keys(Phone.FIRE);
                // Each pass starts a new run, so the score is 10 both times, not 20.
                assertEquals(10, game.score);
                // The capture builds up across passes, so this holds on the second pass only
                // because the first, with sound off, printed nothing.
                assertEquals(sound == 1, printed.toString().contains("Sound.play: 10 bytes"));
            }
        } finally {
            System.setOut(out);
        }
    }
}
