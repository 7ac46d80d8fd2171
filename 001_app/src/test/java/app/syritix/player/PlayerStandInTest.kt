/*
 * Drives the extension's views and dialogs inside a PlayerStandIn activity under Robolectric with
 * native graphics. player marks the current release unless told not to, installs PlayerHost, and
 * registers MivoInlineProvider under app.syritix.tube.inline. It then starts the activity with
 * window focus. Tests that need the manager's answers wrap provider.call in small interfaces
 * handed to the dialogs, because the extension's own calls fail its manager signature check. views
 * flattens the view tree depth first and texts gathers TextView text, so assertions can poll for
 * tags, classes or labels anywhere in a window.
 */
package app.syritix.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.pelbetix.manager.mivo.MivoInlineProvider
import app.syritix.start.PlayerHost
import app.syritix.stubs.PlayerStandIn
import app.syritix.test.Page
import app.syritix.test.Screen
import app.syritix.web.DownloadAvailabilityPolicy
import app.syritix.web.DownloadUnavailableDialog
import app.syritix.web.MivoLanguageStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The extension on the player stand-in. Its own provider calls stop at the manager certificate
 * pin here, so the tests that need the provider's answers begin behind that check and hand the
 * extension the real MivoInlineProvider's replies.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerStandInTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * player sets this field, so a test must call player() before it uses the provider.
     */
    private lateinit var provider: MivoInlineProvider

    /**
     * The offline test passes false to skip Page.currentRelease.
     */
    private fun player(online: Boolean = true): PlayerStandIn {
        if (online) Page.currentRelease()
        PlayerHost.install()
        provider = Robolectric.setupContentProvider(MivoInlineProvider::class.java, "app.syritix.tube.inline")
        return Robolectric.buildActivity(PlayerStandIn::class.java).setup().windowFocusChanged(true).get()
    }

    /**
     * Lists the view itself, then each child's subtree in index order; a view that is not a group
     * ends the recursion.
     */
    private fun views(view: View): List<View> = listOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = views(view).mapNotNull { (it as? TextView)?.text?.toString() }

    @Test
    fun startingThePlayerAttachesTheExtensionToItsScreens() {
        val player = player()
        // Waits for a visible language globe before opening the watch screen.
        Screen.runUntil { views(player.window.decorView).any { it is LanguageChip.Globe && it.isShown } }
        player.openWatch()
        // Tags the extension adds to the watch screen; all four must be present.
        val added = listOf("MIVO_SAVE_OFFLINE", "MIVO_SLEEP_TIMER", "MIVO_SUPPORT", "MIVO_INLINE_DOWNLOADS")
        Screen.runUntil { views(player.window.decorView).mapNotNull { it.tag as? String }.containsAll(added) }
        // The extension's own check throws here, and its message is fixed.
        assertEquals("MIVO manager signature mismatch",
            runCatching { MivoAccess.verifyManager(player) }.exceptionOrNull()!!.message)
    }

    @Test
    fun aLanguageChosenInADialogIsSavedByTheManagerAndApplied() {
        val player = player()
        // Both methods call ui.language; save passes the language as the argument and returns the
        // stored value.
        val languages = object : PlayerWebDialog.Languages {
            override fun read(activity: Activity) = provider.call("ui.language", null, null)!!.getString("lang")!!
            override fun save(activity: Activity, language: String) = provider.call("ui.language", language, null)!!.getString("lang")!!
        }
        val dialog = PlayerWebDialog.show(player, "timer", JSONObject(), { _, _, _ -> }, languages)
        val web = Page.web(dialog)
        assertEquals("en", Page.state(web).getString("lang"))
        Page.send(web, "language", JSONObject().put("lang", "az"))
        assertEquals("az", Page.state(web).getString("lang"))
        // The provider has stored the choice where MivoLanguageStore reads it.
        assertEquals("az", MivoLanguageStore.read(application))
    }

    @Test
    fun theProfileDialogShowsThatNoOneIsSignedIn() {
        val player = player()
        // Before the dialog opens, the provider reports no sign-in.
        assertFalse(provider.call("profile.read", null, null)!!.getBoolean("signedIn"))
        ProfileDialog.show(player)
        val dialog = ShadowDialog.getLatestDialog()
        // The profile load fails and the dialog says so.
        Screen.runUntil { texts(dialog.window!!.decorView).any { it.startsWith("Could not load your profile") } }
        assertTrue(texts(dialog.window!!.decorView).contains("Open account"))
    }

    @Test
    fun aShortGetsTheDownloadButtonInTheNavigationBar() {
        val player = player()
        player.openShorts()
        val pivot = player.findViewById<ViewGroup>(PlayerStandIn.id("pivot_bar"))!!
        // Matched by the binary name of the nested ShortsButton class.
        Screen.runUntil { views(pivot).any { it.javaClass.name == "app.syritix.player.InlineDownloads\$ShortsButton" && it.isShown } }
        assertTrue(PersistentNavigation.isShortsOpen())
        // A tap asks the manager first; here that stops at its certificate check, and nothing breaks.
        views(pivot).first { it.javaClass.name == "app.syritix.player.InlineDownloads\$ShortsButton" }.performClick()
        // The condition never holds, so this only lets the looper run for 1 s; runCatching absorbs
        // the timeout.
        runCatching { Screen.runUntil(1_000) { false } }
        assertFalse(player.isFinishing)
    }

    @Test
    fun downloadsOffGiveTheUnavailableNotice() {
        val player = player()
        val answer = provider.call("access", "download.video", null)!!
        assertTrue(DownloadAvailabilityPolicy.unavailable("download.video", answer))
        // The lang in the access reply picks the language of the notice.
        DownloadUnavailableDialog.show(player, answer.getString("lang"))
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Downloads unavailable"))
    }

    @Test
    fun theFolderPickerListsTheAppsFoldersAndCreatesOne() {
        val player = player()
        val store = object : OfflineFolderDialog.Store {
            override fun folders() = JSONArray(provider.call("folders", null, null)!!.getString("folders"))
            override fun create(name: String) = JSONArray(provider.call("folder.create", name, null)!!.getString("folders"))
        }
        val dialog = OfflineFolderDialog.show(player, store, {}, { Bundle() }, Runnable::run)
        val web = Page.web(dialog)
        Screen.runUntil { Page.state(web).has("folders") }
        // The first listed folder has an empty id.
        assertEquals("", Page.state(web).getJSONArray("folders").getJSONObject(0).getString("id"))
        Page.send(web, "folder.create", JSONObject().put("name", "Trips"))
        // After create the list has two entries, and the new one comes second with a non-empty id.
        Screen.runUntil { Page.state(web).getJSONArray("folders").length() == 2 }
        val trips = Page.state(web).getJSONArray("folders").getJSONObject(1)
        assertEquals("Trips", trips.getString("name"))
        assertTrue(trips.getString("id").isNotEmpty())
    }

    @Test
    fun withoutANetworkTheOfflineTabTakesTheSubscriptionsPlace() {
        // A new process: the extension listens to this device's network afresh.
        OfflineNavigation::class.java.getDeclaredField("listening").apply { isAccessible = true }.setBoolean(null, false)
        val player = player(online = false)
        assertTrue(OfflineNavigation.isOffline())
        val subscriptions = player.tabs.getValue(PlayerStandIn.Tab.SUBSCRIPTIONS)
        val pivot = player.findViewById<ViewGroup>(PlayerStandIn.id("pivot_bar"))!!
        // What the navigation controller does on each frame of the home feed.
        val navigation = OfflineNavigation()
        // Passes a map from each tab view to its name, plus the current offline flag.
        navigation.update(player, pivot, mapOf(subscriptions to "SUBSCRIPTIONS"), OfflineNavigation.isOffline())
        assertTrue(views(pivot).any { it is OfflineNavigation.OfflineTab && it.visibility == View.VISIBLE })
        assertEquals(View.GONE, subscriptions.visibility)
        // With false the offline tab is removed and the subscriptions tab shows again.
        navigation.update(player, pivot, mapOf(subscriptions to "SUBSCRIPTIONS"), false)
        assertFalse(views(pivot).any { it is OfflineNavigation.OfflineTab })
        assertEquals(View.VISIBLE, subscriptions.visibility)
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp")
    fun aProHeaderDrawsItsBadge() {
        val player = player()
        Screen.runUntil { views(player.window.decorView).any { it is HeaderStatus } }
        // Behind the certificate pin: the header state that a PRO reply leaves in the extension's cache.
        val now = SystemClock.elapsedRealtime()
        fun cache(name: String) = MivoAccess::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Status PRO with one hour (3,600,000 ms) remaining, counted from now.
        cache("header").set(null, Bundle().apply { putString("status", "PRO"); putLong("remaining", 3_600_000); putLong("anchor", now) })
        // PRO counts as verified for 15 s from now.
        cache("proVerifiedUntil").setLong(null, now + 15_000)
        val badge = views(player.window.decorView).first { it is HeaderStatus } as HeaderStatus
        Screen.runUntil { badge.active && badge.isShown && badge.width > 0 }
        val bitmap = Bitmap.createBitmap(badge.width, badge.height, Bitmap.Config.ARGB_8888)
        badge.draw(Canvas(bitmap))
        assertNotNull(HeaderStatus::class.java.getDeclaredField("proBitmap").apply { isAccessible = true }.get(badge))
        // Any pixel with alpha above zero shows that the badge drew something.
        assertTrue(IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.any { Color.alpha(it) > 0 })
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp")
    fun theFeedKeepsItsHeaderAndRailAtTheStartAndTheTabsTakeTheOwnIcons() {
        val player = player()
        val results = player.findViewById<View>(PlayerStandIn.id("results"))!!
        Screen.runUntil { !results.isNestedScrollingEnabled }
        val rail = (player.findViewById<ViewGroup>(PlayerStandIn.id("filter_bar"))!!).getChildAt(0)
        // The rail is scrolled 200 px once it can scroll; the wait below passes only after it is
        // back at its start.
        Screen.runUntil { rail.canScrollHorizontally(1) }
        rail.scrollBy(200, 0)
        Screen.runUntil { !rail.canScrollHorizontally(-1) }
        val home = player.tabs.getValue(PlayerStandIn.Tab.HOME) as ViewGroup
        Screen.runUntil { (home.getChildAt(0) as ImageView).drawable.javaClass.name == "app.syritix.player.OwnerNavigation\$Icon" }
        // The tab's second child is hidden by alpha 0.
        assertEquals(0f, home.getChildAt(1).alpha)
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp")
    fun aTapOnHomeOverAWatchPageCollapsesThePlayerAndOpensTheFeed() {
        val player = player()
        player.openWatch()
        // Gives the watch page 500 ms to settle; the timeout is ignored.
        runCatching { Screen.runUntil(500) { false } }
        val home = player.tabs.getValue(PlayerStandIn.Tab.HOME)
        val at = IntArray(2).also { home.getLocationOnScreen(it) }
        // The centre of the Home tab in screen coordinates.
        val x = at[0] + home.width / 2f
        val y = at[1] + home.height / 2f
        val pivot = player.findViewById<ViewGroup>(PlayerStandIn.id("pivot_bar"))!!
        val collapse = player.findViewById<View>(PlayerStandIn.id("player_collapse_button"))!!
        var collapsed = false
        collapse.setOnClickListener { collapsed = true }
        // The pivot bar must consume both the down and the up event.
        assertTrue(pivot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)))
        assertTrue(pivot.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0)))
        // The extension took the touch: the player collapses first, then the tab is clicked.
        assertTrue(collapsed)
        Screen.runUntil { player.findViewById<View>(PlayerStandIn.id("results"))!!.isShown }
        assertFalse(PersistentNavigation.isRegularVideoOpen())
    }

    @Test
    fun aShortLeftWithItsSceneClosesForTheDownloadsAndAReopenedOneWaitsForItsResponse() {
        val player = player()
        player.openShorts()
        // Waits until the Short's id is known.
        Screen.runUntil { InlineDownloads.currentShortsId() == PlayerStandIn.SHORT }
        // The player leaves the Short for a screen that holds neither scene, and says so.
        listOf("reel_watch_fragment_root", "watch_player").forEach { name ->
            player.findViewById<View>(PlayerStandIn.id(name))!!.let { (it.parent as ViewGroup).removeView(it) }
        }
        // The player reports that it left Shorts.
        PersistentNavigation.onShortsState(false)
        Screen.runUntil { !PersistentNavigation.isShortsOpen() }
        // The same Short opens again; its player response has not come yet.
        PersistentNavigation.onShortsState(true)
        assertTrue(PersistentNavigation.isShortsOpen())
        // The reopened Short has no id until its response arrives.
        assertEquals("", InlineDownloads.currentShortsId())
    }

    /**
     * onPlayerType receives this constant, whose name matches the player's fullscreen type.
     */
    private enum class Player { WATCH_WHILE_FULLSCREEN }

    @Test
    @Config(qualifiers = "w400dp-h860dp")
    fun theBarPinnedInPortraitDropsItsOffsetInFullscreen() {
        val player = player()
        val footer = player.findViewById<View>(PlayerStandIn.id("bottom_bar_container"))!!
        // The player's layout leaves room below the bar, which pinning closes.
        (footer.parent as View).setPadding(0, 0, 0, 40)
        Screen.runUntil { footer.translationY == 40f }
        PersistentNavigation.onPlayerType(Player.WATCH_WHILE_FULLSCREEN)
        // In fullscreen the offset goes back to 0.
        Screen.runUntil(5_000) { footer.translationY == 0f }
    }
}
