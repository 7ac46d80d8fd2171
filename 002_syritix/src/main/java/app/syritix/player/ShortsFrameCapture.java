/*
 * Keeps Shorts frame snapshots off a view that has moved on. Each owner carries a generation
 * counter that rises when its video changes or a new capture is reserved, and each capture source
 * remembers the generation it was reserved at. apply compares the two under the class lock and
 * sets the bitmap only while they still match. Both maps hold their keys weakly, so owners and
 * sources that are collected drop out.
 */
package app.syritix.player;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks capture generations for Shorts frame snapshots so that a snapshot is
 * applied only while its owner still shows the same item.
 */
public final class ShortsFrameCapture {
    /**
     * Ticket keeps its owner in a WeakReference; a strong reference in a value would keep the
     * matching key of bindings alive.
     */
    private static final Map<Object, Binding> bindings = new WeakHashMap<>();
    private static final Map<Object, Ticket> tickets = new WeakHashMap<>();

    private ShortsFrameCapture() {}

    /** Record which video an owner currently shows; a change starts a new generation. */
    public static synchronized void bind(Object owner, String video) {
        // The first bind starts at generation 0, and rebinding the same video leaves it alone. A
        // binding created by capture has an empty video, so the first real bind after it also
        // counts as a change.
        if (owner == null || video == null || video.isEmpty()) return;
        Binding binding = bindings.get(owner);
        if (binding == null) {
            bindings.put(owner, new Binding(video));
        } else if (!video.equals(binding.video)) {
            binding.video = video;
            binding.generation++;
        }
    }

    /**
     * Reserve one capture: advances the owner's generation and records it for
     * the given source.
     */
    public static synchronized void capture(Object source, Object owner) {
        if (source == null || owner == null) return;
        Binding binding = bindings.get(owner);
        if (binding == null) {
            binding = new Binding("");
            bindings.put(owner, binding);
        }
        // Each reservation invalidates older ones for the same owner: after bind at 0, capture(s1)
        // records 1 and capture(s2) records 2, so s1 is no longer current.
        long generation = ++binding.generation;
        tickets.put(source, new Ticket(owner, generation));
    }

    static synchronized boolean current(Object source) {
        Ticket ticket = tickets.get(source);
        // A source never reserved through capture is always allowed; a collected owner or a
        // changed generation makes it stale.
        if (ticket == null) return true;
        Object owner = ticket.owner.get();
        Binding binding = owner == null ? null : bindings.get(owner);
        return binding != null && binding.generation == ticket.generation;
    }

    /** Apply a snapshot only when the capture and consumer still match. */
    public static void apply(ImageView imageView, Bitmap frame, Object source) {
        // The check and setImageBitmap share the lock, so bind or capture cannot advance the
        // generation between them.
        synchronized (ShortsFrameCapture.class) {
            if (!current(source)) {
                Log.i("MIVOShortsFrame", "Discarded obsolete native snapshot");
                return;
            }
            imageView.setImageBitmap(frame);
        }
    }

    private static final class Binding {
        String video;
        long generation;
        Binding(String video) { this.video = video; }
    }

    private static final class Ticket {
        final WeakReference<Object> owner;
        final long generation;
        Ticket(Object owner, long generation) {
            this.owner = new WeakReference<>(owner);
            this.generation = generation;
        }
    }
}
