/*
 * The lite watch panel. In lite-watch mode (InlineDownloads.enableLiteWatch) the controller anchors
 * to the watch list's header item and reserves room below it; this panel stands in that room, in
 * the list's wrapper. It holds a video and a music download button, which go through
 * InlineDownloads.openLiteWatchDownload, and a WatchDownloadProgress row for each kind while
 * InlineDownloads.activeWatchProgress reports a running download. place() follows the header item
 * on every frame.
 */
package app.syritix.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.lang.ref.WeakReference;

final class LiteWatchPanel {
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private LinearLayout panel;
    private WatchDownloadProgress videoProgress, musicProgress;
    private ViewGroup list;
    private View header;
    /** Read when a button is tapped, so the buttons follow the video without being rebuilt. */
    private String videoId = "";
    private final int[] location = new int[2], wrapperLocation = new int[2];

    /** Shows the panel under anchor, the header item of watchList; a null anchor hides it. */
    void update(Activity host, ViewGroup watchList, View anchor, String videoId) {
        if (anchor == null || !(watchList.getParent() instanceof FrameLayout)) {
            hide();
            return;
        }
        FrameLayout wrapper = (FrameLayout) watchList.getParent();
        if (panel == null || panel.getParent() != wrapper || activity.get() != host) {
            hide();
            build(host, wrapper);
        }
        activity = new WeakReference<>(host);
        list = watchList;
        header = anchor;
        this.videoId = videoId;
        boolean light = ChromePalette.light(watchList);
        videoProgress.setLightTheme(light);
        musicProgress.setLightTheme(light);
        videoProgress.show(videoId, InlineDownloads.activeWatchProgress(host, videoId, false));
        musicProgress.show(videoId, InlineDownloads.activeWatchProgress(host, videoId, true));
        place();
    }

    boolean ownsHeaderItem(View view) {
        return view != null && view == header;
    }

    /** Pixels of the progress rows now shown, which the caller reserves below the header item. */
    int downloadProgressHeight() {
        return WatchDownloadProgress.visibleHeight(videoProgress) + WatchDownloadProgress.visibleHeight(musicProgress);
    }

    /** Puts the panel right below the header item, shown only while it fits inside the wrapper. */
    void place() {
        if (panel == null || !(panel.getParent() instanceof ViewGroup)) return;
        Activity host = activity.get();
        ViewGroup wrapper = (ViewGroup) panel.getParent();
        boolean visible = host != null && header != null && header.getParent() == list && header.isShown() &&
                host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                PersistentNavigation.isRegularVideoOpen() && !PersistentNavigation.isShortsOpen();
        if (visible) {
            wrapper.getLocationOnScreen(wrapperLocation);
            header.getLocationOnScreen(location);
            int top = location[1] + header.getHeight() - wrapperLocation[1];
            panel.setY(top);
            visible = top >= 0 && top + panel.getHeight() <= wrapper.getHeight();
        }
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && wrapper.indexOfChild(panel) != wrapper.getChildCount() - 1) panel.bringToFront();
    }

    void hide() {
        if (panel != null && panel.getParent() instanceof ViewGroup)
            ((ViewGroup) panel.getParent()).removeView(panel);
        panel = null;
        videoProgress = musicProgress = null;
        list = null;
        header = null;
    }

    private void build(Activity host, FrameLayout wrapper) {
        panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setTag("MIVO_LITE_WATCH_PANEL");
        panel.setElevation(WatchActions.dp(host, 6));
        LinearLayout buttons = new LinearLayout(host);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(WatchActions.dp(host, 8), WatchActions.dp(host, 4), WatchActions.dp(host, 8), WatchActions.dp(host, 4));
        LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        cell.setMargins(WatchActions.dp(host, 3), 0, WatchActions.dp(host, 3), 0);
        buttons.addView(new Button(host, false), cell);
        buttons.addView(new Button(host, true), new LinearLayout.LayoutParams(cell));
        panel.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WatchActions.dp(host, 51)));
        videoProgress = new WatchDownloadProgress(host, false);
        musicProgress = new WatchDownloadProgress(host, true);
        panel.addView(videoProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WatchActions.dp(host, 30)));
        panel.addView(musicProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WatchActions.dp(host, 30)));
        wrapper.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A download button: the LiteWatchIcons video or music shape with its label. */
    private final class Button extends View {
        private final boolean music;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Button(Activity host, boolean music) {
            super(host);
            this.music = music;
            setTag(music ? "MIVO_LITE_MUSIC" : "MIVO_LITE_VIDEO");
            setClickable(true);
            setFocusable(true);
            setContentDescription(label());
            setOnClickListener(view -> InlineDownloads.openLiteWatchDownload(host, videoId, music));
        }

        private String label() {
            return music ? WatchActions.text("Скачать музыку", "Musiqi yüklə", "Download music")
                    : WatchActions.text("Скачать видео", "Video yüklə", "Download video");
        }

        @Override protected void onDraw(Canvas canvas) {
            Context context = getContext();
            float icon = WatchActions.dp(context, 19), gap = WatchActions.dp(context, 6);
            paint.setColor(ChromePalette.light(this) ? 0x1F5D398B : 0x33A879E8);
            float radius = WatchActions.dp(context, 12);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
            paint.setColor(ChromePalette.light(this) ? 0xFF5D398B : 0xFFF2F2FF);
            paint.setTextSize(WatchActions.dp(context, 12));
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            String text = label();
            float block = icon + gap + paint.measureText(text), left = (getWidth() - block) / 2f;
            LiteWatchIcons.draw(canvas, music ? LiteWatchIcons.MUSIC : LiteWatchIcons.VIDEO,
                    left + icon / 2f, getHeight() / 2f, icon);
            canvas.drawText(text, left + icon + gap, getHeight() / 2f + paint.getTextSize() / 3f, paint);
        }
    }
}
