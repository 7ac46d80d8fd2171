/*
 * A settings entry whose title and summary come from WatchActions.text in three variants and whose
 * click opens the offline screen.
 */
package app.syritix.player;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public final class OfflinePreference extends Preference {
    public OfflinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(WatchActions.text(
                "Офлайн · MIVO Tube", "Oflayn · MIVO Tube", "Offline · MIVO Tube"));
        setSummary(WatchActions.text(
                "Сохранённые видео и музыка без интернета",
                "İnternetsiz saxlanılmış video və musiqi",
                "Saved videos and music without internet"));
    }
    /**
     * Replaces the default click handling with a direct call to MivoAccess.openOffline.
     */
    @Override protected void onClick() {
        MivoAccess.openOffline(getContext());
    }
}
