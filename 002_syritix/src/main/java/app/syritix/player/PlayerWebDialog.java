/*
 * Shows a page served from the provider's web-ui path inside a dialog, after writing the UI
 * language into data. The page sends commands back: close and back dismiss, language saves a
 * choice and pushes the updated data, layout.height resizes the window, and anything else goes to
 * the caller's Command. The folderpicker page also gets a FolderKeyboard that watches layout
 * passes and shrinks the window so it stays above the soft keyboard. find relies on the web view
 * being the only child of the content view, as setContentView makes it.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;

import app.syritix.web.MivoLanguageStore;
import app.syritix.web.MivoWebView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

final class PlayerWebDialog {
	interface Command { void run(Dialog dialog, String type, JSONObject payload) throws Exception; }
	/**
	 * read and save fetch and persist the shared language; the two-argument show uses
	 * DialogLanguage.
	 */
	interface Languages {
		String read(Activity activity) throws Exception;
		String save(Activity activity, String language) throws Exception;
	}
	static Dialog show(Activity activity, String page, JSONObject data, Command command) {
		return show(activity, page, data, command, new DialogLanguage());
	}
	static Dialog show(
		Activity activity,
		String page,
		JSONObject data,
		Command command,
		Languages languages
	) {
		// A stored language must pass requireSupported. If reading or checking fails, the fallback
		// for the system locale is used, and uiLanguageShared is set to false so the page knows
		// the choice is not shared.
		try {
			data.put("lang", MivoLanguageStore.requireSupported(languages.read(activity)));
			data.put("uiLanguageShared", true);
		} catch (Exception ignored) {
			try {
				data.put("lang", MivoLanguageStore.fallback(Locale.getDefault().getLanguage()));
				data.put("uiLanguageShared", false);
			} catch (Exception ignoredFallback) {}
			Log.w("MIVOWebUI", "Shared language unavailable; using system fallback");
		}
		var dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Created before the web view, so that the height handler can use it.
		var folderKeyboard = page.equals("folderpicker") ? new FolderKeyboard(activity, dialog) : null;
		// Page assets load from the provider behind the same verifyManager check, and a null
		// stream becomes FileNotFoundException.
		var panel = new MivoWebView(activity, name -> {
			MivoAccess.verifyManager(activity);
			InputStream input = activity.getContentResolver().openInputStream(Uri.parse("content://app.syritix.tube.inline/web-ui/" + name));
			if (input == null) throw new FileNotFoundException();
			return input;
		}, page, true, (type, payload) -> {
			if (type.equals("close") || type.equals("back")) {
				dialog.dismiss();
			} else if (type.equals("language")) {
				// The chosen code is checked before it is saved, and the value that save returns
				// is checked again before it goes into data.
				data.put("lang", MivoLanguageStore.requireSupported(
					languages.save(activity, MivoLanguageStore.requireSupported(payload.getString("lang"))))
				);
				data.put("uiLanguageShared", true);
				find(dialog).update(data);
			} else if (type.equals("layout.height")) {
				// The requested height is in dp and is clamped between 180 dp and the screen
				// height minus 80 dp; non-finite values are rejected first. For example, on a 700
				// dp screen a request of 1000 gives 620 dp and a request of 50 gives 180 dp.
				var requested = payload.getDouble("height");
				if (!Double.isFinite(requested)) throw new IllegalArgumentException();
				int reserve = VideoDownloadDialog.dp(activity, 80);
				int available = activity.getResources().getDisplayMetrics().heightPixels - reserve;
				int height = Math.max(VideoDownloadDialog.dp(activity, 180), Math.min(available, VideoDownloadDialog.dp(activity, (float) requested)));
				// For the folder picker the keyboard listener does the sizing, and the focus
				// script is injected. The script sets a window flag on first run, so repeated
				// height messages install it only once.
				if (folderKeyboard != null) {
					folderKeyboard.resize(height);
					find(dialog).evaluateJavascript(FOLDER_FOCUS_SCROLL, null);
				} else if (dialog.getWindow() != null) {
					int width = Math.min(
						VideoDownloadDialog.dp(activity, 440),
						activity.getResources().getDisplayMetrics().widthPixels - VideoDownloadDialog.dp(activity, 28)
					);
					dialog.getWindow().setLayout(width, height);
				}
			} else {
				command.run(dialog, type, payload);
			}
		});
		dialog.setContentView(panel);
		// For the folder picker this is replaced further down by a listener that also removes the
		// layout listener.
		dialog.setOnDismissListener(d -> panel.close());
		dialog.show();
		// The window is sized after show. Width is min(440 dp, screen width − 28 dp) and height is
		// min(600 dp, screen height − 80 dp); for example, a 360 dp wide screen gives a width of
		// 332 dp.
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setDimAmount(0.72f);
			window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			int width = Math.min(
				VideoDownloadDialog.dp(activity, 440),
				activity.getResources().getDisplayMetrics().widthPixels - VideoDownloadDialog.dp(activity, 28)
			);
			int height = Math.min(
				VideoDownloadDialog.dp(activity, 600),
				activity.getResources().getDisplayMetrics().heightPixels - VideoDownloadDialog.dp(activity, 80)
			);
			window.setLayout(width, height);
		}
		if (folderKeyboard != null) {
			View decorView = dialog.getWindow().getDecorView();
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(folderKeyboard);
			dialog.setOnDismissListener(d -> {
				decorView.getViewTreeObserver().removeOnGlobalLayoutListener(folderKeyboard);
				panel.close();
			});
		}
		// Data is sent last, once the language and the window are set.
		panel.update(data);
		return dialog;
	}

	// Keeps the folder picker above the soft keyboard.
	private static final class FolderKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {
		private final Activity activity;
		private final Dialog dialog;
		/**
		 * Reused on every layout pass.
		 */
		private final Rect visible = new Rect();
		/**
		 * Height the page last asked for; it is 600 dp until the page sends one.
		 */
		private int desiredHeight;
		/**
		 * Keyboard height seen on the previous pass, so a new scroll is requested only when it
		 * changes.
		 */
		private int previousKeyboardHeight;

		FolderKeyboard(Activity activity, Dialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
			desiredHeight = VideoDownloadDialog.dp(activity, 600);
		}

		/**
		 * Runs a layout pass at once, so the new height applies without waiting for the next
		 * layout.
		 */
		void resize(int height) {
			desiredHeight = height;
			onGlobalLayout();
		}

		@Override
		public void onGlobalLayout() {
			Window window = dialog.getWindow();
			if (window == null || !dialog.isShowing()) return;
			View decorView = window.getDecorView();
			decorView.getWindowVisibleDisplayFrame(visible);
			int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
			// The keyboard is first estimated as the gap below the visible frame. From API 30,
			// when the IME is reported visible, the IME inset and the current window bounds
			// replace that estimate.
			int keyboard = screenHeight - visible.bottom;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowInsets insets = decorView.getRootWindowInsets();
				if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
					keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
					Rect bounds = activity.getWindowManager()
						.getCurrentWindowMetrics()
						.getBounds();
					screenHeight = bounds.height();
				}
			}
			// Gaps under 100 dp count as no keyboard, so small insets do not shrink the window.
			if (keyboard < VideoDownloadDialog.dp(activity, 100)) keyboard = 0;
			int availableHeight = screenHeight - VideoDownloadDialog.dp(activity, 80);
			if (keyboard > 0) {
				// With a keyboard up, the window must end 32 dp above it. For example, an 800 dp
				// screen with a 300 dp keyboard allows at most 468 dp.
				int keyboardLimit = screenHeight - keyboard - VideoDownloadDialog.dp(activity, 32);
				availableHeight = Math.min(availableHeight, keyboardLimit);
			}
			// At least 1 px, so setLayout never receives zero or a negative height.
			int height = Math.max(1, Math.min(desiredHeight, availableHeight));
			int width = Math.min(
				VideoDownloadDialog.dp(activity, 440),
				activity.getResources().getDisplayMetrics().widthPixels - VideoDownloadDialog.dp(activity, 28)
			);
			// The current size is compared first, so repeated passes do not reset an unchanged
			// layout.
			boolean changed = window.getAttributes().height != height
				|| window.getAttributes().width != width;
			if (changed) window.setLayout(width, height);
			// While a keyboard is up and the size or keyboard height changed, the focused
			// folderName field is centred after the next frame.
			if (keyboard > 0 && (changed || keyboard != previousKeyboardHeight)) {
				MivoWebView panel = find(dialog);
				panel.post(() -> {
					if (dialog.isShowing()) {
						panel.evaluateJavascript(
							"requestAnimationFrame(()=>{const field=document.activeElement;" +
								"if(field?.id==='folderName')field.scrollIntoView({block:'center'});})",
							null
						);
					}
				});
			}
			previousKeyboardHeight = keyboard;
		}
	}

	/**
	 * Installs itself once per page. While folderName has focus it pads the body by 60% of the
	 * viewport height and centres the field. It removes the padding 250 ms after focus leaves,
	 * unless focus has come back by then.
	 */
	private static final String FOLDER_FOCUS_SCROLL =
		"(()=>{if(window.__mivoFolderFocus)return;window.__mivoFolderFocus=true;let clear;const reveal=()=>{const field=document.activeElement;if(field?.id!=='folderName')return;document.body.style.paddingBottom=Math.ceil(innerHeight*.6)+'px';requestAnimationFrame(()=>field.scrollIntoView({block:'center'}));};document.addEventListener('focusin',e=>{if(e.target.id==='folderName'){clearTimeout(clear);reveal();}});document.addEventListener('focusout',e=>{if(e.target.id==='folderName')clear=setTimeout(()=>{if(document.activeElement?.id!=='folderName')document.body.style.paddingBottom='';},250);});window.visualViewport?.addEventListener('resize',reveal);reveal();})()";
	/**
	 * Assumes the web view added by setContentView is the first child of the content view; any
	 * other layout makes the cast fail.
	 */
	static MivoWebView find(Dialog dialog) {
		ViewGroup container = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
		return (MivoWebView) container.getChildAt(0);
	}

	private PlayerWebDialog() {}
}
