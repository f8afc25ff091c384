/*
 * Plays one MIDI track at a time through a single Player, closing the previous one first. The last
 * requested name is kept even when the volume is 0 or the track fails to start, so currentTrack
 * still reports it. A volume change applies to the playing track and to later ones.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// music: "/" + name (e.g. /0.mid); a track that cannot play is skipped
public final class Sound {
    private static Player player;
    private static String track;
    private static int volume = 66;

    /** loops -1 plays forever */
    public static void play(String name, int loops) {
        stop();
        track = name;
        // At volume 0 the track is recorded but no player is made.
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + name), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            player.start();
        } catch (Throwable e) {
            stop();
            // stop cleared the name, so it is set again.
            track = name;
        }
    }

    public static void stop() {
        track = null;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    public static void stopAll() {
        stop();
    }

    /** 0..99, 0 = silent */
    public static void setVolume(int level) {
        volume = level;
        // Without a player the call fails and only the stored volume changes.
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Throwable e) {
        }
    }

    public static String currentTrack() {
        return track;
    }
}
