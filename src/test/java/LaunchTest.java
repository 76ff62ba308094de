/*
 * Checks that the MIDlet opens with the game canvas in state 11 and that one FIRE press moves it
 * to state 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void startsOnSplashAndAKeyOpensTheMainMenu() throws Exception {
        Phone.start();
        assertSame(Phone.game, Phone.current());
        assertEquals(11, RegistrationMidlet.screenState);
        Phone.keys(Phone.FIRE);
        assertEquals(5, RegistrationMidlet.screenState);
    }
}
