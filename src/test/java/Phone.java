import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet from its descriptor in MicroEmulator without a
 * window (once per JVM) and drives it by keys and commands, as a user does.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    static RegistrationMidlet midlet;
    static Game game;

    static RegistrationMidlet start() throws Exception {
        if (midlet == null) {
            // The memory store keeps records only for this JVM, so each run of the tests starts
            // with no profile and no scores.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                    "RegistrationMidlet.jad", "RegistrationMidlet" });
            // Polls at most 100 times 50 ms, that is 5 seconds, first for the MIDlet and then for
            // its first screen.
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            midlet = (RegistrationMidlet) MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && current() == null; i++) {
                Thread.sleep(50);
            }
            // Only the first call launches. Later calls return the same MIDlet in whatever state
            // earlier tests left it.
            game = midlet.gameCanvas;
        }
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
        }
        settle();
    }

    static void command(Command c) throws InterruptedException {
        display().commandAction(c, current());
        settle();
    }

    /** Waits until the events queued so far have been handled. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens once they have
        // been handled, waiting 10 seconds at most.
        Display.getDisplay(midlet).callSerially(done::countDown);
        org.junit.Assert.assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Goes back to the main menu: from play through the pause menu, else by the soft key. */
    static void mainMenu() throws InterruptedException {
        keys(SOFT);
        // SOFT during play opens the pause menu and the state stays 6. Its third item goes to the
        // main menu.
        if (RegistrationMidlet.screenState == 6) {
            keys(DOWN, DOWN, FIRE);
        }
        org.junit.Assert.assertEquals(5, RegistrationMidlet.screenState);
    }

    /** Goes to the main menu and chooses an item: 0 Start, 1 Help, 2 High Scores, 3 About. */
    static void choose(int item) throws InterruptedException {
        mainMenu();
        // Steps down until the canvas reports the wanted item.
        while (game.menuIndex != item) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    /** High Scores, Online, which opens the registration form. */
    static void openRegistrationForm() throws InterruptedException {
        choose(2);
        // One step down from the first high scores item is Online.
        keys(DOWN, FIRE);
        await(() -> current() == midlet.registrationForm, 5000);
    }

    /** Types the name into the form and presses Submit. */
    static void submit(String name) throws InterruptedException {
        midlet.nameField.setString(name);
        command(midlet.submitCommand);
    }

    /** Waits for the alert the form shows, returns its text and goes back to the form. */
    static String alert() throws InterruptedException {
        await(() -> current() instanceof Alert, 5000);
        String text = ((Alert) current()).getString();
        // Returns to the form so the next submit reaches it.
        display().setCurrent(midlet.registrationForm);
        await(() -> current() == midlet.registrationForm, 5000);
        return text;
    }

    /** Starts the leaderboard stand-in on the port of the descriptor's JPod-URL. */
    static void startServer() throws Exception {
        J2PlayServer.main(new String[] { "8642" });
    }

    /** Waits until the screen state is the one given, or fails after the timeout. */
    static void awaitState(int state, long millis) throws InterruptedException {
        await(() -> RegistrationMidlet.screenState == state, millis);
        org.junit.Assert.assertEquals(state, RegistrationMidlet.screenState);
    }

    /** Waits until the condition holds, or fails after the timeout. */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Checked once more after the deadline, so the assertion reports the final value.
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }
}
