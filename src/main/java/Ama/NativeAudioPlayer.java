package Ama;

import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The game's native music player. Plays the byte range [offset, offset + length) of a file: a song
 * inside the APK (the APK's path and the asset's range) or a whole file on the device.
 */
public class NativeAudioPlayer {
    /** The loaded player; null until music is loaded. */
    public static MediaPlayer mediaPlayer;

    /** Loads the range into a new player, releasing the previous one. Any failure is thrown. */
    public static void onSettingMusicPlayer(String path, int offset, int length) throws IOException {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        MediaPlayer player = new MediaPlayer();
        // The player keeps its own copy of the descriptor, so the stream can be closed afterwards.
        try (FileInputStream stream = new FileInputStream(path)) {
            player.setDataSource(stream.getFD(), offset, length);
        }
        player.prepare();
        mediaPlayer = player;
    }

    /** Plays the loaded music from position (milliseconds) with the given left and right volumes. */
    public static void onPlayAtPosition(long position, float leftVolume, float rightVolume) {
        mediaPlayer.setVolume(leftVolume, rightVolume);
        mediaPlayer.seekTo((int) position);
        mediaPlayer.start();
    }
}
