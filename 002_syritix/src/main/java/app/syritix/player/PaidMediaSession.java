/*
 * Installs a Guard around the app's callback instead of the callback itself. Each transport
 * request passes through permit(), which asks PaidPlaybackGate.canPlay() before forwarding the
 * request. A refused request is dropped without reaching the target, and
 * PaidPlaybackGate.onVideoChanged() is called, which posts a pause when playback is not allowed
 * and starts a background entitlement refresh. Keeping the Guard between session and callback
 * means every entry point shares one check.
 */
package app.syritix.player;

import android.content.Intent;
import android.media.Rating;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;

// Wraps a media session callback so play, seek and skip requests only reach it while
// PaidPlaybackGate allows playback; pause, stop and rating always pass through.
public final class PaidMediaSession {
    /**
     * A null callback stays null, so clearing the session's callback still works.
     */
    public static void setCallback(MediaSession session, MediaSession.Callback callback) {
        session.setCallback(callback == null ? null : new Guard(callback));
    }
    /**
     * Same wrapping; the handler only chooses the thread the session delivers callbacks on.
     */
    public static void setCallback(MediaSession session, MediaSession.Callback callback, Handler handler) {
        session.setCallback(callback == null ? null : new Guard(callback), handler);
    }
    private PaidMediaSession() { }
    private static final class Guard extends MediaSession.Callback {
        private final MediaSession.Callback target;
        Guard(MediaSession.Callback callback) { target = callback; }
        /**
         * Refusal both reports false and triggers the pause-and-refresh path, so a blocked request
         * also stops whatever is already playing.
         */
        private boolean permit() {
            boolean allowed = PaidPlaybackGate.canPlay();
            if (!allowed) PaidPlaybackGate.onVideoChanged();
            return allowed;
        }
        /**
         * Only keys that can start or change playback are checked; returning true reports the
         * event as handled so the target never receives it. Pause, stop and other keys go straight
         * to the target.
         */
        @Override public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                int key = event.getKeyCode();
                if ((key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_NEXT
                        || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) && !permit()) return true;
            }
            return target.onMediaButtonEvent(intent);
        }
        /**
         * Play, prepare, skip, seek, speed and custom-action requests all use the same check, so a
         * lapsed entitlement blocks each route to resuming or moving through media.
         */
        @Override public void onPlay() { if (permit()) target.onPlay(); }
        @Override public void onPlayFromMediaId(String id, Bundle extras) { if (permit()) target.onPlayFromMediaId(id, extras); }
        @Override public void onPlayFromSearch(String query, Bundle extras) { if (permit()) target.onPlayFromSearch(query, extras); }
        @Override public void onPlayFromUri(Uri uri, Bundle extras) { if (permit()) target.onPlayFromUri(uri, extras); }
        @Override public void onPrepare() { if (permit()) target.onPrepare(); }
        @Override public void onPrepareFromMediaId(String id, Bundle extras) { if (permit()) target.onPrepareFromMediaId(id, extras); }
        @Override public void onPrepareFromSearch(String query, Bundle extras) { if (permit()) target.onPrepareFromSearch(query, extras); }
        @Override public void onPrepareFromUri(Uri uri, Bundle extras) { if (permit()) target.onPrepareFromUri(uri, extras); }
        @Override public void onSkipToNext() { if (permit()) target.onSkipToNext(); }
        @Override public void onSkipToPrevious() { if (permit()) target.onSkipToPrevious(); }
        @Override public void onSkipToQueueItem(long id) { if (permit()) target.onSkipToQueueItem(id); }
        @Override public void onSeekTo(long position) { if (permit()) target.onSeekTo(position); }
        @Override public void onFastForward() { if (permit()) target.onFastForward(); }
        @Override public void onRewind() { if (permit()) target.onRewind(); }
        @Override public void onSetPlaybackSpeed(float speed) { if (permit()) target.onSetPlaybackSpeed(speed); }
        @Override public void onPause() { target.onPause(); }
        @Override public void onStop() { target.onStop(); }
        @Override public void onSetRating(Rating rating) { target.onSetRating(rating); }
        /**
         * Custom actions are gated whatever they do, since their meaning is not known here.
         */
        @Override public void onCustomAction(String action, Bundle extras) { if (permit()) target.onCustomAction(action, extras); }
        @Override public void onCommand(String command, Bundle args, ResultReceiver cb) {
            // The compat extra-binder handshake is always let through.
            if ("android.support.v4.media.session.command.GET_EXTRA_BINDER".equals(command) || permit()) target.onCommand(command, args, cb);
        }
    }
}
