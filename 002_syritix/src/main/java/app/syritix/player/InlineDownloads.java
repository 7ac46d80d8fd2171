/*
 * Adds download controls to a video player screen and tracks each download through a content
 * provider. A static map holds one Download record per video id and media kind. Start paths mark a
 * record STARTING, and a two-thread pool then calls the provider's create, status, cancel and
 * lookup methods. A per-record generation counter drops replies that belong to a superseded run.
 * attach must run first: it builds a Controller whose tick loop reposts itself on the main Handler
 * to place the watch-page row or the lite panel and refresh the buttons. Shorts use a separate
 * round button that captures its target at touch-down, and every view reads download fields under
 * that record's own lock.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.syritix.web.DownloadUnavailableDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Bridges the YouTube player Activity with download tasks run by the MIVO
 * content provider.
 */
public final class InlineDownloads {
	/**
	 * Every provider call in this class goes through call() against this authority.
	 */
	private static final Uri API = Uri.parse("content://app.syritix.tube.inline");
	/**
	 * The attach swap and every Controller tick run on this main-thread Handler, so all view
	 * changes happen on the UI thread.
	 */
	private static final Handler UI = new Handler(Looper.getMainLooper());
	/**
	 * Blocking provider calls run on these two worker threads, never on the UI thread; when more
	 * than two are queued, the rest wait.
	 */
	private static final ExecutorService IO = Executors.newFixedThreadPool(2);
	/**
	 * Concurrent because the UI thread runs computeIfAbsent while worker tasks hold the same
	 * records. No shown path removes an entry, so a record lives for the process and is reused by
	 * later runs with a higher generation.
	 */
	private static final Map<String, Download> downloads = new ConcurrentHashMap<>();
	/**
	 * Replaced by attach, which disposes the previous controller first.
	 */
	private static Controller controller;
	/**
	 * Weak so a finished Activity can be collected; attach compares against it to skip attaching
	 * the same host twice.
	 */
	private static WeakReference<Activity> activity = new WeakReference<>(null);
	/**
	 * Switches the Controller from the sticky button row to the lite panel and limits
	 * offlineProgress to offline saves. No shown code sets it back to false.
	 */
	private static boolean liteWatch;
	/**
	 * Last valid 11-character id reported for the visible player; empty until the first report,
	 * and read from several threads.
	 */
	private static volatile String videoId = "";
	/**
	 * Target of the Shorts button; set only while Shorts are open, and cleared when they close.
	 */
	private static volatile String shortsId = "";
	/**
	 * Last player-response id seen for a Short; onShortsStateChanged compares it with videoId and
	 * clears it when Shorts close.
	 */
	private static String shortsResponseId = "";
	/**
	 * Lock so that videoId, shortsId and shortsResponseId change together and shortsId is always
	 * derived from a consistent pair.
	 */
	private static final Object SHORTS_SELECTION = new Object();

	public static void enableLiteWatch() { liteWatch = true; }

	/**
	 * Ids that do not match the 11-character pattern are ignored. Audio starts directly, because
	 * start runs its own access check; video first passes the access check and then opens the
	 * video dialog.
	 */
	static void openWatchDownload(Activity host, String request, boolean music) {
		if (request == null || !request.matches("[A-Za-z0-9_-]{11}")) return;
		if (music) {
			start(host, request, true);
		} else {
			MivoAccess.require(host, "download.video",
					() -> VideoDownloadDialog.show(host, request));
		}
	}

	static void openLiteWatchDownload(Activity host, String request, boolean music) {
		// Also rejects a request once the user has left that watch page or entered Shorts.
		if (!isCurrentWatch(host, request)) return;
		Download state = downloads.get(key(request, music));
		if (state != null) {
			// Locked because worker threads write state while this thread reads it; an already
			// running download of this kind makes the tap a no-op.
			synchronized (state) {
				if (active(state.state)) return;
			}
		}
		MivoAccess.require(host, music ? "download.watch.audio" : "download.watch.video",
				() -> DownloadUnavailableDialog.confirm(host, MivoAccess.headerLanguage(),
						music, () -> {
					// Checked again because the user may navigate away while the dialog is open;
					// the start is flagged as a watch download.
					if (isCurrentWatch(host, request)) {
						startAuthorized(host, request, music, -1, -1, null, false, true);
					}
				}),
				() -> {},
				() -> {
					// Final callback reports whether the request still applies: false after
					// navigation or once a download of this kind is running, true when no record
					// exists yet.
					if (!isCurrentWatch(host, request)) return false;
					Download current = downloads.get(key(request, music));
					if (current == null) return true;
					synchronized (current) { return !active(current.state); }
				});
	}

	/**
	 * True only for a valid id that equals the visible video, on a live host, with a regular video
	 * open and Shorts closed.
	 */
	private static boolean isCurrentWatch(Activity host, String request) {
		return request != null && request.matches("[A-Za-z0-9_-]{11}") &&
				request.equals(videoId) && !host.isFinishing() && !host.isDestroyed() &&
				PersistentNavigation.isRegularVideoOpen() && !PersistentNavigation.isShortsOpen();
	}

	public static void attach(Activity host) {
		// Helper modules attach at once on the caller's thread; only the controller swap is posted
		// to the UI thread.
		MivoAccess.attach(host);
		OfflineNavigation.attach(host.getApplicationContext());
		MivoAutoplay.attach(host);
		PersistentNavigation.attach(host);
		UI.post(() -> {
			// Re-attaching the same Activity keeps its running controller; a new host disposes the
			// old one, removing its listener and views, before a fresh loop starts.
			if (activity.get() == host) return;
			if (controller != null) controller.dispose();
			activity = new WeakReference<>(host);
			controller = new Controller(host);
			Log.i("MIVOInline", "Player Activity attached");
			// First tick; each tick reposts itself, so this starts the loop that runs until
			// dispose.
			controller.tick();
		});
	}

	public static void setVideoId(String id) {
		// Invalid or null ids are dropped without changing any state.
		if (id != null && id.matches("[A-Za-z0-9_-]{11}")) {
			synchronized (SHORTS_SELECTION) {
				if (!videoId.equals(id))
					Log.i("MIVOInline", "Visible-player video ID: " + id);
				videoId = id;
				// While Shorts are open, the visible id also becomes the Shorts target.
				if (PersistentNavigation.isShortsOpen()) shortsId = id;
			}
		}
	}

	public static void setPlayerResponseVideoId(String id, boolean shorts) {
		// Only responses for Shorts matter here; anything else is ignored.
		if (!shorts || id == null || !id.matches("[A-Za-z0-9_-]{11}")) return;
		synchronized (SHORTS_SELECTION) {
			shortsResponseId = id;
			// Promotes the response id only when it matches the visible player, so a response for
			// a Short that is not on screen cannot become the target.
			if (PersistentNavigation.isShortsOpen() && id.equals(videoId)) shortsId = id;
		}
	}

	static void onShortsStateChanged(boolean active) {
		synchronized (SHORTS_SELECTION) {
			// On entry the visible id is kept only if a matching response has already arrived; on
			// exit both the target and the response id are cleared.
			shortsId = active && videoId.equals(shortsResponseId) ? videoId : "";
			if (!active) shortsResponseId = "";
		}
	}

	static String currentShortsId() {
		// Returns empty whenever Shorts are closed, so a stale id never drives the button outside
		// Shorts.
		return PersistentNavigation.isShortsOpen() ? shortsId : "";
	}

	/** Round download button for Shorts. */
	static final class ShortsButton extends View {
		/**
		 * Drawing state; onDraw reuses this paint and rect on every frame instead of allocating
		 * new ones.
		 */
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF ring = new RectF();
		final DownloadGlyph downloadGlyph = new DownloadGlyph();
		/**
		 * Id whose previous download was last looked up; a change triggers restore for the new id.
		 */
		String displayed = "";
		String caption = "";
		/**
		 * Derived in refresh from the task record and read by onDraw.
		 */
		boolean busy, complete;
		Download task;
		/**
		 * Value from 0 to 100 copied from the task; it is forced to 0 while an access check is
		 * pending, so the spinner shows.
		 */
		private float progress;
		/**
		 * The selection is taken at finger-down, so a tap acts on the Short that was on screen
		 * then, even if the feed scrolls before the click fires.
		 */
		private boolean touchSelectionCaptured;
		private ShortsTap pressedSelection;

		ShortsButton(Context context) {
			this(context, selection -> {
				// A selection captured while busy or pending cancels that record; otherwise it
				// starts a download for the captured id.
				if (selection.cancel) cancel(context, selection.task);
				else startShorts(context, selection.video);
			});
		}
		/** Runs the given action with the selection captured for each tap. */
		ShortsButton(Context context, Consumer<ShortsTap> action) {
			super(context);
			setTag("MIVO_SHORTS_DOWNLOAD");
			setClickable(true);
			setFocusable(true);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
			setOnClickListener(source -> {
				// Touch clicks use the selection from ACTION_DOWN; clicks without a touch, such as
				// keyboard or accessibility clicks, capture now. A null selection does nothing.
				ShortsTap selection = touchSelectionCaptured ? pressedSelection : capture();
				pressedSelection = null;
				touchSelectionCaptured = false;
				if (selection != null) {
					action.accept(selection);
					// Refreshed at once so the caption shows the pending check or the cancel
					// before the next tick.
					refresh();
					postInvalidateOnAnimation();
				}
			});
		}

		private ShortsTap capture() {
			String id = currentShortsId();
			if (id.isEmpty()) return null;
			// The record is created if absent, so the later start or cancel acts on this same
			// object.
			Download selected = downloads.computeIfAbsent(key(id, false), ignored -> new Download());
			synchronized (selected) {
				// cancel is true when an access check is pending or a download is active, which
				// makes a second tap cancel.
				return new ShortsTap(id, selected,
						selected.accessPending || active(selected.state));
			}
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				pressedSelection = capture();
				touchSelectionCaptured = true;
			}
			// A second pointer voids the gesture: the click then finds a captured null selection
			// and does nothing.
			if (event.getPointerCount() > 1) pressedSelection = null;
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				pressedSelection = null;
				touchSelectionCaptured = false;
			}
			boolean handled = super.onTouchEvent(event);
			// View posts its click during super.onTouchEvent, so this later post runs after it. It
			// clears the capture only if no click consumed it, as when the finger slid off the
			// button.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				ShortsTap expected = pressedSelection;
				post(() -> {
					if (pressedSelection == expected) {
						pressedSelection = null;
						touchSelectionCaptured = false;
					}
				});
			}
			return handled;
		}

		@Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
			super.onInitializeAccessibilityNodeInfo(info);
			// Reported as a Button so accessibility services announce it as one.
			info.setClassName(Button.class.getName());
		}

		/**
		 * On an id change, restore looks up any earlier download. An empty id disables and dims
		 * the button and resets its fields. Otherwise it polls (throttled) and derives busy,
		 * complete, progress and caption under the task lock. It updates the description and
		 * redraws only when something changed.
		 */
		void refresh() {
			String id = currentShortsId();
			if (!id.equals(displayed)) {
				displayed = id;
				if (!id.isEmpty()) restore(getContext(), id, false);
			}
			if (id.isEmpty()) {
				String emptyCaption = text("Скачать", "Yüklə", "Download");
				boolean changed = task != null || busy || complete || !caption.equals(emptyCaption);
				setEnabled(false);
				setAlpha(0.45f);
				task = null;
				busy = complete = false;
				progress = 0;
				caption = emptyCaption;
				if (changed) {
					setContentDescription(caption + " Shorts");
					invalidate();
				}
				return;
			}
			setAlpha(1f);
			setEnabled(true);
			task = downloads.computeIfAbsent(key(id, false), ignored -> new Download());
			Context application = getContext().getApplicationContext();
			poll(application, id, false, task);
			String previousCaption = caption;
			boolean previousBusy = busy, previousComplete = complete;
			float previousProgress = progress;
			synchronized (task) {
				busy = task.accessPending || active(task.state);
				complete = !busy && task.state.equals("SUCCEEDED");
				progress = task.accessPending ? 0 : task.progress;
				// Caption precedence: checking, then saved, then cancelling, then a percentage or
				// an indeterminate label. For example, RUNNING at 42.7 gives "42%", and RUNNING at
				// 0 gives the downloading text.
				caption = task.accessPending
						? text("Проверка…", "Yoxlanılır…", "Checking…")
						: complete ? text("Сохранено", "Saxlanıldı", "Saved") :
						busy ? task.state.equals("CANCELLING") ?
								text("Отмена…", "Ləğv…", "Cancelling…") :
								task.progress <= 0 ? text("Загрузка…", "Yüklənir…", "Downloading…") :
										(int) task.progress + "%" :
								text("Скачать", "Yüklə", "Download");
			}
			// Progress-only changes redraw without rewriting the content description.
			if (!previousCaption.equals(caption) || previousBusy != busy ||
					previousComplete != complete) {
				setContentDescription(caption + (busy ?
						". " + text("Отменить скачивание", "Yükləməni ləğv et",
								"Cancel download") : " Shorts"));
				invalidate();
			} else if (previousProgress != progress)
				invalidate();
		}

		/**
		 * Clamps to 0 to 100 and converts to degrees; NaN and infinity give 0. For example, 25
		 * gives 90 and 150 gives 360.
		 */
		static float progressSweep(float value) {
			return Float.isFinite(value) ?
					Math.max(0f, Math.min(100f, value)) * 3.6f : 0f;
		}

		/**
		 * When idle it draws the animated glyph, or a check mark once complete. When busy it draws
		 * a faint track ring, a progress arc or spinner, and a cross to signal cancel.
		 */
		@Override protected void onDraw(Canvas canvas){
			float density=getResources().getDisplayMetrics().density;
			float x=getWidth()/2f;
			boolean light=ChromePalette.light(this);
			int icon=DownloadGlyph.ink(light);
			if(!busy) {
				if(complete) {
					paint.setShader(null);
					paint.setColor(icon);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(density*1.8f);
					paint.setStrokeCap(Paint.Cap.ROUND);
					paint.setStrokeJoin(Paint.Join.ROUND);
					// The check mark is two round-capped strokes meeting 6 dp below center.
					canvas.drawLine(x-8*density,getHeight()/2f,x-2*density,
							getHeight()/2f+6*density,paint);
					canvas.drawLine(x-2*density,getHeight()/2f+6*density,x+9*density,
							getHeight()/2f-7*density,paint);
					paint.setStyle(Paint.Style.FILL);
				} else {
					// The clock value is passed so the glyph can animate between frames.
					downloadGlyph.draw(canvas,paint,x,getHeight()/2f,23*density,
							icon,SystemClock.elapsedRealtime());
				}
			}
			if(busy) {
				float y=getHeight()/2f,r=15*density;
				ring.set(x-r,y-r,x+r,y+r);
				paint.setShader(null);
				paint.setAlpha(255);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.5f*density);
				paint.setStrokeCap(Paint.Cap.ROUND);
				// Keeps the icon's RGB and replaces its alpha with 0x55 for the faint track.
				paint.setColor(icon & 0x00FFFFFF | 0x55000000);
				canvas.drawOval(ring,paint);
				float sweep=progressSweep(progress);
				paint.setColor(light?0xFF673AB0:0xFFBE91FF);
				if(sweep>0)
					canvas.drawArc(ring,-90,sweep,false,paint);
				else {
					// Indeterminate spinner with one turn per 1100 ms. At 550 ms, spin is 180, so
					// a 100-degree arc is drawn from 90 degrees.
					float spin=(SystemClock.elapsedRealtime()%1100L)*360f/1100f;
					canvas.drawArc(ring,spin-90f,100f,false,paint);
				}
				if(light) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xFF593983);
					canvas.drawCircle(x,y,8*density,paint);
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1.8f*density);
				paint.setColor(0xFFFFFFFF);
				canvas.drawLine(x-3.5f*density,y-3.5f*density,x+3.5f*density,y+3.5f*density,paint);
				canvas.drawLine(x-3.5f*density,y+3.5f*density,x+3.5f*density,y-3.5f*density,paint);
			}
			paint.setShader(null);
			paint.setAlpha(255);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFA78BDA);
			paint.setTextSize(10*density);
			paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
			paint.setTextAlign(Paint.Align.CENTER);
			// Redraws about every 33 ms only while visible, focused and enabled, and only when
			// something animates: the spinner, or the idle glyph before completion. A determinate
			// arc is redrawn by refresh instead.
			if(getWindowVisibility()==VISIBLE && isShown() && hasWindowFocus() && isEnabled() &&
					(busy ? progressSweep(progress)==0 : !complete))
				postInvalidateDelayed(33);
		}
	}

	/** Immutable UI-thread decision for one touch gesture. */
	static final class ShortsTap {
		final String video;
		final Download task;
		/**
		 * True when the tap should cancel task instead of starting video.
		 */
		final boolean cancel;

		ShortsTap(String video, Download task, boolean cancel) {
			this.video = video;
			this.task = task;
			this.cancel = cancel;
		}
	}

	static View newShortsButton(Context context) { return new ShortsButton(context); }
	/**
	 * Other view types are ignored, so callers may pass any view.
	 */
	static void updateShortsButton(View view) { if(view instanceof ShortsButton) ((ShortsButton)view).refresh(); }

	/** Downloads the part of the video between the given start and end times. */
	static void downloadSelection(Context context,String video,double start,double end) {
		// A start of 0 or more selects the clip feature in start.
		start(context,video,false,start,end);
	}

	public static void downloadVideo(String provider_video_id,Context context) {
		// Invalid or null ids are ignored without feedback.
		if(provider_video_id!=null && provider_video_id.matches("[A-Za-z0-9_-]{11}"))
			start(context,provider_video_id,false);
	}

	/**
	 * Acts as a toggle. An active download for the visible video makes the tap cancel and return;
	 * otherwise, after the access check, a folder dialog opens, the chosen folder starts an
	 * offline save, and the dialog reads offlineSaveState for progress.
	 */
	static void saveOffline(Context context) {
		String id=videoId;
		if(id.isEmpty()) return;
		Download state=downloads.get(key(id,false));
		boolean cancel=false;
		if(state!=null) synchronized(state) {
			if(active(state.state)) {
				cancel=true;
				// In lite-watch mode only an offline save is cancelled here.
				if(!liteWatch || state.offline) InlineDownloads.cancel(context,state);
			}
		}
		// An active download always ends here, even in lite-watch mode when the running download
		// is left alone.
		if(cancel) return;
		MivoAccess.require(context,"download.offline",() -> {
			// The dialog needs a live Activity, so the grant does nothing for other contexts or
			// for a finishing host.
			if(!(context instanceof Activity) || ((Activity)context).isFinishing() ||
					((Activity)context).isDestroyed()) return;
			OfflineFolderDialog.show((Activity)context,folder -> startAuthorized(
					context,id,false,-1,-1,folder),
					() -> offlineSaveState(context,id));
		});
	}

	/** Snapshot of the offline save state shown by the folder dialog. */
	static Bundle offlineSaveState(Context context,String providerId) {
		Bundle result=new Bundle();
		Download state=downloads.get(key(providerId,false));
		// Without a record, STARTING is reported, since the folder callback creates the record on
		// the same flow.
		if(state==null) {
			result.putString("state","STARTING");
			return result;
		}
		// poll is asynchronous and throttled, so the bundle carries values from the last completed
		// status call.
		poll(context,providerId,false,state);
		synchronized(state) {
			result.putString("state",state.state);
			result.putString("phase",state.phase);
			result.putFloat("progress",state.progress);
			result.putString("error",state.error);
		}
		return result;
	}

	/** Progress and state of the current video's offline save. */
	static Bundle offlineProgress(Context context) {
		Bundle result=new Bundle();
		String id=videoId;
		// An empty bundle means nothing to show: no video, no record, or, in lite-watch mode, a
		// run that is not an offline save.
		if(id.isEmpty()) return result;
		Download task=downloads.get(key(id,false));
		if(task==null) return result;
		poll(context,id,false,task);
		synchronized(task) {
			if(liteWatch && !task.offline) return result;
			result.putBoolean("busy",active(task.state));
			result.putBoolean("saved",task.state.equals("SUCCEEDED"));
			result.putFloat("progress",task.progress);
		}
		return result;
	}

	/** Progress of a running watch download, or null when none is active. */
	static Bundle activeWatchProgress(Context context,String provider_id,
			boolean audio_only) {
		if(provider_id==null || provider_id.isEmpty()) return null;
		// restore creates the record if absent, so the get below never returns null; for a NEW
		// record it also starts a lookup flagged as watch progress.
		restore(context,provider_id,audio_only,true);
		Download task=downloads.get(key(provider_id,audio_only));
		// Checked before polling so idle records cause no provider call, and checked again
		// afterward in case the state changed meanwhile.
		synchronized(task) { if(!active(task.state)) return null; }
		poll(context,provider_id,audio_only,task);
		synchronized(task) {
			if(!active(task.state)) return null;
			Bundle progress=new Bundle();
			// Generation lets the caller later cancel exactly this run through
			// cancelWatchDownload.
			progress.putInt("generation",task.generation);
			progress.putString("phase",task.phase);
			progress.putString("state",task.state);
			progress.putFloat("progress",task.progress);
			return progress;
		}
	}

	/** Cancels the watch download if it still belongs to the given generation. */
	static void cancelWatchDownload(Context context,String provider_id,
			boolean audio_only,int generation) {
		// A negative generation means no run was reported, so there is nothing to cancel.
		if(provider_id==null || generation<0) return;
		Download task=downloads.get(key(provider_id,audio_only));
		if(task!=null) synchronized(task) {
			// A mismatch means a newer run replaced the one the caller saw, so that run is left
			// running.
			if(task.generation==generation) cancel(context,task);
		}
	}

	// State of one download; video and audio are tracked separately.
	private static final class Download {
		/**
		 * Incremented by every start; asynchronous replies compare their captured value and are
		 * dropped once it changes.
		 */
		int generation;
		/**
		 * Provider task id; it stays empty until create returns, so a cancel before then only sets
		 * cancelRequested.
		 */
		String id = "";
		/**
		 * NEW until started or restored. STARTING, ENQUEUED, RUNNING, BLOCKED and CANCELLING count
		 * as active; other values come from the provider.
		 */
		String state = "NEW";
		String phase = "";
		String error = "";
		float progress;
		/**
		 * Marks a run with a target folder; an offline save may replace an active run that is not
		 * offline.
		 */
		boolean offline;
		/**
		 * Set by cancel; makes create cancel right after it returns and keeps CANCELLING against
		 * status replies that are still active.
		 */
		boolean cancelRequested;
		/**
		 * True while a status call is in flight, so at most one runs per record.
		 */
		boolean polling;
		/**
		 * Set once and not cleared in the shown code, so lookup runs at most once per record.
		 */
		boolean restoring;
		/**
		 * accessPending is true while a Shorts access check is open; accessSerial identifies that
		 * check so late callbacks from an older check are ignored.
		 */
		boolean accessPending;
		int accessSerial;
		/**
		 * eta is in seconds and -1 when unknown; lastPoll is the elapsedRealtime at which the last
		 * poll began, and 0 lets the next poll run at once.
		 */
		long eta = -1, lastPoll;
	}

	/**
	 * Owns the injected views for one Activity: tick rebuilds and updates them every 150 ms, and
	 * onPreDraw repositions them every frame.
	 */
	private static final class Controller implements ViewTreeObserver.OnPreDrawListener {
		final WeakReference<Activity> ref;
		final WatchActions actions = new WatchActions();
		final LiteWatchPanel litePanel = new LiteWatchPanel();
		LinearLayout row;
		GlowButton video, music;
		boolean disposed;
		/**
		 * anchor is the list child whose bottom margin this controller has enlarged;
		 * anchorPosition is its adapter position, so the fallback search keeps picking the same
		 * item.
		 */
		View watchList, anchor;
		int anchorPosition = -1;
		/**
		 * Ensures the child layout is logged once per controller.
		 */
		boolean inspected;
		/**
		 * The margin is restored only while it still equals reservedMargin, so a margin the list
		 * reset when rebinding the view is left alone.
		 */
		int originalMargin, reservedMargin;
		/**
		 * Video whose state the two buttons show; their click listeners read it at click time.
		 */
		String displayedId = "";

		Controller(Activity host) {
			ref = new WeakReference<>(host);
			// A pre-draw listener keeps the row pinned while the list scrolls, between the 150 ms
			// ticks.
			host.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(this);
		}

		int dp(float value) {
			Activity host = ref.get();
			// Returns 0 once the Activity is gone.
			return host == null ? 0 : Math.round(value * host.getResources().getDisplayMetrics().density);
		}

		void dispose() {
			// Setting this first makes the next tick call dispose again and stop without
			// reposting, which ends the loop.
			disposed = true;
			Activity host = ref.get();
			if (host != null && host.getWindow().getDecorView().getViewTreeObserver().isAlive())
				host.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
			if (row != null && row.getParent() instanceof ViewGroup)
				((ViewGroup) row.getParent()).removeView(row);
			releaseAnchor();
			actions.dispose();
			litePanel.hide();
			row = null;
			video = music = null;
		}

		/**
		 * Puts back the anchor's original bottom margin, but only if it still holds the value this
		 * controller set.
		 */
		void releaseAnchor() {
			if (anchor != null && anchor.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
				if (params.bottomMargin == reservedMargin) {
					params.bottomMargin = originalMargin;
					anchor.setLayoutParams(params);
				}
			}
			anchor = null;
		}

		void tick() {
			Activity host = ref.get();
			// Stops the loop: this branch returns without reposting.
			if (disposed || host == null || host.isDestroyed() || host.isFinishing()) {
				dispose();
				return;
			}
			try {
				View decor = host.getWindow().getDecorView();
				if (decor.getWindowVisibility() == View.VISIBLE)
					PlayerUpdateGuard.checkKnown(host);
				// A hidden window is checked again only every 1500 ms, instead of every 150 ms.
				if (decor.getWindowVisibility() != View.VISIBLE) {
					UI.postDelayed(this::tick, 1500);
					return;
				}
				// Resolves the list id by name in the host package; a 0 result falls back to the
				// package named on the next line.
				int id = host.getResources().getIdentifier("watch_list", "id", host.getPackageName());
				if (id == 0)
					id = host.getResources().getIdentifier("watch_list", "id", "com.google.android.youtube");
				watchList = liteWatch ? BrowseHeaderPin.visible(decor, id)
						: decor.findViewById(id);
				View action_row = !liteWatch && watchList instanceof ViewGroup
						? findAction((ViewGroup) watchList) : null;
				// Climbs from the found control to the list's direct child that contains it, or to
				// null if it is not inside the list.
				while (action_row != null && action_row.getParent() != watchList) {
					if (action_row.getParent() instanceof View)
						action_row = (View) action_row.getParent();
					else action_row = null;
				}
				if (liteWatch && watchList instanceof ViewGroup) {
					ViewGroup list = (ViewGroup) watchList;
					View lite_anchor = null;
					// Lite mode anchors to the first of the first four children that
					// WatchActions.locateLite recognizes.
					for (int index = 0; index < Math.min(4, list.getChildCount()); index++) {
						View child = list.getChildAt(index);
						if (WatchActions.locateLite(child) != null) {
							lite_anchor = child;
							break;
						}
					}
					action_row = lite_anchor;
				} else if (action_row == null && watchList instanceof ViewGroup) {
					ViewGroup list = (ViewGroup) watchList;
					View fallback = null;
					// Fallback from index 1 to 3 takes full-width children (at least 90%) 36 to 64
					// dp tall, restricted to the remembered adapter position once known. It keeps
					// the last match of the first consecutive run: if children 1 and 2 match and 3
					// does not, child 2 is used.
					for (int index = 1; index < Math.min(4, list.getChildCount()); index++) {
						View child = list.getChildAt(index);
						if (child.getWidth() >= watchList.getWidth() * 0.90f &&
								child.getHeight() >= dp(36) && child.getHeight() <= dp(64) &&
								child.getTop() >= 0 && (anchorPosition < 0 ||
								adapterPosition(watchList, child) == anchorPosition))
							fallback = child;
						else if (fallback != null) break;
					}
					action_row = fallback;
				}
				// Logs up to six children once, after the list has more than two, to show the
				// layout it met.
				if (!inspected && watchList instanceof ViewGroup && ((ViewGroup) watchList).getChildCount() > 2) {
					inspected = true;
					ViewGroup list = (ViewGroup) watchList;
					for (int index = 0; index < Math.min(6, list.getChildCount()); index++) {
						View child = list.getChildAt(index);
						Log.i("MIVOInline", "Watch item " + index + " " + child.getClass().getName() + " top=" + child.getTop() + " height=" + child.getHeight());
					}
				}
				// Everything is hidden when the list is missing or hidden, its parent is not a
				// FrameLayout, no video id is known, no regular video is open, or the screen is
				// landscape (width above height).
				if (watchList == null || !watchList.isShown() ||
						!(watchList.getParent() instanceof FrameLayout) || videoId.isEmpty() ||
						!PersistentNavigation.isRegularVideoOpen() ||
						decor.getWidth() > decor.getHeight()) {
					if (row != null) row.setVisibility(View.GONE);
					actions.hide();
					if (liteWatch) {
						litePanel.hide();
						releaseAnchor();
					}
					UI.postDelayed(this::tick, 150);
					return;
				}
				if (liteWatch) {
					litePanel.update(host, (ViewGroup) watchList, action_row, videoId);
					// Only release a margin whose anchor the lite panel no longer owns.
					if (anchor != null && !litePanel.ownsHeaderItem(anchor))
						releaseAnchor();
					// A new anchor starts with reservedMargin equal to originalMargin, so the next
					// block's equality check passes and applies the desired margin.
					if (action_row != null && action_row != anchor &&
							litePanel.ownsHeaderItem(action_row)) {
						releaseAnchor();
						anchor = action_row;
						if (anchor.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
							reservedMargin = originalMargin =
									((ViewGroup.MarginLayoutParams) anchor.getLayoutParams())
											.bottomMargin;
					}
					// Reserve room below the anchor for the lite panel.
					if (anchor != null && anchor.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
						// At density 3, an 8 px original margin and a progress height of 0 give 8
						// + 153 = 161 px.
						int desired = originalMargin + dp(51) + litePanel.downloadProgressHeight();
						// The margin is changed only while it still holds our last value, so a
						// margin rebound by the list is not overwritten.
						if (params.bottomMargin == reservedMargin && desired != reservedMargin) {
							reservedMargin = desired;
							params.bottomMargin = desired;
							anchor.setLayoutParams(params);
						}
					}
				} else {
				// The parent was checked to be a FrameLayout above.
				FrameLayout wrapper = (FrameLayout) watchList.getParent();
				// Remember the original margin, then reserve room for the row below the anchor.
				if (anchor != action_row && action_row != null) {
					releaseAnchor();
					anchor = action_row;
					anchorPosition = adapterPosition(watchList, anchor);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
					originalMargin = params.bottomMargin;
					// 104 dp below the action row; at density 2 this adds 208 px to the original
					// margin.
					reservedMargin = originalMargin + dp(104);
					params.bottomMargin = reservedMargin;
					anchor.setLayoutParams(params);
				}
				// The row is rebuilt when missing or when the list's wrapper was replaced.
				if (row == null || row.getParent() != wrapper) {
					if (row != null && row.getParent() instanceof ViewGroup)
						((ViewGroup) row.getParent()).removeView(row);
					row = new LinearLayout(host);
					row.setOrientation(LinearLayout.VERTICAL);
					row.setPadding(dp(8), dp(2), dp(8), dp(4));
					row.setTag("MIVO_INLINE_DOWNLOADS");
					row.setBackgroundColor(0xFF0B0B0E);
					row.setClickable(true);
					row.setElevation(dp(6));

					TrustLine note = new TrustLine(host);
					row.addView(note, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26)));
					LinearLayout buttons_row = new LinearLayout(host);
					buttons_row.setOrientation(LinearLayout.HORIZONTAL);
					// Zero height with weight 1 gives the buttons what remains after padding and
					// the 26 dp line: 102 - 6 - 26 = 70 dp.
					row.addView(buttons_row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
					video = new GlowButton(host, false);
					music = new GlowButton(host, true);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
					params.setMargins(dp(3), 0, dp(3), 0);
					buttons_row.addView(video, params);
					buttons_row.addView(music, new LinearLayout.LayoutParams(params));
					// The row is added to the list's wrapper, not into the action row itself.
					wrapper.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(102)));
					// displayedId is read when clicked, so the same buttons follow video changes
					// without being rebuilt.
					video.setOnClickListener(view -> openWatchDownload(host, displayedId, false));
					music.setOnClickListener(view -> openWatchDownload(host, displayedId, true));
					Log.i("MIVOInline", "Inline download buttons attached to watch list");
				}
				// Places the row now; onPreDraw keeps it in place on later frames.
				placeStickyRow(host);
				actions.update(host, wrapper, action_row, videoId);
				// Each new video looks up both media kinds once.
				if (!displayedId.equals(videoId)) {
					displayedId = videoId;
					restore(host, displayedId, false);
					restore(host, displayedId, true);
				}
				update(host, false, video);
				update(host, true, music);
				}
			} catch (Exception exception) {
				Log.e("MIVOInline", "Inline layout update failed", exception);
				if (row != null) row.setVisibility(View.GONE);
			}
			UI.postDelayed(this::tick, 150);
		}

		@Override public boolean onPreDraw() {
			Activity host = ref.get();
			if (!disposed && host != null) {
				// Returns true so the frame always draws.
				if (liteWatch) litePanel.place();
				else placeStickyRow(host);
			}
			return true;
		}

		/**
		 * Uses reflection to reach lists that expose getChildAdapterPosition; any failure,
		 * including a missing method, yields -1.
		 */
		int adapterPosition(View list, View child) {
			try {
				return (int) list.getClass()
						.getMethod("getChildAdapterPosition", View.class)
						.invoke(list, child);
			} catch (Exception ignored) { return -1; }
		}

		/** Pins the download row below the player and the action row. */
		void placeStickyRow(Activity host) {
			// Positions are converted from screen to wrapper coordinates. For example, with the
			// wrapper at 200, the player bottom at 800 and the anchor bottom at 950, player_bottom
			// is 600, action_bottom is 750 and the row top is 750.
			if (row == null || !(row.getParent() instanceof View) || watchList == null) return;
			boolean portrait = host.getResources().getConfiguration().orientation ==
					Configuration.ORIENTATION_PORTRAIT;
			boolean visible = watchList.isShown() && portrait &&
					PersistentNavigation.isRegularVideoOpen() &&
					!PersistentNavigation.isShortsOpen();
			View wrapper_view = (View) row.getParent();
			int[] wrapper_location = new int[2], location = new int[2];
			wrapper_view.getLocationOnScreen(wrapper_location);
			// Prefer the player's bottom edge; fall back to the watch list's top.
			View player = host.findViewById(BrowseHeaderPin.id(host, "watch_player"));
			int player_bottom;
			if (player != null && player.isShown()) {
				player.getLocationOnScreen(location);
				player_bottom = location[1] + player.getHeight() - wrapper_location[1];
			} else {
				watchList.getLocationOnScreen(location);
				player_bottom = location[1] - wrapper_location[1];
			}
			int action_bottom = player_bottom;
			if (anchor != null && anchor.getParent() == watchList && anchor.isShown()) {
				anchor.getLocationOnScreen(location);
				action_bottom = location[1] + anchor.getHeight() - wrapper_location[1];
			}
			int row_top = stickyTop(action_bottom, player_bottom);
			row.setY(row_top);
			// The row is shown only in portrait, with a regular video open, and when it fits
			// entirely inside the wrapper.
			row.setVisibility(visible && row_top + row.getHeight() <= wrapper_view.getHeight() ? View.VISIBLE : View.GONE);
			// bringToFront runs only when the row is not the last child already, keeping it above
			// the list without extra relayouts.
			if (visible && row.getParent() instanceof ViewGroup &&
					((ViewGroup) row.getParent()).indexOfChild(row) != ((ViewGroup) row.getParent()).getChildCount() - 1)
				row.bringToFront();
		}

		void update(Context context, boolean audio, GlowButton button) {
			// Creates the record if needed, polls with throttling, then shows it under the lock so
			// the button copies consistent fields.
			Download state = downloads.computeIfAbsent(key(displayedId, audio), ignored -> new Download());
			poll(context.getApplicationContext(), displayedId, audio, state);
			synchronized (state) { button.show(state); }
		}

		/**
		 * Depth-first search for the first view whose lowercased content description equals one of
		 * the localized "more actions" labels. String.valueOf turns a null description into
		 * "null", which never matches.
		 */
		View findAction(ViewGroup group) {
			for (int index = 0; index < group.getChildCount(); index++) {
				View child = group.getChildAt(index);
				String description = String.valueOf(child.getContentDescription()).toLowerCase(Locale.ROOT);
				if (description.equals("другие действия") || description.equals("дополнительные действия") ||
						description.equals("more actions") || description.equals("more options") ||
						description.equals("more") ||
						description.equals("digər əməliyyatlar") || description.equals("digər seçimlər") ||
						description.equals("digər variantlar") || description.equals("digər fəaliyyətlər"))
					return child;
				if (child instanceof ViewGroup) {
					View nested = findAction((ViewGroup) child);
					if (nested != null) return nested;
				}
			}
			return null;
		}
	}

	/**
	 * Pill button for one media kind. show copies a Download's fields and onDraw paints them;
	 * while busy, only a tap near the icon cancels.
	 */
	private static final class GlowButton extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF box = new RectF();
		/** Custom-touch cancellation must announce the same affordance. */
		static final int CANCEL_ACTION = generateViewId();
		/**
		 * Fields copied in show and read by onDraw; iconCenter is written during drawing and used
		 * for the touch hit test.
		 */
		Download task; String label = "", detail = ""; float percent; boolean busy, complete;
		boolean cancelArmed; float iconCenter; final boolean audio;

		GlowButton(Context context, boolean audio) {
			super(context); this.audio = audio; setClickable(true); setFocusable(true);
			// A software layer lets the outline's shadow layer render; hardware acceleration
			// supports shadow layers on shapes only from API 28.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			setTag(audio ? "MIVO_DOWNLOAD_MUSIC" : "MIVO_DOWNLOAD_VIDEO");
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		float dp(float value) { return value * getResources().getDisplayMetrics().density; }

		/**
		 * Called under the record's lock. For example, audio RUNNING at 37.5 with an eta of 125
		 * gives "MP3 · 37%" and "Remaining 2:05"; the phases prepare, processing and saving
		 * replace the eta text.
		 */
		void show(Download state) {
			task = state;
			String oldLabel = label, oldDetail = detail; float oldPercent = percent;
			boolean oldBusy = busy, oldComplete = complete;
			label = text(audio ? "Скачать музыку" : "Скачать видео",
					audio ? "Musiqi yüklə" : "Video yüklə",
					audio ? "Download music" : "Download video");
			detail = audio ? text("из видео", "videodan", "from video") : "1080 full";
			percent = 0; busy = active(state.state); complete = state.state.equals("SUCCEEDED");
			if (complete) {
				label = text("Сохранено", "Saxlanıldı", "Saved");
				detail = ""; percent = 100;
			} else if (busy) {
				percent = state.progress;
				label = (audio ? "MP3 · " : text("Видео · ", "Video · ", "Video · ")) + (int) percent + "%";
				detail = state.state.equals("CANCELLING") ? text("Отмена…", "Ləğv edilir…", "Cancelling…") :
						state.phase.equals("prepare") ? text("Подготовка…", "Hazırlanır…", "Preparing…") :
								state.phase.equals("processing") || state.phase.equals("saving") ? text("Обработка…", "Emal edilir…", "Processing…") :
										state.eta >= 0 ? text("Осталось ", "Qalıb ", "Remaining ") + String.format(Locale.ROOT, "%d:%02d", state.eta / 60, state.eta % 60) : text("Скачивание…", "Yüklənir…", "Downloading…");
			} else if (state.state.equals("FAILED")) {
				// FAILED shows Retry with the error; other idle states keep the default label.
				label = text("Повторить", "Yenidən cəhd et", "Retry"); detail = state.error == null ? "" : state.error;
			}
			// Redraws and rewrites the description only when a displayed value changed.
			if (!oldLabel.equals(label) || !oldDetail.equals(detail) || oldPercent != percent || oldBusy != busy || oldComplete != complete) {
				setContentDescription(label + (detail.isEmpty() ? "" : ". " + detail) +
						(busy ? ". " + text("Отменить скачивание", "Yükləməni ləğv et",
								"Cancel download") : ""));
				invalidate();
			}
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			// When idle, the normal click path starts a download through the listener.
			if (!busy) return super.onTouchEvent(event);
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// While busy every event is consumed; a cancel needs both down and up within 24 dp
				// horizontally of the icon center, and taps elsewhere do nothing.
				cancelArmed = Math.abs(event.getX() - iconCenter) <= dp(24);
				return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				if (cancelArmed && Math.abs(event.getX() - iconCenter) <= dp(24) && task != null)
					InlineDownloads.cancel(getContext(), task);
				cancelArmed = false;
				return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) cancelArmed = false;
			return true;
		}

		@Override public boolean performClick() {
			// A click without touch, such as from the keyboard or accessibility, cancels while
			// busy without a position check.
			if (!busy) return super.performClick();
			if (task != null) InlineDownloads.cancel(getContext(), task);
			return true;
		}

		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float inset = dp(7), radius = dp(14);
			box.set(inset, inset, getWidth() - inset, getHeight() - inset);
			paint.setStyle(Paint.Style.FILL); paint.setShader(null);
			paint.setColor(isPressed() ? 0xFF20212B : 0xFF111219);
			canvas.drawRoundRect(box, radius, radius, paint);
			// Horizontal gradient across the box for the outline; the shadow below gives it a
			// glow.
			paint.setShader(new LinearGradient(box.left, 0, box.right, 0, new int[]{0xFF399CFF, 0xFF7863FF, 0xFFC36AF2}, null, Shader.TileMode.CLAMP));
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1));
			paint.setShadowLayer(dp(5), 0, 0, 0x994E7FFF);
			canvas.drawRoundRect(box, radius, radius, paint);
			paint.clearShadowLayer();
			if (percent > 0) {
				canvas.save(); Path path = new Path(); path.addRoundRect(box, radius, radius, Path.Direction.CW); canvas.clipPath(path);
				// The fill is clipped to the rounded box at alpha 45; for example, percent 40 on a
				// 300 px box fills 120 px.
				paint.setStyle(Paint.Style.FILL); paint.setAlpha(45); canvas.drawRect(box.left, box.top, box.left + box.width() * Math.min(100, percent) / 100f, box.bottom, paint); paint.setAlpha(255); canvas.restore();
			}
			paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			paint.setTextSize(dp(12));
			String wide = text(audio ? "Скачать музыку" : "Скачать видео", audio ? "Musiqi yüklə" : "Video yüklə", audio ? "Download music" : "Download video");
			// Width is set by the widest default label, capped at the box minus 42 dp and at least
			// 20 dp, so the icon does not move when the label changes.
			float text_width = Math.min(paint.measureText(wide), Math.max(dp(20), box.width() - dp(42)));
			float icon_size = dp(19), gap = dp(6), block = icon_size + gap + text_width;
			float y = getHeight() / 2f, text_x = (getWidth() - block) / 2f + icon_size + gap, text_right = text_x + text_width;
			// The icon sits midway between the box edge and the text; its x is saved for the
			// cancel hit test.
			float center = (box.left + text_x) / 2f; iconCenter = center;
			MivoIcons.draw(canvas, complete ? 1 : audio ? 3 : 2, center, y, icon_size);
			paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFF2F2FF); paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); paint.setTextSize(dp(12));
			// A single line sits 4 dp below center; with a detail, the label moves up 3 dp and the
			// detail sits 13 dp below center.
			drawText(canvas, label, detail.isEmpty() ? y + dp(4) : y - dp(3), text_x, text_right);
			if (!detail.isEmpty()) { paint.setTextSize(dp(10)); paint.setColor(0xFFBFC1D1); drawText(canvas, detail, y + dp(13), text_x, text_right); }
			if (busy) drawCancelIcon(canvas, paint, center, y, dp(1), dp(16));
		}

		void drawText(Canvas canvas, String source, float y, float left, float right) {
			// Truncated with an ellipsis to fit, with a width of at least 1 px, and centered
			// between left and right.
			String fitted = TextUtils.ellipsize(source, new TextPaint(paint), Math.max(1, right - left), TextUtils.TruncateAt.END).toString();
			canvas.drawText(fitted, (left + right) / 2f, y, paint);
		}

		@Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
			super.onInitializeAccessibilityNodeInfo(info);
			info.setClassName(Button.class.getName());
			// Spoken text carries the label and detail; while busy, a custom cancel action is
			// added.
			info.setText(label + (detail.isEmpty() ? "" : "\n" + detail));
			if (busy) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
					CANCEL_ACTION,
					text("Отменить скачивание", "Yükləməni ləğv et", "Cancel download")));
		}
		@Override public boolean performAccessibilityAction(int action, Bundle arguments) {
			// When not busy, the cancel action is ignored and falls through to the default
			// handling.
			if (action == CANCEL_ACTION && busy) {
				InlineDownloads.cancel(getContext(), task);
				return true;
			}
			return super.performAccessibilityAction(action, arguments);
		}
	}

	/**
	 * Single-line carousel of feature titles. Each 4150 ms cycle shows one title for 3500 ms, then
	 * slides it out over 650 ms as the next one slides in.
	 */
	static final class TrustLine extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Interpolator ease = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
		/**
		 * started is reset on attach, so the carousel begins at the first title; announced holds
		 * the last content description set.
		 */
		long started; String announced = "";
		/**
		 * The first two titles are fixed strings; the rest are localized through text().
		 */
		final String[] titles = {
				"Все видео просматриваются без рекламы.",
				"Bütün videolara reklamsız baxılır",
				text("Скачать Shorts", "Shorts yüklə", "Download Shorts"),
				text("Скачать фрагмент видео", "Videodan fraqment yüklə", "Download a video segment"),
				text("Фоновое воспроизведение", "Arxa planda oxutma", "Background playback"),
				text("Пропуск спонсорских вставок", "Sponsor hissələrinin keçilməsi", "Skip sponsor segments"),
				text("Офлайн-клипы", "Oflayn kliplər", "Offline clips"),
				text("Прослушивание без интернета", "İnternetsiz dinləmə", "Listen without internet"),
				text("Качество скачивания", "Yükləmə keyfiyyəti", "Download quality"),
				text("Таймер сна", "Yuxu taymeri", "Sleep timer")
		};

		TrustLine(Context context) {
			super(context);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
			setTag("MIVO_AD_FREE_NOTE");
		}

		@Override protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			started = SystemClock.elapsedRealtime();
			invalidate();
		}
		@Override protected void onWindowVisibilityChanged(int visibility) {
			super.onWindowVisibilityChanged(visibility);
			if (visibility == VISIBLE) invalidate();
		}

		/**
		 * All titles share one size, shrunk so the widest fits the width minus 42 dp; for example,
		 * a natural 400 px against 300 px available scales the size by 0.75.
		 */
		@Override protected void onDraw(Canvas canvas) {
			float density = getResources().getDisplayMetrics().density;
			paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
			float available = Math.max(1, getWidth() - 42 * density), natural = 0;
			for (String title : titles) natural = Math.max(natural, paint.measureText(title));
			if (natural > available) paint.setTextSize(paint.getTextSize() * available / natural);
			// Centers the text's ascent-to-descent box vertically.
			float baseline = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
			long elapsed = Math.max(0, SystemClock.elapsedRealtime() - started);
			// At 9000 ms the cycle is 2 and the phase 700, so title 2 is static. At 12000 ms the
			// phase is 3700, so the slide toward title 3 is eased from 200/650.
			long phase = elapsed % 4150;
			int first = (int) ((elapsed / 4150) % titles.length);
			int second = (first + 1) % titles.length;
			float progress = phase < 3500 ? 0 :
					ease.getInterpolation((phase - 3500) / 650f);
			// Slide distance is the width plus 16 dp, so the outgoing title fully leaves the clip.
			float slide = getWidth() + 16 * density;
			// The title covering more than half the slide is the one announced.
			String visible = titles[progress < .5f ? first : second];
			if (!announced.equals(visible)) {
				announced = visible;
				setContentDescription(visible);
			}
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), getHeight());
			drawGroup(canvas, titles[first], -progress * slide, baseline, density);
			if (progress > 0) drawGroup(canvas, titles[second], (1 - progress) * slide, baseline, density);
			canvas.restore();
			if (getWindowVisibility() == VISIBLE && isShown()) {
				// During the static part it sleeps until the slide starts, then redraws every
				// animation frame; nothing is scheduled while hidden.
				if (phase < 3500) postInvalidateDelayed(3500 - phase);
				else postInvalidateOnAnimation();
			}
		}

		void drawGroup(Canvas canvas, String title, float offset, float baseline, float density) {
			float measured = paint.measureText(title), icon_size = 17 * density, gap = 7 * density;
			// The icon and title are centered as one block, then shifted by offset for the slide.
			float block = icon_size + gap + measured, left = (getWidth() - block) / 2f + offset;
			MivoIcons.draw(canvas, 4, left + 8 * density, getHeight() / 2f, icon_size);
			// Darker text only in lite-watch mode with the light palette.
			paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(InlineDownloads.liteWatch && ChromePalette.light(this) ? 0xFF565064 : 0xFFC9C3D5); paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(title, left + icon_size + gap, baseline, paint);
		}
	}

	/**
	 * Separate keys keep the video and audio downloads of the same id independent.
	 */
	private static String key(String id, boolean audio) { return id + (audio ? ":audio" : ":video"); }
	private static String language() { return Locale.getDefault().getLanguage(); }
	private static String text(String ru, String az, String en) {
		// Reads the default locale on each call: Azerbaijani, then Russian, otherwise English.
		return "az".equals(language()) ? az : "ru".equals(language()) ? ru : en;
	}
	private static Bundle call(Context context, String method, String arg, Bundle extra) throws Exception {
		// The manager is verified first, as for every other provider call. A null bundle becomes an
		// exception; every caller runs on a worker thread and catches it.
		MivoAccess.verifyManager(context);
		Bundle result = context.getContentResolver().call(API, method, arg, extra);
		if (result == null) throw new IllegalStateException("MIVO download service is unavailable");
		return result;
	}
	private static boolean active(String state) {
		// Only these five states count as running; NEW, SUCCEEDED, FAILED, CANCELLED and unknown
		// values count as idle.
		return state.equals("STARTING") || state.equals("ENQUEUED") || state.equals("RUNNING") || state.equals("BLOCKED") || state.equals("CANCELLING");
	}
	private static void start(Context context, String id, boolean audio) {
		start(context,id,audio,-1,-1);
	}
	private static void start(Context context,String id,boolean audio,
			double timelineStart,double timelineEnd) {
		if(id==null || !id.matches("[A-Za-z0-9_-]{11}")) return;
		boolean shorts=PersistentNavigation.isShortsOpen();
		// Priority is audio, then Shorts (read at call time), then a clip when timelineStart is 0
		// or more, then full video.
		String feature=audio ? "download.audio" : shorts ? "download.shorts" :
				timelineStart>=0? "download.clip" : "download.video";
		MivoAccess.require(context,feature,
				() -> startAuthorized(context,id,audio,timelineStart,timelineEnd,
						null,shorts));
	}
	/**
	 * Marks the record pending under a new serial, so repeated taps during the access check are
	 * ignored and a cancel can abandon it.
	 */
	private static void startShorts(Context context,String id) {
		if(id==null || !id.matches("[A-Za-z0-9_-]{11}")) return;
		Download state=downloads.computeIfAbsent(
				key(id,false),ignored -> new Download());
		final int serial;
		synchronized(state) {
			if(state.accessPending || active(state.state)) return;
			state.accessPending=true;
			serial=++state.accessSerial;
		}
		Log.i("MIVOInline","Shorts download selected at tap: "+id);
		MivoAccess.require(context,"download.shorts",
				() -> {
					synchronized(state) {
						// A cancel during the check cleared pending and bumped the serial, so this
						// grant is dropped.
						if(!state.accessPending || state.accessSerial!=serial) return;
						state.accessPending=false;
					}
					startAuthorized(context,id,false,-1,-1,"",true);
				},
				() -> {
					synchronized(state) {
						// On refusal, pending is cleared only if no newer check has replaced this
						// one.
						if(state.accessSerial==serial) state.accessPending=false;
					}
				},
				() -> {
					// Reports whether this exact check is still wanted.
					synchronized(state) {
						return state.accessPending && state.accessSerial==serial;
					}
				});
	}
	private static void startAuthorized(Context context,String id,boolean audio,
			double timelineStart,double timelineEnd) {
		startAuthorized(context,id,audio,timelineStart,timelineEnd,null,false);
	}
	private static void startAuthorized(Context context,String id,boolean audio,
			double timelineStart,double timelineEnd,String folder) {
		startAuthorized(context,id,audio,timelineStart,timelineEnd,folder,false);
	}
	private static void startAuthorized(Context context,String id,boolean audio,
			double timelineStart,double timelineEnd,String folder,boolean shorts) {
		startAuthorized(context,id,audio,timelineStart,timelineEnd,folder,shorts,false);
	}
	private static void startAuthorized(Context context,String id,boolean audio,
			double timelineStart,double timelineEnd,String folder,boolean shorts,
			boolean watchDownload) {
		Context app = context.getApplicationContext();
		Download state = downloads.computeIfAbsent(key(id, audio), ignored -> new Download());
		final int generation;
		synchronized (state) {
			// An active run blocks a new start, except that an offline save may replace one that
			// is not offline; the older run's replies are then dropped by the generation check.
			if (active(state.state) && (folder == null || !state.offline)) return;
			state.accessPending=false;
			// Bumping the serial also voids any Shorts access callback still outstanding.
			state.accessSerial++;
			state.state = "STARTING";
			state.phase = "prepare";
			state.error = "";
			state.progress = 0;
			state.offline = folder != null;
			state.id = "";
			state.eta = -1;
			state.cancelRequested = false;
			generation = ++state.generation;
		}
		// The create call runs on a worker thread; a failure marks FAILED with the exception
		// message, but only for this generation.
		IO.execute(() -> {
			try {
				Bundle request = new Bundle(); request.putBoolean("audio", audio);
				if(folder!=null) request.putString("folder",folder);
				request.putDouble("start",timelineStart);
				request.putDouble("end",timelineEnd);
				request.putBoolean("shorts",shorts);
				request.putBoolean("watchDownload",watchDownload);
				Bundle response = call(app, "create", id, request);
				PendingIntent start = response.getParcelable("start");
				final boolean cancelNow;
				synchronized (state) {
					if (state.generation != generation) return;
					state.id = response.getString("id", "");
					// A cancel that arrived before the provider id existed is acted on now,
					// instead of sending the start intent.
					cancelNow = state.cancelRequested;
					// lastPoll set to 0 lets the next poll query the new id at once.
					state.state = cancelNow ? "CANCELLING" : response.getString("state", "ENQUEUED"); state.lastPoll = 0;
				}
				if (cancelNow) cancelNow(app, state, generation);
				else if (start != null) start.send();
			} catch (Exception exception) {
				Log.e("MIVOInline", "Could not start download", exception);
				synchronized (state) { if (state.generation == generation) { state.state = "FAILED"; state.error = exception.getMessage(); } }
			}
		});
	}
	/**
	 * A pending access check is simply abandoned. An idle run or a repeated cancel does nothing.
	 * Otherwise the record shows CANCELLING at once, and the provider is called only if the task
	 * id is known; until then, create's worker sees cancelRequested.
	 */
	private static void cancel(Context context, Download task) {
		final int generation;
		final boolean announced;
		synchronized (task) {
			if(task.accessPending) {
				task.accessPending=false;
				task.accessSerial++;
				return;
			}
			if (!active(task.state) || task.cancelRequested) return;
			task.cancelRequested = true; task.state = "CANCELLING"; generation = task.generation; announced = !task.id.isEmpty();
		}
		if (announced) IO.execute(() -> cancelNow(context.getApplicationContext(), task, generation));
	}

	private static void cancelNow(Context context, Download task, int generation) {
		final String target;
		synchronized (task) {
			if (generation != task.generation) return;
			target = task.id;
		}
		try {
			// A failure puts the task back to ENQUEUED so the user can cancel again; a later poll
			// then corrects the state.
			Bundle result = call(context, "cancel", target, null);
			synchronized (task) {
				if (generation != task.generation) return;
				task.state = result.getString("state", "CANCELLED"); task.lastPoll = 0;
			}
		} catch (Exception exception) {
			Log.w("MIVOInline", "Cancellation not yet confirmed", exception);
			synchronized (task) {
				// Reverts only if this run is still current and no newer state has replaced
				// CANCELLING.
				if (generation != task.generation || !task.state.equals("CANCELLING")) return;
				task.cancelRequested = false; task.state = "ENQUEUED"; task.lastPoll = 0;
			}
		}
	}

	private static void poll(Context context, String id, boolean audio, Download task) {
		final int generation; final String target;
		synchronized (task) {
			// At most one status call in flight and one per second; idle states are skipped, and
			// SUCCEEDED is checked again at most every 5 seconds.
			if (task.polling || SystemClock.elapsedRealtime() - task.lastPoll < 1000) return;
			if (task.state.equals("NEW") || task.state.equals("FAILED") || task.state.equals("CANCELLED")) return;
			if (task.state.equals("SUCCEEDED") && SystemClock.elapsedRealtime() - task.lastPoll < 5000) return;
			task.polling = true; task.lastPoll = SystemClock.elapsedRealtime(); generation = task.generation; target = task.id;
		}
		IO.execute(() -> {
			try {
				// An empty id means create has not returned yet; finally still clears the polling
				// flag.
				if (target.isEmpty()) return;
				Bundle result = call(context, "status", target, null);
				synchronized (task) {
					if (generation != task.generation) return;
					String remote = result.getString("state", "ENQUEUED");
					// While a cancel is pending, an active reply arriving after the local state
					// became idle is stale and ignored.
					if (task.cancelRequested && !active(task.state) && active(remote)) return;
					// An active remote state reads as CANCELLING while a cancel is pending.
					task.state = task.cancelRequested && active(remote) ? "CANCELLING" : remote;
					task.progress = result.getFloat("progress", 0);
					task.eta = result.getLong("eta", -1);
					task.phase = result.getString("phase", "prepare");
					task.error = result.getString("error", "");
				}
			} catch (Exception exception) {
				Log.w("MIVOInline", "Status temporarily unavailable", exception);
			} finally {
				synchronized (task) { task.polling = false; }
			}
		});
	}

	private static void restore(Context context, String id, boolean audio) {
		restore(context,id,audio,false);
	}
	private static void restore(Context context,String id,boolean audio,
			boolean watchProgress) {
		// Only NEW records are looked up, and only once, since restoring stays set.
		Download state = downloads.computeIfAbsent(key(id, audio), ignored -> new Download());
		synchronized (state) { if (!state.state.equals("NEW") || state.restoring) return; state.restoring = true; }
		IO.execute(() -> {
			try {
				Bundle request=new Bundle(); request.putBoolean("audio",audio);
				request.putBoolean("watchProgress",watchProgress);
				Bundle result = call(context.getApplicationContext(), "lookup", id, request);
				// The result is adopted only when the provider found a task and no local start has
				// changed the record meanwhile.
				synchronized (state) { if (!result.getString("id", "").isEmpty() && state.state.equals("NEW")) { state.id = result.getString("id"); state.state = result.getString("state", "ENQUEUED"); state.offline = result.getBoolean("offline"); } }
			} catch (Exception exception) {
				Log.w("MIVOInline", "No previous download status", exception);
			}
		});
	}
	/** Top of the sticky row: below whichever is lower, the action row or the player. */
	static int stickyTop(int actionBottom, int playerBottom) {
		return Math.max(actionBottom, playerBottom);
	}

	/**
	 * Filled disc with an outline ring and a white cross whose arms reach 17% of size; a 16 dp
	 * size gives an 8 dp radius and a 2.72 dp arm.
	 */
	private static void drawCancelIcon(Canvas canvas, Paint paint, float cx, float cy,
			float stroke, float size) {
		paint.setShader(null); paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xF222142F); float radius = size / 2f;
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke);
		paint.setColor(0xFFAA78DE); canvas.drawCircle(cx, cy, radius, paint);
		float cross = size * .17f;
		paint.setStrokeWidth(stroke * 1.8f); paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFFFFFFFF);
		canvas.drawLine(cx - cross, cy - cross, cx + cross, cy + cross, paint);
		canvas.drawLine(cx - cross, cy + cross, cx + cross, cy - cross, paint);
		// Leaves the paint on FILL so the caller's next fill is not drawn as a stroke.
		paint.setStyle(Paint.Style.FILL);
	}
}
