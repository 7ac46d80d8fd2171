/*
 * Asks a separate manager package, through a content provider call, whether playback and account
 * features are allowed, after checking that the package's single signing certificate has the
 * expected SHA-256 digest. Non-blocking checks (allowed, headerState, proRemaining) answer at once
 * from cached deadlines and queue a refresh on one background thread, at most once per feature
 * every five seconds. require runs a fresh check and posts the allowed or denied callback to the
 * main thread. call is the only place that writes the shared volatile cache: header snapshot,
 * language, PRO end time and per-feature deadlines. Screens the provider returns as PendingIntents
 * go through sendActivity.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import app.syritix.web.DownloadAvailabilityPolicy;
import app.syritix.web.DownloadUnavailableDialog;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class MivoAccess {
    private static final String CERT = "d3564d8fe81ca0418725aaafa9e8ef027d23730a94c6d80eac7008c1b659f782";
    /**
     * A single thread, so provider calls run one at a time and the cache writes in call never
     * interleave.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Set by attach or require. request does nothing until it is non-null.
     */
    private static volatile Context context;
    private static volatile Bundle header = Bundle.EMPTY;
    private static volatile String headerLanguage = Locale.getDefault().getLanguage();
    /**
     * Both values are on the elapsedRealtime clock. proVerifiedUntil limits how long proEnd and
     * header may be reported.
     */
    private static volatile long proEnd;
    private static volatile long proVerifiedUntil;
    /**
     * Maps a feature to its elapsedRealtime deadline. The entry exists only while the provider's
     * last status reply said allowed.
     */
    private static final ConcurrentHashMap<String, Long> deadlines = new ConcurrentHashMap<>();
    /**
     * Maps a feature to the time of its last queued refresh, for throttling.
     */
    private static final ConcurrentHashMap<String, Long> requested = new ConcurrentHashMap<>();

    /**
     * Queues a refresh, then hides the snapshot once the verification window has passed.
     */
    static Bundle headerState() { request("playback.background"); return SystemClock.elapsedRealtime() < proVerifiedUntil ? header : Bundle.EMPTY; }
    static String headerLanguage() { return headerLanguage; }
    // Remaining PRO time, reported only while the last verification is still fresh.
    static long proRemaining() {
        request("playback.background");
        long now = SystemClock.elapsedRealtime();
        // Example: anchor 1000 and headerRemaining 60000 give proEnd 61000. At now 5000 this
        // returns 56000, but once now reaches proVerifiedUntil (at most 16000) it returns 0.
        return now < proVerifiedUntil ? Math.max(0, proEnd - now) : 0;
    }
    /**
     * Must run before the non-blocking checks can refresh anything. It also warms the cache for
     * the three playback features.
     */
    public static void attach(Context value) {
        context = value.getApplicationContext();
        PaidPlaybackGate.attach(value);
        request("playback.background");
        request("playback.sponsor_skip");
        request("playback.autoplay");
    }

    /**
     * Throws unless the package has exactly one signer whose certificate digest, as lowercase hex,
     * equals CERT. A missing package makes getPackageInfo throw.
     */
    static void verifyManager(Context context) throws Exception {
        PackageInfo value = context.getPackageManager().getPackageInfo("app.syritix.tube", PackageManager.GET_SIGNING_CERTIFICATES);
        Signature[] signers = value.signingInfo.getApkContentsSigners();
        if (signers.length != 1) throw new SecurityException("MIVO manager signature mismatch");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        if (!CERT.equals(hex.toString())) throw new SecurityException("MIVO manager signature mismatch");
    }

    /**
     * The signature check runs before every provider call, so a differently signed package is
     * never queried. A null reply becomes an exception, so callers only ever receive a Bundle.
     */
    private static Bundle endpoint(Context context, String method, String argument) throws Exception {
        verifyManager(context);
        Bundle value = context.getContentResolver().call(Uri.parse("content://app.syritix.tube.inline"), method, argument, null);
        if (value == null) throw new IllegalStateException("MIVO access unavailable");
        return value;
    }

    private static Bundle call(Context context, String feature) throws Exception {
        Bundle value = endpoint(context, "access", feature);
        // A reply without status is returned unchanged and skips every cache write below,
        // including the deadlines update.
        if (!value.containsKey("status")) return value;
        // anchor turns the relative headerRemaining into an absolute time on this process's clock.
        long anchor = SystemClock.elapsedRealtime();
        Bundle snapshot = new Bundle();
        snapshot.putString("status", value.getString("status", ""));
        snapshot.putLong("remaining", value.getLong("headerRemaining", 0));
        snapshot.putLong("paidUntil", value.getLong("paidUntil", 0));
        snapshot.putLong("futureStart", value.getLong("futureStart", 0));
        snapshot.putLong("serverNow", value.getLong("serverNow", 0));
        snapshot.putLong("anchor", anchor);
        header = snapshot;
        headerLanguage = value.getString("lang", headerLanguage);
        if (value.getLong("headerRemaining", 0) > 0) {
            proEnd = "PRO".equals(value.getString("status")) ? anchor + value.getLong("headerRemaining") : 0;
            // Verification is trusted for at most 15 seconds, or less if the reply's deadline is
            // sooner. With anchor 1000, a deadline of 9000 gives 9000 and a deadline of 50000
            // gives 16000.
            proVerifiedUntil = Math.min(value.getLong("deadline", 0), anchor + 15000);
        } else { proEnd = 0; proVerifiedUntil = 0; }
        // A denied reply removes the entry, so allowed turns false at once instead of at the old
        // deadline.
        if (value.getBoolean("allowed")) deadlines.put(feature, value.getLong("deadline", 0));
        else deadlines.remove(feature);
        return value;
    }

    private static void request(String feature) {
        Context current = context;
        if (current == null) return;
        long now = SystemClock.elapsedRealtime();
        // put records now first. If the previous request was under 5000 ms ago, the old time is
        // put back, so the window runs from the last request actually queued, not from the last
        // attempt.
        Long last = requested.put(feature, now);
        if (last != null && now - last < 5000) { requested.put(feature, last); return; }
        // Any failure, including a signature mismatch, drops the feature's deadline so it reads as
        // not allowed.
        IO.execute(() -> { try { call(current, feature); } catch (Exception ignored) { deadlines.remove(feature); } });
    }

    /**
     * Answers from the cache without waiting, so a call made before any refresh has finished
     * returns false.
     */
    public static boolean allowed(String feature) {
        request(feature);
        Long deadline = deadlines.get(feature);
        return deadline != null && SystemClock.elapsedRealtime() < deadline;
    }
    public static boolean backgroundAllowed() { return allowed("playback.background"); }
    /**
     * Returns original whenever background playback is not allowed or the setting cannot be read
     * by reflection. Otherwise it returns the inverse of that setting's current get() result.
     */
    public static boolean backgroundShortsAllowed(boolean original) {
        if (!backgroundAllowed()) return original;
        try {
            java.lang.reflect.Field field = Class.forName("app.pelbetix.extension.youtube.settings.Settings")
                    .getField("DISABLE_SHORTS_BACKGROUND_PLAYBACK");
            Object value = field.get(null);
            return !(Boolean) value.getClass().getMethod("get").invoke(value);
        } catch (Exception ignored) { return original; }
    }
    public static boolean sponsorAllowed() { return allowed("playback.sponsor_skip"); }

    static void sendActivity(Context origin, PendingIntent target) throws PendingIntent.CanceledException {
        Context base = origin;
        // Unwraps at most 12 ContextWrapper layers looking for an Activity, and stops early if a
        // wrapper returns itself as its base.
        for (int depth = 0; depth < 12 && base instanceof ContextWrapper && !(base instanceof Activity); depth++) {
            Context next = ((ContextWrapper) base).getBaseContext();
            if (next == base) break;
            base = next;
        }
        // Quietly does nothing when no live Activity is found, before any check on the
        // PendingIntent.
        if (!(base instanceof Activity activity) || activity.isFinishing() || activity.isDestroyed()) return;
        // Only intents created by the manager package are sent. On API 31 and up they must also be
        // immutable activity intents.
        if (target == null || !"app.syritix.tube".equals(target.getCreatorPackage())) throw new SecurityException("Untrusted MIVO screen");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (!target.isActivity() || !target.isImmutable())) throw new SecurityException("Unsafe MIVO screen");
        ActivityOptions options = ActivityOptions.makeBasic();
        // From API 34 the options set a background activity start mode for the PendingIntent.
        // Older releases send with basic options.
        if (Build.VERSION.SDK_INT >= 36) options.setPendingIntentBackgroundActivityStartMode(4);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        target.send(origin, 0, null, null, null, null, options.toBundle());
    }

    /**
     * The shorter overloads default to no denied action and an always-true active check.
     */
    static void require(Context context, String feature, Runnable allowed) {
        require(context, feature, allowed, () -> {});
    }
    static void require(Context context, String feature, Runnable allowed, Runnable denied) {
        require(context, feature, allowed, denied, () -> true);
    }
    static void require(Context context, String feature, Runnable allowed, Runnable denied, BooleanSupplier active) {
        // Also replaces the shared context, so later non-blocking requests use it.
        MivoAccess.context = context.getApplicationContext();
        IO.execute(() -> {
            try {
                Bundle value = call(MivoAccess.context, feature);
                UI.post(() -> {
                    // active is checked again on the main thread, so a caller can cancel delivery
                    // after the reply arrives.
                    if (!active.getAsBoolean()) return;
                    // The download-unavailable case is checked first, so it takes priority over
                    // the allowed flag.
                    if (DownloadAvailabilityPolicy.unavailable(feature, value)) {
                        denied.run();
                        DownloadUnavailableDialog.show(context,
                                value.getString("lang", headerLanguage));
                    }
                    else if (value.getBoolean("allowed")) allowed.run();
                    else {
                        denied.run();
                        String status = value.getString("status", "FREE");
                        // For these statuses the provider's offer screen is shown. If it cannot be
                        // shown, the failure is only logged, and ProDialog is not used as a
                        // fallback.
                        if (status.equals("TRIAL") || status.equals("PRO") || status.equals("VERIFY")) {
                            try { sendActivity(context, value.getParcelable("offer")); }
                            catch (Exception exception) { Log.w("MIVOAccess", "Access confirmation screen unavailable", exception); }
                            return;
                        }
                        // Any other status, treated as FREE when absent, shows ProDialog only when
                        // context is an Activity.
                        if (context instanceof Activity) ProDialog.show((Activity) context);
                    }
                });
            } catch (Exception ignored) {
                // Provider or signature failures still run denied, then show a long toast.
                UI.post(() -> {
                    if (!active.getAsBoolean()) return;
                    denied.run();
                    Toast.makeText(
                            context,
                            "MIVO TUBE PRO: сервис временно недоступен. Просмотр остаётся бесплатным.",
                            Toast.LENGTH_LONG)
                            .show();
                });
            }
        });
    }

    /**
     * Goes through call, so the reply also refreshes the shared cache. Nothing is shown when the
     * reply has no offer.
     */
    static void openPro(Context context) {
        IO.execute(() -> {
            try {
                Bundle value = call(context, "core.mivo_signin");
                PendingIntent offer = value.getParcelable("offer");
                if (offer != null) UI.post(() -> {
                    try { sendActivity(context, offer); }
                    catch (Exception exception) { Log.w("MIVOAccess", "Sign-in screen unavailable", exception); }
                });
            } catch (Exception exception) { Log.w("MIVOAccess", "Sign-in unavailable", exception); }
        });
    }

    static Intent inviteChooser(String link) {
        // Accepts only the fixed invitation format: an i or r path segment, then a 3 to 80
        // character token of letters, digits, underscore or hyphen. Anything else, including null,
        // throws.
        if (link == null || !link.matches("https://invite\\.example/(?:i|r)/[A-Za-z0-9_-]{3,80}")) {
            throw new IllegalArgumentException("Invalid invitation");
        }
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link);
        String title = WatchActions.text(
                "Пригласить друга",
                "Dostunu dəvət et",
                "Invite a friend");
        // FLAG_ACTIVITY_NO_USER_ACTION keeps the launch from counting as the user leaving the
        // current activity.
        return Intent.createChooser(share, title).addFlags(
                Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    static void openInvite(Context context) {
        IO.execute(() -> {
            try {
                // Goes through endpoint, so the access cache is untouched. A provider offer screen
                // takes priority; only without one is url checked and shared through the chooser.
                // An invalid url throws into the outer catch, which shows the failure toast.
                Bundle value = endpoint(context, "invite.link", null);
                PendingIntent offer = value.getParcelable("offer");
                if (offer != null) {
                    UI.post(() -> {
                        try {
                            sendActivity(context, offer);
                        } catch (Exception exception) {
                            inviteFailure(context);
                        }
                    });
                    return;
                }
                Intent chooser = inviteChooser(value.getString("url"));
                UI.post(() -> {
                    try {
                        context.startActivity(chooser);
                    } catch (Exception exception) {
                        inviteFailure(context);
                    }
                });
            } catch (Exception exception) {
                UI.post(() -> inviteFailure(context));
            }
        });
    }

    /**
     * Every caller posts this to the main thread, where the Toast is shown.
     */
    static void inviteFailure(Context context) {
        Toast.makeText(context, WatchActions.text(
                "Не удалось открыть приглашение",
                "Dəvət açıla bilmədi",
                "Could not open invitation"), Toast.LENGTH_SHORT).show();
    }

    static void openOffline(Context context) {
        IO.execute(() -> {
            try {
                // Goes through endpoint, so the cache is not touched. A reply without an open
                // intent does nothing.
                Bundle value = endpoint(context, "offline", null);
                PendingIntent target = value.getParcelable("open");
                if (target != null) UI.post(() -> {
                    try { sendActivity(context, target); }
                    catch (Exception exception) { Log.w("MIVOOffline", "Library screen unavailable", exception); }
                });
            } catch (Exception exception) { Log.w("MIVOOffline", "Library unavailable", exception); }
        });
    }

    private MivoAccess() {}
}
