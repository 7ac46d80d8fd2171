/*
 * Checks three pieces of the player's added views under Robolectric, with native graphics so that
 * drawn pixels can be read back. Icons are drawn into small bitmaps and compared pixel by pixel.
 * The lite watch panel is added beside a fake watch list and must sit directly under its header
 * item. The owner navigation swaps a tab's icon on every update and must give back what the player
 * last set when it is disposed.
 */
package app.syritix.player

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.syritix.stubs.PlayerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerViewsTest {
    @Test
    fun everyIconTheCallersAskForIsDrawnAndTheTypesDiffer() {
        // Types 1 through 6 are each drawn alone into a fresh, transparent 48 by 48 bitmap, with
        // 24, 24 and 40 passed to the draw call.
        val centres = (1..6).map { type ->
            val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
            MivoIcons.draw(Canvas(bitmap), type, 24f, 24f, 40f)
            val pixels = IntArray(48 * 48).also { bitmap.getPixels(it, 0, 48, 0, 0, 48, 48) }
            // Any pixel with a non-zero alpha counts as drawn.
            assertTrue("type $type draws nothing", pixels.any { Color.alpha(it) > 0 })
            pixels.toList()
        }
        // Six distinct pixel lists means that no two types produce the same image.
        assertEquals(6, centres.toSet().size)
        val nothing = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        // Type 9 lies outside 1..6, so it must leave every pixel transparent.
        MivoIcons.draw(Canvas(nothing), 9, 24f, 24f, 40f)
        assertFalse(IntArray(48 * 48).also { nothing.getPixels(it, 0, 48, 0, 0, 48, 48) }.any { Color.alpha(it) > 0 })
    }

    @Test
    fun theLitePanelStandsBelowTheHeaderItemOfTheWatchList() {
        // A new process: no scene seen yet, no Short open.
        PersistentNavigation::class.java.getDeclaredField("sceneKnown").apply { isAccessible = true }.setBoolean(null, false)
        // Sets "not in a Short" and a maximized watch player before the panel's update reads them.
        PersistentNavigation.onShortsState(false)
        PersistentNavigation.onPlayerType(PlayerStandIn.PlayerType.WATCH_WHILE_MAXIMIZED)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wrapper = FrameLayout(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val header = View(activity)
        list.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, 120))
        list.addView(View(activity), LinearLayout.LayoutParams(MATCH_PARENT, 600))
        wrapper.addView(list, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        activity.setContentView(wrapper, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val panel = LiteWatchPanel()
        panel.update(activity, list, header, "abcdefghijk")
        // single fails if the update added no tagged panel to the wrapper, or more than one.
        val added = (0 until wrapper.childCount).map(wrapper::getChildAt).single { it.tag == "MIVO_LITE_WATCH_PANEL" }
        assertTrue(panel.ownsHeaderItem(header))
        assertFalse(panel.ownsHeaderItem(list))
        assertEquals(0, panel.downloadProgressHeight())
        // The views need a measured and laid-out size before place can read where the header ends.
        wrapper.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        wrapper.layout(0, 0, 400, 800)
        panel.place()
        // The header is the list's first child and is 120 pixels tall, so the panel's top must be
        // at 120.
        assertEquals(120f, added.y)
        assertEquals(View.VISIBLE, added.visibility)
        assertNotNull(added.findViewWithTag<View>("MIVO_LITE_VIDEO"))
        assertNotNull(added.findViewWithTag<View>("MIVO_LITE_MUSIC"))

        // With no header item, the panel takes itself out of the wrapper.
        panel.update(activity, list, null, "abcdefghijk")
        assertNull((0 until wrapper.childCount).map(wrapper::getChildAt).firstOrNull { it.tag == "MIVO_LITE_WATCH_PANEL" })
    }

    @Test
    fun aTabIconThePlayerSetsAgainGetsItsOwnPaddingAndScaleBackOnDispose() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tab = LinearLayout(activity)
        val icon = ImageView(activity).apply { setPadding(4, 4, 4, 4); scaleType = ImageView.ScaleType.FIT_XY }
        tab.addView(icon, LinearLayout.LayoutParams(40, 40))
        activity.setContentView(tab, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        tab.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY))
        tab.layout(0, 0, 400, 56)
        val navigation = OwnerNavigation()
        navigation.update(mapOf(tab to "HOME"))
        // The player sets its icon again; the next frame swaps it once more.
        val again = ColorDrawable(Color.RED)
        // Replacing the drawable stands for the player setting its icon again; the second update
        // must swap in the Icon once more.
        icon.setImageDrawable(again)
        navigation.update(mapOf(tab to "HOME"))
        assertTrue(icon.drawable is OwnerNavigation.Icon)
        navigation.dispose()
        // Dispose restores the drawable the player set last, not the first one, along with the
        // padding of 4 and FIT_XY from before the first update.
        assertEquals(again, icon.drawable)
        assertEquals(4, icon.paddingTop)
        assertEquals(ImageView.ScaleType.FIT_XY, icon.scaleType)
    }
}
