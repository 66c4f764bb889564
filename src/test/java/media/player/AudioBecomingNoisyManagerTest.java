/*
 * Checks, under Robolectric, that a noisy-audio broadcast reaches the listener given to
 * AudioBecomingNoisyManager only between setRegistered(true) and setRegistered(false). Broadcasts
 * go out through the application context, and the main looper is drained after each one so that
 * delivery has run before the next step. The listener counts its calls in a field the test asserts
 * on.
 */
package media.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioBecomingNoisyManagerTest {
    private int noisyCalls;

    private void broadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
        // Delivery is posted to the main looper, so it runs only when the looper is idled here;
        // without this the count would still read 0 at the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenerHearsNoisyAudioOnlyWhileRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        AudioBecomingNoisyManager manager = new AudioBecomingNoisyManager(context,
                new Handler(Looper.getMainLooper()), () -> noisyCalls++);

        // This one is sent before any registration, so it must not count.
        broadcast(context, AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        manager.setRegistered(true);
        // A second setRegistered(true) must not add another receiver, or the next broadcast would
        // bring the count to 2.
        manager.setRegistered(true);
        broadcast(context, AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertEquals(1, noisyCalls);

        manager.setRegistered(false);
        broadcast(context, AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertEquals(1, noisyCalls);
    }
}
