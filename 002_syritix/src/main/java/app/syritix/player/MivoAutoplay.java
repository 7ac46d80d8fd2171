/*
 * Keeps an autoplay toggle in step with a stored preference, a feature-access check and a captured
 * controller object. attach opens the preferences and starts a two-second refresh loop on the main
 * looper. wrapListener replaces a matching toggle's checked-change listener with a Binding, which
 * puts enabling behind Access and writes the choice through select. select, the refresh loop and
 * captureController push the effective value to the controller by reflection, skipping repeats,
 * and re-render every live Binding. draw paints the switch itself with an eased knob animation, so
 * the toggle's checked state always follows the preference rather than leading it.
 */
package app.syritix.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

public final class MivoAutoplay {
    static final String FEATURE = "playback.autoplay";
    static final String PREFERENCES = "mivo_playback";
    static final String SELECTED = "autoplay";

    /**
     * Main-looper handler that runs the refresh loop and the deferred controller synchronisation
     * posted by attach and captureController.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Both key and value are weak, so the map never keeps a button or a Binding alive; once a
     * Binding is collected, bindings() simply skips its entry.
     */
    private static final WeakHashMap<CompoundButton, WeakReference<Binding>> controls =
        new WeakHashMap<>();
    /**
     * Null until attach runs; until then enabled() reports false and select does nothing.
     */
    private static volatile SharedPreferences preferences;

    interface Access {
        boolean allowed(String feature);

        default void require(
            Context context,
            Runnable approved,
            Runnable denied,
            BooleanSupplier current
        ) {
            MivoAccess.require(context, FEATURE, approved, denied, current);
        }
    }

    private static Access access = MivoAccess::allowed;

    private static WeakReference<Object> nativeController = new WeakReference<>(null);
    /**
     * Last value successfully pushed to the controller; null means unknown, which forces the next
     * synchronizeNative to call through even if the value has not changed.
     */
    private static Boolean synchronizedValue;

    private MivoAutoplay() {
    }

    public static void attach(Context context) {
        preferences =
            context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        UI.post(
            () -> {
                synchronizeNative();
                // REFRESH reschedules itself, so removing any pending copy before posting keeps a
                // repeated attach from starting a second refresh chain.
                UI.removeCallbacks(REFRESH);
                UI.postDelayed(REFRESH, 2_000);
            }
        );
    }

    public static void captureController(Object controller) {
        UI.post(
            () -> {
                nativeController = new WeakReference<>(controller);
                // Clearing the cached value makes the new controller receive the current state
                // even when it equals what the previous controller was given.
                synchronizedValue = null;
                synchronizeNative();
            }
        );
    }

    /**
     * The effective state is the stored choice AND the current access check, so losing access
     * turns autoplay off without rewriting the stored flag.
     */
    public static boolean enabled() {
        SharedPreferences store = preferences;
        return store != null
            && store.getBoolean(SELECTED, false)
            && access.allowed(FEATURE);
    }

    /**
     * The requested argument does not affect the result; callers always get the effective
     * enabled() value.
     */
    public static boolean nativeState(boolean requested) {
        return enabled();
    }

    // Identifies the autoplay toggle by its resource entry name.
    static boolean isControl(CompoundButton button) {
        int identifier = button.getId();
        // Buttons without a usable id never match, and a failed resource-name lookup is treated as
        // no match.
        if (identifier == View.NO_ID || identifier == 0) {
            return false;
        }
        try {
            return "autonav_toggle_button".equals(
                button.getResources().getResourceEntryName(identifier)
            );
        } catch (Resources.NotFoundException ignored) {
            return false;
        }
    }

    public static CompoundButton.OnCheckedChangeListener wrapListener(
        CompoundButton button,
        CompoundButton.OnCheckedChangeListener original
    ) {
        if (!isControl(button)) {
            return original;
        }
        // Attaches lazily from the button's context if nothing has called attach yet, so enabled()
        // has a store to read.
        if (preferences == null) {
            attach(button.getContext());
        }
        WeakReference<Binding> existingReference = controls.get(button);
        Binding existing = existingReference == null ? null : existingReference.get();
        // Bumping the old Binding's serial invalidates any access request it still has pending,
        // because the approval callback only acts while serial equals its attempt number.
        if (existing != null) {
            existing.serial++;
        }
        Binding binding = new Binding(button, original);
        controls.put(button, new WeakReference<>(binding));
        // Clearing the listener keeps render's setChecked below from firing whichever listener was
        // installed before.
        button.setOnCheckedChangeListener(null);
        // draw sizes the track as min(48dp, width - 4dp), so 52dp of width is enough for the full
        // 48dp track plus its 2dp margin on each side.
        button.setMinimumWidth(dp(button.getContext(), 52));
        binding.render(enabled());
        return binding;
    }

    private static void synchronizeNative() {
        Object controller = nativeController.get();
        if (controller == null || preferences == null) {
            return;
        }
        boolean value = enabled();
        // Unboxed comparison: an unchanged value is not pushed again, so the two-second refresh
        // calls the controller only when the effective state changes.
        if (synchronizedValue != null && synchronizedValue == value) {
            return;
        }
        try {
            // Resolved on every push; only a public method n(boolean) on the controller's class or
            // its supertypes is found. Any failure clears the cached value so the next refresh
            // retries.
            Method method = controller.getClass().getMethod("n", boolean.class);
            method.invoke(controller, value);
            synchronizedValue = value;
            Log.i("MIVOAutoplay", "Native foreground/background autonav synchronized: " + value);
        } catch (ReflectiveOperationException | RuntimeException error) {
            synchronizedValue = null;
            Log.e("MIVOAutoplay", "Native autoplay store unavailable", error);
        }
    }

    static void select(boolean requested) {
        SharedPreferences store = preferences;
        if (store == null) {
            return;
        }
        // The stored flag is forced to false when access is not allowed, so select(true) without
        // access stores off, and the bindings then render that effective value.
        store.edit().putBoolean(SELECTED, requested && access.allowed(FEATURE)).apply();
        synchronizeNative();
        for (Binding binding : bindings()) {
            binding.render(enabled());
        }
    }

    /**
     * Every 2000 ms re-pushes the value and re-renders all toggles, so a later change in access
     * shows up without user input; it reschedules itself unconditionally.
     */
    private static final Runnable REFRESH =
        new Runnable() {
            @Override
            public void run() {
                synchronizeNative();
                for (Binding binding : bindings()) {
                    binding.render(enabled());
                }
                UI.postDelayed(this, 2_000);
            }
        };

    /**
     * Copies the live Bindings into a new list, so callers loop over a snapshot rather than over
     * the weak map.
     */
    private static ArrayList<Binding> bindings() {
        ArrayList<Binding> values = new ArrayList<>();
        for (WeakReference<Binding> reference : controls.values()) {
            Binding binding = reference.get();
            if (binding != null) {
                values.add(binding);
            }
        }
        return values;
    }

    /**
     * Unwraps at most 12 ContextWrapper layers looking for an Activity; it stops early if a
     * wrapper is its own base and otherwise returns the last context reached, which may not be an
     * Activity.
     */
    private static Context visibleContext(Context context) {
        Context current = context;
        for (int depth = 0; depth < 12 && current instanceof ContextWrapper;
            depth++) {
            if (current instanceof Activity) {
                return current;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                break;
            }
            current = base;
        }
        return current;
    }

    /**
     * Returns false for other buttons so the caller can draw them normally; true means the switch
     * is handled here, even when it is too small to paint.
     */
    public static boolean draw(CompoundButton button, Canvas canvas) {
        if (!isControl(button)) {
            return false;
        }
        WeakReference<Binding> existingReference = controls.get(button);
        Binding binding = existingReference == null ? null : existingReference.get();
        if (binding == null) {
            // draw can run before wrapListener; a Binding with no original listener still carries
            // the animation state for this button.
            binding = new Binding(button, null);
            controls.put(button, new WeakReference<>(binding));
        }
        long now = SystemClock.uptimeMillis();
        float desired = button.isChecked() ? 1f : 0f;
        // A new target restarts the animation from the current position, so reversing mid-slide
        // continues from where the knob is now.
        if (binding.target != desired) {
            binding.from = binding.position;
            binding.target = desired;
            binding.transition = now;
        }
        // 180 ms smoothstep, 3p² − 2p³. At 45 ms, p = 0.25 and eased = 0.0625 × 2.5 = 0.15625; at
        // 90 ms both are 0.5.
        float progress = Math.min(1f, (now - binding.transition) / 180f);
        float eased = progress * progress * (3f - 2f * progress);
        binding.position = binding.from + (binding.target - binding.from) * eased;
        if (progress < 1f) {
            // Requests further frames until progress reaches 1.
            button.postInvalidateOnAnimation();
        }

        float density = button.getResources().getDisplayMetrics().density;
        // Example at density 2 on a 100×60 px button: width min(96, 92) = 92, height min(52, 52) =
        // 52.
        float trackWidth = Math.min(48f * density, button.getWidth() - 4f * density);
        float trackHeight = Math.min(26f * density, button.getHeight() - 4f * density);
        if (trackWidth <= 0f || trackHeight <= 0f) {
            return true;
        }
        float left = (button.getWidth() - trackWidth) / 2f;
        float top = (button.getHeight() - trackHeight) / 2f;
        RectF track = new RectF(left, top, left + trackWidth, top + trackHeight);
        Paint paint = binding.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(Color.rgb(35, 30, 46));
        paint.setAlpha(button.isEnabled() ? 255 : 130);
        float radius = trackHeight / 2f;
        canvas.drawRoundRect(track, radius, radius, paint);
        // The gradient layer's alpha follows the knob position, so the colour fades in as the
        // switch slides on.
        if (binding.position > 0f) {
            paint.setShader(
                new LinearGradient(
                    left,
                    top,
                    left + trackWidth,
                    top + trackHeight,
                    new int[] {
                        0xff6e49bd,
                        0xffa565db,
                    },
                    null,
                    Shader.TileMode.CLAMP
                )
            );
            paint.setAlpha(Math.round(binding.position * 255f));
            canvas.drawRoundRect(track, radius, radius, paint);
        }
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(button.isChecked() ? 0xffc99aee : 0xff776788);
        canvas.drawRoundRect(track, radius, radius, paint);

        boolean rtl = button.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // In right-to-left layouts the checked knob sits at the left end.
        float effective = rtl ? 1f - binding.position : binding.position;
        // The knob is inset 3dp inside the track. Its centre moves from left + radius to left +
        // trackWidth − radius; for a 92×52 track at left 4 that is 30 to 70.
        float knob = radius - 3f * density;
        float centerX = left + radius + effective * (trackWidth - trackHeight);
        float centerY = top + radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, knob, paint);
        paint.setColor(0xff573382);
        // Checked draws a play triangle; unchecked draws two pause bars, each 1.8 bar wide and 5
        // bar tall.
        if (button.isChecked()) {
            Path arrow = new Path();
            arrow.moveTo(centerX - knob * 0.23f, centerY - knob * 0.46f);
            arrow.lineTo(centerX + knob * 0.5f, centerY);
            arrow.lineTo(centerX - knob * 0.23f, centerY + knob * 0.46f);
            arrow.close();
            canvas.drawPath(arrow, paint);
        } else {
            float bar = knob * 0.18f;
            canvas.drawRoundRect(
                centerX - bar * 2.3f,
                centerY - bar * 2.5f,
                centerX - bar * 0.5f,
                centerY + bar * 2.5f,
                bar / 2f,
                bar / 2f,
                paint
            );
            canvas.drawRoundRect(
                centerX + bar * 0.5f,
                centerY - bar * 2.5f,
                centerX + bar * 2.3f,
                centerY + bar * 2.5f,
                bar / 2f,
                bar / 2f,
                paint
            );
        }
        return true;
    }

    /**
     * Acts as the toggle's listener and as its per-button animation and paint state; it holds the
     * button weakly.
     */
    static final class Binding implements CompoundButton.OnCheckedChangeListener {
        final WeakReference<CompoundButton> button;
        final CompoundButton.OnCheckedChangeListener original;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set while render changes the checked state, so onCheckedChanged ignores the callback
         * that render itself causes.
         */
        boolean rendering;
        /**
         * Counts user attempts; a newer attempt, or a rebind in wrapListener, makes older pending
         * approvals stale.
         */
        int serial;
        float position;
        float from;
        float target;
        long transition;

        Binding(CompoundButton button, CompoundButton.OnCheckedChangeListener original) {
            this.button = new WeakReference<>(button);
            this.original = original;
            position = target = from = button.isChecked() ? 1f : 0f;
        }

        void render(boolean value) {
            CompoundButton button = this.button.get();
            if (button == null) {
                return;
            }
            // The finally block clears the flag even if setChecked or the description update
            // throws.
            rendering = true;
            try {
                button.setChecked(value);
                button.setContentDescription(description(value));
                button.invalidate();
            } finally {
                rendering = false;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (rendering) {
                return;
            }
            int attempt = ++serial;
            // Turning autoplay off never needs an access check.
            if (!checked) {
                select(false);
                if (original != null) {
                    original.onCheckedChanged(button, false);
                }
                return;
            }
            if (access.allowed(FEATURE)) {
                enable(button);
                return;
            }
            // Shows off while access is requested. Approval enables later only if no newer attempt
            // happened and the button is still alive and attached to a window; denial renders off
            // again; the supplier tells the request whether it is still current.
            render(false);
            access.require(
                visibleContext(button.getContext()),
                () -> {
                    CompoundButton current = this.button.get();
                    if (serial == attempt && current != null) {
                        if (!current.isAttachedToWindow()) {
                            return;
                        }
                        enable(current);
                    }
                },
                () -> render(false),
                () -> serial == attempt
            );
        }

        private void enable(CompoundButton button) {
            select(true);
            if (original != null) {
                // The original listener receives enabled() rather than true, so it sees the
                // effective state after select.
                original.onCheckedChanged(button, enabled());
            }
        }
    }

    static String description(boolean enabled) {
        // Chosen by the default locale's language code; anything other than az or ru gets English.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("az")) {
            return "Avtomatik oxutma: " + (enabled ? "aktiv" : "söndürülüb");
        }
        if (language.equals("ru")) {
            return "Автовоспроизведение: " + (enabled ? "включено" : "выключено");
        }
        return "Autoplay: " + (enabled ? "on" : "off");
    }

    private static int dp(Context context, float dp) {
        // Rounds to the nearest pixel: 52dp at density 2.625 is 136.5, which rounds to 137.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

}
