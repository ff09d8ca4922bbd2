/*
 * Runnable that reaches the MIDlet through GameFlow.getGame(owner) and passes the demoModeUrl
 * constant to platformRequest; a ConnectionNotFoundException is only printed.
 */
package unnamed;

import game.BloonsMIDlet;

import javax.microedition.io.ConnectionNotFoundException;

final class ExitTask implements Runnable
{
    private GameFlow owner;

    ExitTask(GameFlow owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try {
            GameFlow.getGame(owner).midlet.platformRequest(BloonsMIDlet.demoModeUrl);
        } catch (ConnectionNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
    }
}
