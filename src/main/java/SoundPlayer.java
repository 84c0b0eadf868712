/*
 * Plays MIDI resources chosen by index. play stops the current player, loads and realizes the new
 * one, sets pending and notifies. A background thread running run waits for pending, clears it and
 * starts the player. play and run guard their access to pending and player with this object's
 * monitor.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer extends Thread implements PlayerListener {

    String path;

    Thread thread;

    public Player player;

    public boolean pending;

    public SoundPlayer() {
        initPath();
        startThread();
    }

    private void initPath() {
        path = "/SoundQVGA/";
    }

    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final void playerUpdate(Player player, String eventType, Object eventData) {
    }

    public final void loadSound(int index) {
        Player newPlayer = null;
        try {
            // For index 3 the resource path is /SoundQVGA/3.mid.
            newPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(path + index + ".mid"), "audio/midi");
            player = newPlayer;
            newPlayer.realize();
        } catch (Exception e) {
           System.out.println("load sound data error = " + e);
           return;
        }

    }

    public final void run() {
        for (;;) {
            synchronized (this) {
                try {
                    // The loop keeps a wakeup without a pending sound from starting the player.
                    while (!pending) {
                        wait();
                    }
                } catch (Exception e) {
                }
            }
            try {
                synchronized (this) {
                    pending = false;
                    player.start();
                }
            } catch (Exception e) {
            }
        }

    }

    public final synchronized void play(int index, boolean repeatFlag) {
        try {
            stopPlayback();
            loadSound(index);
            // Only a player that loaded and realized is started; a failed load leaves none.
            pending = player.getState() == Player.REALIZED;
            if (repeatFlag) {
            	// A loop count of -1 repeats the sound until it is stopped.
            	player.setLoopCount(repeatFlag ? -1 : 1);
            }
            notify();
        } catch (Exception e) {
        }
    }

    public final void stopPlayback() {
        try {
        	// Clearing pending first keeps the waiting thread from starting the player that is
        	// being closed.
        	pending = false;
        	player.stop();
            player.deallocate();
        	player.close();
        } catch (Exception e) {
        }
    }
}
