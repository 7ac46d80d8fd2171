/*
 * Gates player activities on an allowance that comes from a content provider and from
 * PaidPlaybackGate. Whenever the answer is no, or the call fails, it closes the activity and opens
 * the manager screen. enter runs once as an activity starts; on success it marks the activity and,
 * once per process, registers lifecycle callbacks that call resume on every later resume. resume
 * shows a blocking dialog, verifies on the single IO thread and posts the outcome back to the main
 * thread, while checkKnown runs a throttled background check. Per-activity state lives in weak
 * synchronized maps, so destroyed activities drop out on their own.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PlayerUpdateGuard {
	/**
	 * TRUE once enter succeeded and FALSE after any denial; resume and checkKnown act only on
	 * TRUE.
	 */
	private static final Map<Activity, Boolean> entered = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Set by a successful enter and consumed by the first resume, so that resume shows no dialog
	 * right after the entry check.
	 */
	private static final Map<Activity, Boolean> firstResume = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Maps an activity to its open verification dialog; while an entry exists, resume returns
	 * early instead of stacking a second check.
	 */
	private static final Map<Activity, Dialog> verifying = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * elapsedRealtime of the last full verify made by checkKnown, used for its one-minute limit.
	 */
	private static final Map<Activity, Long> networkChecked = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * elapsedRealtime of the last checkKnown run, used for its three-second limit.
	 */
	private static final Map<Activity, Long> checked = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * One thread, so provider calls run one at a time and in the order they were submitted.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor();
	private static final Handler UI = new Handler(Looper.getMainLooper());
	private static final Manager NATIVE = new Manager() {
		// Every provider call first goes through MivoAccess.verifyManager, and a null bundle
		// becomes an exception, which every caller treats as a denial.
		private Bundle call(Activity activity, String method) throws Exception {
			MivoAccess.verifyManager(activity);
			var bundle = activity.getContentResolver().call(Uri.parse("content://app.syritix.tube.inline"), method, null, null);
			if (bundle == null) throw new IllegalStateException();
			return bundle;
		}
		// Allowed only when the provider's allowed flag is true and PaidPlaybackGate.enter also
		// agrees; the && skips the gate when the provider already refuses.
		public boolean enter(Activity activity) throws Exception {
			return call(activity, "update.enter").getBoolean("allowed")
				&& PaidPlaybackGate.enter(activity);
		}
		public boolean current(Activity activity) throws Exception {
			return call(activity, "update.state").getBoolean("allowed")
				&& PaidPlaybackGate.current(activity);
		}
		public boolean verify(Activity activity) throws Exception {
			return call(activity, "update.verify").getBoolean("allowed")
				&& PaidPlaybackGate.current(activity);
		}
		// If PaidPlaybackGate.openOffer handles the request, nothing else starts. Otherwise the
		// manager activity is launched and carries the current video link only when safeVideoUrl
		// accepts it.
		public void open(Activity activity) throws Exception {
			if (PaidPlaybackGate.openOffer(activity)) return;
			MivoAccess.verifyManager(activity);
			var intent = new Intent().setClassName("app.syritix.tube", "app.pelbetix.manager.mivo.MivoActivity");
			var video = activity.getIntent().getDataString();
			if (safeVideoUrl(video)) intent.putExtra("mivo_return_video", video);
			activity.startActivity(intent);
		}
	};

	/**
	 * Accepts only https links of at most 500 characters to the three listed hosts, with no user
	 * info and no explicit port. For example, an https link to youtu.be with :443 is rejected,
	 * because getPort returns 443 rather than -1.
	 */
	static boolean safeVideoUrl(String value) {
		if (value == null || value.length() > 500) return false;
		var uri = Uri.parse(value);
		var host = uri.getHost();
		return "https".equals(uri.getScheme())
			&& ("www.youtube.com".equals(host) || "youtube.com".equals(host) || "youtu.be".equals(host))
			&& uri.getUserInfo() == null && uri.getPort() == -1;
	}

	/**
	 * Read and written only inside the synchronized register, so the callbacks are added once per
	 * process.
	 */
	private static boolean registered;

	public static boolean enter(Activity activity) {
		return enter(activity, NATIVE);
	}
	/**
	 * Any exception from the manager counts as a denial. On success both marks are set before
	 * register, so the first resume already sees them. On denial the manager screen is opened and
	 * the activity finished; failures of open are ignored, so finish always runs.
	 */
	static boolean enter(Activity activity, Manager manager) {
		boolean allowed;
		try {
			allowed = manager.enter(activity);
		} catch (Exception e) {
			allowed = false;
		}
		if (allowed) {
			entered.put(activity, true);
			firstResume.put(activity, true);
			register(activity);
			return true;
		}
		entered.put(activity, false);
		try {
			manager.open(activity);
		} catch (Exception ignored) {}
		activity.finish();
		return false;
	}

	/**
	 * Callbacks go on the Application of the first admitted activity and from then on see every
	 * activity of the process.
	 */
	private static synchronized void register(Activity binding) {
		if (registered) return;
		registered = true;
		binding.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			// From API 29 the check starts in pre-resume, before the activity is shown. Earlier
			// versions never call onActivityPreResumed, so onActivityResumed handles them.
			public void onActivityPreResumed(Activity activity) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resume(activity, NATIVE);
			}
			public void onActivityResumed(Activity activity) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) resume(activity, NATIVE);
			}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			// Drops this activity's marks and timestamps.
			public void onActivityDestroyed(Activity activity) {
				entered.remove(activity);
				firstResume.remove(activity);
				checked.remove(activity);
				networkChecked.remove(activity);
			}
		});
	}

	static void resume(Activity activity, Manager manager) {
		// Skips activities that were never admitted, were denied later, or are closing.
		if (!Boolean.TRUE.equals(entered.get(activity)) || activity.isFinishing() || activity.isDestroyed()) return;
		// The first resume directly follows the enter check and needs no second one.
		if (Boolean.TRUE.equals(firstResume.remove(activity)) || verifying.containsKey(activity)) return;
		Dialog dialog;
		try {
			// The page opens in its checking, busy state. Its command handler throws, so every
			// command that PlayerWebDialog does not handle itself is rejected.
			var data = new JSONObject().put("checking", true).put("busy", true);
			dialog = PlayerWebDialog.show(activity, "appupdate", data, (d, command, value) -> {
				throw new IllegalArgumentException();
			});
			// The dialog cannot be cancelled, and Back moves the task to the background on key up
			// instead of dismissing it. A dim amount of 1 fully hides the player until the result
			// arrives.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener((d, key, event) -> {
				if (key != KeyEvent.KEYCODE_BACK) return false;
				if (event.getAction() == KeyEvent.ACTION_UP) activity.moveTaskToBack(true);
				return true;
			});
			if (dialog.getWindow() != null) dialog.getWindow().setDimAmount(1);
		} catch (Exception e) {
			// A dialog that cannot be shown is handled as a denial.
			entered.put(activity, false);
			try {
				manager.open(activity);
			} catch (Exception ignored) {}
			activity.finish();
			return;
		}
		// Recorded before the background job starts, so any resume in the meantime returns early.
		verifying.put(activity, dialog);
		IO.execute(() -> {
			boolean allowed = false;
			try {
				allowed = manager.verify(activity);
			} catch (Exception ignored) {}
			boolean ok = allowed;
			// Runs on the main thread. The dialog is dismissed even if the activity is gone, and a
			// denial pauses playback before the manager opens and the activity finishes.
			UI.post(() -> {
				verifying.remove(activity);
				if (dialog.isShowing()) dialog.dismiss();
				if (activity.isFinishing() || activity.isDestroyed() || ok) return;
				SleepTimer.pauseOwnPlayback();
				entered.put(activity, false);
				try {
					manager.open(activity);
				} catch (Exception ignored) {}
				activity.finish();
			});
		});
	}

	/**
	 * A call within 3000 ms of the previous one for the same activity returns at once. For
	 * example, calls at 10000 and 12500 ms run only once, while a call at 13000 runs again.
	 */
	static void checkKnown(Activity activity) {
		if (!Boolean.TRUE.equals(entered.get(activity))) return;
		long now = SystemClock.elapsedRealtime();
		Long previous = checked.get(activity);
		if (previous != null && now - previous < 3_000) return;
		checked.put(activity, now);
		IO.execute(() -> {
			boolean allowed = false;
			try {
				// A full verification at most once a minute; the cached state otherwise.
				Long verified = networkChecked.get(activity);
				long t = SystemClock.elapsedRealtime();
				if (verified == null || t - verified >= 60_000) {
					networkChecked.put(activity, t);
					allowed = NATIVE.verify(activity);
				} else {
					allowed = NATIVE.current(activity);
				}
			} catch (Exception ignored) {}
			// Only a denial or a failure posts back to the main thread.
			if (allowed) return;
			UI.post(() -> {
				if (activity.isDestroyed() || activity.isFinishing()) return;
				SleepTimer.pauseOwnPlayback();
				entered.put(activity, false);
				try {
					NATIVE.open(activity);
				} catch (Exception ignored) {}
				activity.finish();
			});
		});
	}

	private PlayerUpdateGuard() {}
	interface Manager {
		boolean enter(Activity activity) throws Exception;
		boolean current(Activity activity) throws Exception;
		boolean verify(Activity activity) throws Exception;
		void open(Activity activity) throws Exception;
	}
}
