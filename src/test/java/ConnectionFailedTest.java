/*
 * Starts with no leaderboard server, submits the form and waits for state 21. It then starts the
 * server and checks that FIRE retries and reaches state 14 with no retry left pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ConnectionFailedTest {

    @Test
    public void withNoServerTheFailedScreenShowsAndRetryFetchesTheTables() throws Exception {
        Phone.start();
        Phone.openRegistrationForm();
        Phone.submit("Tester");
        Phone.awaitState(21, 30000);
        Phone.startServer();
        Thread.sleep(6000); // the failed session's connection threads end
        Phone.keys(Phone.FIRE);
        Phone.awaitState(14, 30000);
        assertFalse(Phone.midlet.retryPending);
        assertEquals(0, Phone.game.dailyScores.size());
    }
}
