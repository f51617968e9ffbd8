/*
 * Smoke tests run the real MainActivity under Robolectric, covering the start screen, the
 * generated view binding for dialog rows, the icon-option list adapter and the generated use-case
 * factory. Each UI test begins from startApp, which clears cached library statics before building
 * the activity, so tests do not share state through them.
 */
package com.sellarix.paltoscan

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.sellarix.paltoscan.core.ui.DialogIconOption
import com.sellarix.paltoscan.core.ui.IconOptionAdapter
import com.sellarix.paltoscan.databinding.DialogIconListItemBinding
import com.sellarix.paltoscan.domain.repository.ImageRecognitionRepository
import com.sellarix.paltoscan.domain.usecase.ClassifyImageUseCase_Factory
import com.sellarix.paltoscan.features.history.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun mainActivityOpensTheHistoryScreen() {
        val activity = startApp()
        // The empty-history text turning visible means the history load has finished, and only
        // then is the navigation destination checked.
        waitUntil { (activity.shownFragment as? HistoryFragment)?.binding?.noHistoryTextView?.visibility == View.VISIBLE }
        assertEquals(R.id.historyFragment, activity.navController.currentDestination?.id)
    }

    @Test
    fun dialogItemBindingBindsTheLayoutAndNamesAMissingView() {
        val activity = startApp()
        val binding = DialogIconListItemBinding.inflate(LayoutInflater.from(activity))
        assertSame(binding.tvOptionTitle, binding.root.findViewById<TextView>(R.id.tvOptionTitle))
        assertSame(binding.cardIconContainer, binding.ivOptionThumb.parent)

        (binding.tvOptionSubtitle.parent as ViewGroup).removeView(binding.tvOptionSubtitle)
        // With tvOptionSubtitle removed, bind fails on that lookup, and the exception message ends
        // with the missing view's id name.
        val error = assertThrows(NullPointerException::class.java) { DialogIconListItemBinding.bind(binding.root) }
        assertTrue(error.message!!.endsWith("id/tvOptionSubtitle"))
    }

    @Test
    fun iconOptionRowsShowSubtitleThumbnailOrIcon() {
        val activity = startApp()
        val thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val recycled = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { recycle() }
        // The first option has a blank subtitle and no thumbnail, and the second has a thumbnail
        // and no icon. The third has an icon plus a recycled thumbnail, which must be treated as
        // absent.
        val adapter = IconOptionAdapter(activity, listOf(
            DialogIconOption("Compartir", " ", android.R.drawable.ic_menu_share),
            DialogIconOption("Foto", "Con miniatura", thumbnail = thumbnail),
            DialogIconOption("Reciclada", "Sin miniatura", android.R.drawable.ic_menu_view, thumbnail = recycled)
        ))
        val parent = FrameLayout(activity)
        // With a null convertView, a fresh row is inflated.
        val first = adapter.getView(0, null, parent)
        assertEquals(View.GONE, first.findViewById<TextView>(R.id.tvOptionSubtitle).visibility)
        assertEquals(View.VISIBLE, first.findViewById<ImageView>(R.id.ivOptionIcon).visibility)

        // A reused row must switch from icon to thumbnail and back.
        val second = adapter.getView(1, first, parent)
        assertEquals(View.VISIBLE, second.findViewById<TextView>(R.id.tvOptionSubtitle).visibility)
        assertEquals(View.VISIBLE, second.findViewById<ImageView>(R.id.ivOptionThumb).visibility)
        assertEquals(View.GONE, second.findViewById<ImageView>(R.id.ivOptionIcon).visibility)
        val third = adapter.getView(2, second, parent)
        assertEquals(View.GONE, third.findViewById<ImageView>(R.id.ivOptionThumb).visibility)
        assertEquals(View.VISIBLE, third.findViewById<ImageView>(R.id.ivOptionIcon).visibility)
    }

    @Test
    fun classifyImageFactoryAsksItsProviderEachTime() {
        var calls = 0
        val factory = ClassifyImageUseCase_Factory.create { calls++; object : ImageRecognitionRepository {} }
        // Two get calls yield two distinct instances and two provider calls, so the factory caches
        // neither the repository nor the use case.
        assertNotSame(factory.get(), factory.get())
        assertEquals(2, calls)
    }
}
