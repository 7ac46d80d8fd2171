/*
 * Shows the sleep timer as a web dialog. The dialog gets a JSON state holding the remaining
 * milliseconds. It handles timer.start and timer.stop messages through Actions and pushes
 * refreshed state every second while showing. The one-argument show wires Actions to SleepTimer;
 * the other accepts any implementation.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

final class SleepTimerDialog {
    interface Actions {
        long remaining();
        void start(int minutes);
        void stop();
    }

    static Dialog show(Activity activity) {
        return show(activity, new Actions() {
            @Override public long remaining() { return SleepTimer.remaining(); }
            @Override public void start(int minutes) {
                // Minutes become milliseconds, so 30 becomes 1,800,000; the access check in
                // SleepTimer.start still applies.
                SleepTimer.start(activity, minutes * 60_000L);
            }
            @Override public void stop() { SleepTimer.cancel(); }
        });
    }

    static Dialog show(Activity activity, Actions actions) {
        JSONObject state = new JSONObject();
        try { state.put("timerRemaining", actions.remaining()); } catch (Exception ignored) {}
        Dialog dialog = PlayerWebDialog.show(activity, "timer", state, (target, type, payload) -> {
            if (type.equals("timer.start")) {
                int minutes = payload.getInt("minutes");
                // 1 to 720 minutes matches SleepTimer's 1 s to 12 h range; unknown message types
                // also throw.
                if (minutes < 1 || minutes > 720) throw new IllegalArgumentException();
                actions.start(minutes);
                target.dismiss();
            } else if (type.equals("timer.stop")) {
                actions.stop();
                target.dismiss();
            } else throw new IllegalArgumentException();
        });
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable refresh = new Runnable() {
            @Override public void run() {
                // Stops rescheduling once the dialog is no longer showing.
                if (!dialog.isShowing()) return;
                try { state.put("timerRemaining", actions.remaining()); } catch (Exception ignored) {}
                PlayerWebDialog.find(dialog).update(state);
                handler.postDelayed(this, 1_000);
            }
        };
        handler.postDelayed(refresh, 1_000);
        // Dismissal removes the pending refresh and closes the web dialog.
        dialog.setOnDismissListener(ignored -> {
            handler.removeCallbacks(refresh);
            PlayerWebDialog.find(dialog).close();
        });
        return dialog;
    }

    private SleepTimerDialog() {}
}
