/*
 * Listens for the system's audio-becoming-noisy broadcast and calls a listener on the thread of a
 * supplied Handler. setRegistered registers or unregisters the receiver, and repeating the current
 * state does nothing. When the posted callback runs it checks isRegistered again, so a broadcast
 * that arrived just before unregistering never reaches the listener.
 */
package media.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import util.ContextUtil;

final class AudioBecomingNoisyManager {

    private final Context context;
    private final NoisyReceiver receiver;
    private boolean isRegistered;

    public AudioBecomingNoisyManager(Context context, Handler eventHandler,
                                     AudioBecomingNoisyListener listener) {
        // Registration and unregistration both go through this same application context, whatever
        // context the caller passed.
        this.context = context.getApplicationContext();
        this.receiver = new NoisyReceiver(eventHandler, listener);
    }

    public void setRegistered(boolean register) {
        // Changes only on a real state change, so unregisterReceiver is never called for a
        // receiver that is not registered.
        if (register && !isRegistered) {
            ContextUtil.registerReceiver(context, receiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            isRegistered = true;
        } else if (!register && isRegistered) {
            context.unregisterReceiver(receiver);
            isRegistered = false;
        }
    }

    public interface AudioBecomingNoisyListener {
        void onAudioBecomingNoisy();
    }

    private final class NoisyReceiver extends BroadcastReceiver implements Runnable {

        private final Handler eventHandler;
        private final AudioBecomingNoisyListener listener;

        public NoisyReceiver(Handler eventHandler, AudioBecomingNoisyListener listener) {
            this.eventHandler = eventHandler;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-checks the action and then moves the work onto the event handler's thread.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                eventHandler.post(this);
            }
        }

        @Override
        public void run() {
            // Reads the outer flag when the post runs, which drops a broadcast that was queued
            // before setRegistered(false).
            if (isRegistered) {
                listener.onAudioBecomingNoisy();
            }
        }
    }

}
