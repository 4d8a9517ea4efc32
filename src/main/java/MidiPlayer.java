import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI audio player for background music.
 * <p/>
 * Wraps Manager/Player/VolumeControl for J2ME MIDI playback
 * of resource files.
 */
public final class MidiPlayer {

    /** The MIDI player */
    Player player;

    /**
     * Current track resource path.
     * Set when a track begins loading, cleared when stopped.
     */
    public String currentTrack;

    /**
     * Volume level; the player level is volume * 25.
     * Volume of 0 or less means music is off.
     */
    public int volume;

    /** Volume control for the current player */
    private VolumeControl volumeControl;

    /**
     * Default constructor -- creates a silent music player with no track loaded.
     */
    public MidiPlayer() {
        player = null;
        volumeControl = null;
    }

    /**
     * Load and prepare a MIDI track from a resource file.
     * The player is realized and prefetched but not started;
     * the caller must call loop() to begin playback.
     *
     * @param trackPath resource path
     */
    public final void play(String trackPath) {
        // Any previous player is closed first, so only one player exists at a time.
        stop();

        try {
            // The track is recorded before creation, so it stays set even if createPlayer throws.
            currentTrack = trackPath;
            player = Manager.createPlayer(
              getClass().getResourceAsStream(trackPath),
              "audio/midi"
            );

            // A closed player is not realized.
            if (player != null && player.getState() != Player.CLOSED) {
                player.realize();
                player.prefetch();
            }

            applyVolume();

        } catch (Exception _e) {
            // Audio unavailable -- silence is acceptable
        }
    }

    /**
     * Apply the current volume setting to the player.
     */
    public final void applyVolume() {
        if (player != null) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // Each volume step is 25 levels, so a volume of 4 reaches the maximum of 100.
            volumeControl.setLevel(volume * 25);
        }
    }

    /**
     * Start looping playback of the current track.
     * If volume &lt;= 0, stop() is called -- music is silent.
     */
    public final void loop() {
        if (volume <= 0) {
            stop();
            return;
        }

        try {
            if (player != null && player.getState() == Player.PREFETCHED) {
                // A loop count of -1 repeats the track until the player is stopped.
                player.setLoopCount(-1);
                player.start();
            }

        } catch (Exception _e) {
            // Playback failed -- acceptable
        }
    }

    /**
     * Stop and release the player.
     */
    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
            // currentTrack is cleared only when a player existed.
            currentTrack = null;
        }
    }
}
