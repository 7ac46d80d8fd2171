/*
 * Shows a web-based folder picker for saving offline content. It loads folders in the background,
 * lets the user create a folder or pick one, then polls save progress until it ends. One
 * JSONObject state is shared by the dialog's message handler and the background results, and every
 * change is pushed to the page with PlayerWebDialog.update. The "busy" flag lets only one action
 * run at a time: selections and creations are ignored while a load, create or save is in progress.
 * Store calls run on the executor and their results are posted back to the main looper, where they
 * are dropped if the dialog has closed.
 */
package app.syritix.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineFolderDialog {
    /**
     * A single thread, so folder loads and creates run one after another, never concurrently.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    interface Store {
        JSONArray folders() throws Exception;

        JSONArray create(String name) throws Exception;
    }

    interface Selection {
        void selected(String id);
    }

    interface Progress {
        Bundle snapshot();
    }

    static Dialog show(
        Activity activity,
        Selection selection,
        Progress progress
    ) {
        // The content-resolver calls use the application context rather than the activity.
        Context application = activity.getApplicationContext();
        return show(
            activity,
            new Store() {
                @Override
                public JSONArray folders() throws Exception {
                    return new JSONArray(call("folders", null).getString("folders"));
                }

                @Override
                public JSONArray create(String name) throws Exception {
                    return new JSONArray(call("folder.create", name).getString("folders"));
                }

                // Each store call first runs MivoAccess.verifyManager, then calls the provider. A
                // null response becomes IllegalStateException, which code() maps to LIBRARY_ERROR;
                // the "folders" key holds JSON text that the callers parse.
                private Bundle call(String method, String argument) throws Exception {
                    MivoAccess.verifyManager(application);
                    Bundle response = application.getContentResolver().call(
                        Uri.parse("content://app.syritix.tube.inline"),
                        method,
                        argument,
                        null
                    );
                    if (response == null) {
                        throw new IllegalStateException();
                    }
                    return response;
                }
            },
            selection,
            progress,
            IO
        );
    }

    static Dialog show(
        Activity activity,
        Store store,
        Selection selection,
        Progress progress,
        Executor executor
    ) {
        JSONObject state = new JSONObject();
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // Starts as loading and busy, so no selection or creation is accepted until the first
            // folder list arrives.
            state.put("loading", true).put("busy", true);
        } catch (Exception ignored) {
        }
        Dialog dialog = PlayerWebDialog.show(activity, "folderpicker", state, (dlg, type, payload) -> {
            if (type.equals("folder.select")) {
                if (state.optBoolean("busy")) {
                    return;
                }
                String id = payload.getString("id");
                String name = "";
                boolean found = false;
                // Only ids in the last loaded list are accepted; an unknown id throws, and
                // getJSONArray throws if the initial load failed and left no folders.
                JSONArray folders = state.getJSONArray("folders");
                for (int index = 0; index < folders.length(); index++) {
                    JSONObject item = folders.getJSONObject(index);
                    if (id.equals(item.getString("id"))) {
                        name = item.optString("name", "");
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException();
                }
                // Resets every save field before polling starts, so no progress or error from an
                // earlier save shows through.
                state.put("busy", true)
                    .put("selectedFolder", id)
                    .put("selectedFolderName", name)
                    .put("saveState", "STARTING")
                    .put("savePhase", "prepare")
                    .put("saveProgress", 0)
                    .put("saveError", "")
                    .put("libraryError", "");
                PlayerWebDialog.find(dlg).update(state);
                try {
                    // An exception from the selection callback is shown as FAILED with its
                    // message, and busy is cleared; SaveSession handles its own errors.
                    selection.selected(id);
                    new SaveSession(activity, dlg, state, store, progress, executor, main).run();
                } catch (Exception error) {
                    state.put("busy", false)
                        .put("saveState", "FAILED")
                        .put("saveError", error.getMessage() == null ? "" : error.getMessage());
                    PlayerWebDialog.find(dlg).update(state);
                }
                return;
            }
            if (!type.equals("folder.create")) {
                throw new IllegalArgumentException();
            }
            if (state.optBoolean("busy")) {
                return;
            }
            String name = payload.getString("name");
            // Names longer than 240 characters are rejected here; anything shorter, including an
            // empty name, is passed to the store.
            if (name.length() > 240) {
                throw new IllegalArgumentException();
            }
            state.put("busy", true).put("libraryError", "");
            PlayerWebDialog.find(dlg).update(state);
            // A failed create reports its code as libraryError and leaves the current list in
            // place; a successful one replaces the list.
            executor.execute(() -> {
                JSONArray folders = null;
                String result = "";
                try {
                    folders = store.create(name);
                } catch (Exception error) {
                    result = code(error);
                }
                String error = result;
                JSONArray value = folders;
                main.post(() -> {
                    if (!dlg.isShowing()) {
                        return;
                    }
                    try {
                        state.put("busy", false).put("libraryError", error);
                        if (value != null) {
                            state.put("folders", value);
                        }
                    } catch (Exception ignored) {
                    }
                    PlayerWebDialog.find(dlg).update(state);
                });
            });
        });
        // Initial load: loading and busy are cleared either way, and folders is set only on
        // success.
        executor.execute(() -> {
            JSONArray folders = null;
            String error = "";
            try {
                folders = store.folders();
            } catch (Exception exception) {
                error = code(exception);
            }
            String result = error;
            JSONArray value = folders;
            main.post(() -> {
                if (!dialog.isShowing()) {
                    return;
                }
                try {
                    state.put("loading", false)
                        .put("busy", false)
                        .put("libraryError", result);
                    if (value != null) {
                        state.put("folders", value);
                    }
                } catch (Exception ignored) {
                }
                PlayerWebDialog.find(dialog).update(state);
            });
        });
        return dialog;
    }

    /**
     * Polls Progress on the UI handler every 350 ms, mirroring each snapshot into the shared state
     * until the save reaches an end state.
     */
    private static final class SaveSession implements Runnable {
        final Activity activity;
        final Dialog dialog;
        final JSONObject state;
        final Store store;
        final Progress progress;
        final Executor executor;
        final Handler ui;
        /**
         * Once set, run returns at once and is not rescheduled.
         */
        boolean ended;

        SaveSession(
            Activity activity,
            Dialog dialog,
            JSONObject state,
            Store store,
            Progress progress,
            Executor executor,
            Handler ui
        ) {
            this.activity = activity;
            this.dialog = dialog;
            this.state = state;
            this.store = store;
            this.progress = progress;
            this.executor = executor;
            this.ui = ui;
        }

        @Override
        public void run() {
            if (ended || !dialog.isShowing()) {
                return;
            }
            try {
                Bundle value = progress.snapshot();
                // Missing keys default to STARTING, prepare, 0 and an empty error. Progress is
                // clamped to 0–99 (120 becomes 99, −5 becomes 0), so 100 appears only on
                // SUCCEEDED.
                String state = value.getString("state", "STARTING");
                this.state.put("saveState", state)
                    .put("savePhase", value.getString("phase", "prepare"))
                    .put("saveProgress", Math.max(0f, Math.min(99f, value.getFloat("progress", 0f))))
                    .put("saveError", value.getString("error", ""));
                // On success busy stays true until the refreshed folder list arrives; then the
                // toast names the chosen folder when its name is known.
                if (state.equals("SUCCEEDED")) {
                    ended = true;
                    this.state.put("saveProgress", 100);
                    PlayerWebDialog.find(dialog).update(this.state);
                    executor.execute(() -> {
                        JSONArray folders = null;
                        String error = "";
                        try {
                            folders = store.folders();
                        } catch (Exception failure) {
                            error = code(failure);
                        }
                        String result = error;
                        JSONArray updated = folders;
                        ui.post(() -> {
                            if (!dialog.isShowing()) {
                                return;
                            }
                            try {
                                this.state.put("busy", false).put("libraryError", result);
                                if (updated != null) {
                                    this.state.put("folders", updated);
                                }
                            } catch (Exception ignored) {
                            }
                            PlayerWebDialog.find(dialog).update(this.state);
                            String folder = this.state.optString("selectedFolderName", "");
                            Toast.makeText(
                                activity,
                                WatchActions.text(
                                    "Сохранено в папку",
                                    "Qovluqda saxlanıldı",
                                    "Saved to folder"
                                ) + (folder.isEmpty() ? "" : ": " + folder),
                                Toast.LENGTH_LONG
                            ).show();
                        });
                    });
                    return;
                }
                // FAILED and CANCELLED end polling and clear busy; any other state keeps polling.
                if (state.equals("FAILED") || state.equals("CANCELLED")) {
                    ended = true;
                    this.state.put("busy", false);
                }
                PlayerWebDialog.find(dialog).update(this.state);
            } catch (Exception error) {
                // Any exception, such as a null snapshot, marks the save FAILED and stops polling.
                ended = true;
                try {
                    state.put("busy", false)
                        .put("saveState", "FAILED")
                        .put("saveError", error.getMessage() == null ? "" : error.getMessage());
                } catch (Exception ignored) {
                }
                PlayerWebDialog.find(dialog).update(state);
            }
            if (!ended) {
                ui.postDelayed(this, 350);
            }
        }
    }

    private static String code(Exception exception) {
        // Only the three known folder messages pass through; every other message, including a null
        // one, becomes LIBRARY_ERROR.
        String message = exception.getMessage();
        return "FOLDER_NAME".equals(message)
            || "FOLDER_DUPLICATE".equals(message)
            || "FOLDER_LIMIT".equals(message)
            ? message
            : "LIBRARY_ERROR";
    }

    private OfflineFolderDialog() {
    }
}
