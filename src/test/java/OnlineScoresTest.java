import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start();
    }

    /** The scores of the entries named netId on a board, best first. */
    static String scoresOf(Vector board, String netId) {
        // Collects "rank:value " for each of the player's entries in board order and trims the
        // last space: ranks 1 and 2 holding 90 and 70 give "1:90 2:70", and no match gives "".
        String found = "";
        for (int i = 0; i < board.size(); i++) {
            ScoreEntry e = (ScoreEntry) board.elementAt(i);
            if (e.name.equals(netId)) {
                found += e.rank + ":" + e.getValue(0) + " ";
            }
        }
        return found.trim();
    }

    @Test
    public void a_firstSubmitRegistersSendsTheScoreAndShowsTheTables() throws Exception {
        Phone.game.score = 70;
        Phone.openRegistrationForm();
        Phone.submit("Tester");
        Phone.awaitState(14, 30000);
        assertTrue(Phone.midlet.prefs.isSet());
        String netId = Phone.midlet.prefs.netId;
        assertEquals("1:70", scoresOf(Phone.game.dailyScores, netId));
        assertEquals("1:70", scoresOf(Phone.game.weeklyScores, netId));
        assertEquals("1:70", scoresOf(Phone.game.monthlyScores, netId));
        assertEquals(1, Phone.game.myRank);
        HighScores stored = HighScores.open(Phone.midlet); // the profile as the next start reads it
        // Joined into one string so a failure shows every profile field at once.
        assertEquals(netId + " TMS Tester 1 0", stored.netId + " " + stored.password + " " + stored.nickName
                + " " + stored.mode + " " + stored.flags);
    }

    @Test
    public void b_secondSubmitUsesTheStoredProfile() throws Exception {
        String netId = Phone.midlet.prefs.netId;
        Thread.sleep(6000); // the first session's connection threads end
        Phone.game.score = 90;
        Phone.openRegistrationForm();
        Phone.submit("Tester");
        Phone.awaitState(14, 30000);
        assertEquals(netId, Phone.midlet.prefs.netId);
        assertEquals("1:90 2:70", scoresOf(Phone.game.dailyScores, netId));
        assertEquals("1:90 2:70", scoresOf(Phone.game.monthlyScores, netId));
        assertEquals(1, Phone.game.myRank);
    }
}
