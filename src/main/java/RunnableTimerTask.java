import java.util.TimerTask;

/**
 * A java.util.TimerTask that forwards run() to the game.
 **/
public final class RunnableTimerTask extends TimerTask {

    private Game target;

    public RunnableTimerTask( Game tk) {
        target = tk;

    }

    /**
     * Completely unprotected exectution of the game's run().
     * @see java.util.TimerTask#run()
     */

    public final void run() {
        target.run();
    }
}
