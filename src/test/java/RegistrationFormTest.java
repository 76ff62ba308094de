/*
 * Checks that the registration form alerts on a blank name and on names with a digit or any of + ,
 * - . / :, and that Cancel leads back to state 5 and the game canvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegistrationFormTest {

    @Test
    public void blankOrNumericNamesAreRefusedAndCancelReturnsToTheMenu() throws Exception {
        Phone.start();
        Phone.openRegistrationForm();
        Phone.submit("  ");
        assertEquals("Your Name is blank.", Phone.alert());
        for (String name : new String[] { "ab7", "a+b", "a,b", "a-b", "a.b", "a/b", "a:b" }) {
            Phone.submit(name);
            assertEquals(name, "Numeric values are not Allowed.", Phone.alert());
        }
        Phone.command(Phone.midlet.cancelCommand);
        assertEquals(5, RegistrationMidlet.screenState);
        Phone.await(() -> Phone.current() == Phone.game, 5000);
    }
}
