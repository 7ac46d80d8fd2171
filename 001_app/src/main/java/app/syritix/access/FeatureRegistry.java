/*
 * Sorts feature keys into three fixed, unmodifiable sets (free, withheld and paid), which
 * AccessPolicy queries. In the lists shown no key sits in more than one set, and a key in none of
 * them is unknown. The sets are built once at class load and never change, so lookups from any
 * thread need no locking.
 */
package app.syritix.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FeatureRegistry {
  /**
   * These features are granted without any lease, because AccessPolicy.allows returns true for
   * them before it looks at the lease.
   */
  private static final Set<String> FREE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "core.watch.ad_free", "core.watch", "core.search", "core.channels",
      "core.navigation", "core.account.youtube", "core.install", "core.updates",
      "core.security", "core.licenses", "core.cancel", "core.files",
      "core.native_timer", "core.brand", "core.mivo_signin",
      "pelbetix.hide_ads", "pelbetix.video_ads",
      "pelbetix.custom_branding", "pelbetix.navigation_bar",
      "pelbetix.theme", "pelbetix.announcements", "pelbetix.enable_debugging",
      "pelbetix.spoof_device_dimensions",
      "pelbetix.check_watch_history_domain_name_resolution",
      "pelbetix.gmscore_support",
      "pelbetix.spoof_video_streams")));

  /**
   * AccessPolicy.allows refuses these features even with a valid TRIAL or PRO lease. allowsPaid
   * consults this set only through isKnown, so there a listed key still passes when the lease is
   * valid.
   */
  private static final Set<String> UNAVAILABLE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "pelbetix.copy_video_url",
      "pelbetix.remove_viewer_discretion_dialog",
      "pelbetix.add_more_double_tap_to_seek_length_options",
      "pelbetix.disable_double_tap_actions",
      "pelbetix.disable_haptic_feedback",
      "pelbetix.seekbar",
      "pelbetix.swipe_controls",
      "pelbetix.disable_auto_captions",
      "pelbetix.change_header",
      "pelbetix.hide_video_action_buttons",
      "pelbetix.hide_player_overlay_buttons",
      "pelbetix.change_form_factor",
      "pelbetix.hide_autoplay_preview",
      "pelbetix.hide_end_screen_cards",
      "pelbetix.hide_end_screen_suggested_video",
      "pelbetix.disable_fullscreen_ambient_mode",
      "pelbetix.hide_layout_components",
      "pelbetix.hide_info_cards",
      "pelbetix.hide_player_flyout_menu_items",
      "pelbetix.disable_player_popup_panels",
      "pelbetix.hide_related_video_overlay",
      "pelbetix.disable_rolling_number_animations",
      "pelbetix.hide_shorts_components",
      "pelbetix.disable_sign_in_to_tv_popup",
      "pelbetix.hide_timestamp",
      "pelbetix.miniplayer",
      "pelbetix.exit_fullscreen",
      "pelbetix.open_videos_fullscreen",
      "pelbetix.custom_player_overlay_opacity",
      "pelbetix.return_youtube_dislike",
      "pelbetix.shorts_autoplay",
      "pelbetix.dim_shorts_overlay",
      "pelbetix.open_shorts_in_regular_player",
      "pelbetix.spoof_app_version",
      "pelbetix.change_start_page",
      "pelbetix.disable_resuming_shorts_on_startup",
      "pelbetix.alternative_thumbnails",
      "pelbetix.bypass_image_region_restrictions",
      "pelbetix.pause_on_audio_interrupt",
      "pelbetix.bypass_url_redirects",
      "pelbetix.open_links_externally",
      "pelbetix.loop_video",
      "pelbetix.sanitize_sharing_links",
      "pelbetix.force_original_audio",
      "pelbetix.disable_video_codecs",
      "pelbetix.video_quality",
      "pelbetix.playback_speed")));

  /**
   * Paid features are reached only through the lease check, so they need a TRIAL or PRO lease that
   * is inside its time window.
   */
  private static final Set<String> PRO = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "download.video", "download.audio", "download.shorts", "download.clip",
      "playback.background", "playback.sponsor_skip", "download.quality.360",
      "download.quality.720", "download.quality.1080", "download.quality.1440",
      "download.quality.2160", "download.quality.4320",
      "pelbetix.downloads", "pelbetix.sponsorblock",
      "pelbetix.remove_background_playback_restrictions",
      "download.offline", "playback.sleep_timer", "playback.offline", "playback.autoplay")));

  /**
   * True for any key found in one of the three sets. A null or misspelled key gives false, which
   * allowsPaid treats as refusal.
   */
  public static boolean isKnown(String feature) {
    return FREE.contains(feature) || PRO.contains(feature) || UNAVAILABLE.contains(feature);
  }
  public static boolean isFree(String feature) { return FREE.contains(feature); }
  /**
   * This is not a membership test: any key outside UNAVAILABLE, including an unknown or misspelled
   * one, counts as available, so allows then relies on the lease alone.
   */
  public static boolean isAvailable(String feature) { return !UNAVAILABLE.contains(feature); }
  /**
   * Returns the shared unmodifiable set itself, so a caller that tries to add or remove a key gets
   * UnsupportedOperationException.
   */
  public static Set<String> protectedFree() { return FREE; }
  public static Set<String> controlledPro() { return PRO; }

  private FeatureRegistry() {}
}
