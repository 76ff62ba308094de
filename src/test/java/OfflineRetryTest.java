import org.junit.Test;

public class OfflineRetryTest {

    @Test
    public void aRegisteredPlayerOfflineSeesTheFailedScreenOnEachTry() throws Exception {
        // A stored profile makes the submit take the registered path with net id N1.
        Phone.start().prefs.setProfile("N1", "TMS", "Tester", 1); // registered on an earlier start
        Phone.openRegistrationForm();
        Phone.submit("Tester");
        Phone.awaitState(21, 30000);
        Phone.keys(Phone.FIRE); // retry, still with no server
        Phone.awaitState(21, 30000);
    }
}
