import java.util.Vector;

public class Notifier {

    /**
     * Vector of listeners.
     */
    private Vector listeners = new Vector();


    /**
     * Walks the registered listeners for an event; no listener is called.
     */
    public final void notifyListeners( int eventId, Object[] args)
    {
        synchronized (listeners)
        {
            for (int i = 0; i < listeners.size(); i += 1) {
                listeners.elementAt(i);
            }
        }
    }
}
