/*
 * Presents the boutique discount page. DataProvider content fills the header, the discount labels
 * and the instructions, and a row of bar indicators tracks an ImageLooper cycling the switcher
 * images. The looper is created in onCreate, started in onResume, stopped in onPause and dropped
 * in onDestroy. A tap on an indicator stops it, jumps to the image index kept in that bar's tag
 * and starts it again.
 */
package com.dallatix.lamborghini.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children

import com.dallatix.extensions.convertDpToPixel
import com.dallatix.lamborghini.R
import com.dallatix.lamborghini.dataSource.DataProvider
import com.dallatix.lamborghini.support.AppPreference
import com.dallatix.lamborghini.support.ImageLooper
import com.dallatix.lamborghini.support.LamborghiniActivity
import com.dallatix.lamborghini.support.LamborghiniApplication

import kotlinx.android.synthetic.main.activity_boutique.*

class BoutiqueActivity : LamborghiniActivity() {
    private var imageLooperTop: ImageLooper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boutique)

        if (intent.getBooleanExtra("IS_FROM_NOTIFICATION", false)) {
            LamborghiniApplication.sendFirebaseEvent("Notifica Sconto Visualizzata")
        }

        val data = DataProvider.getBoutiqueViewModel()
        imageSwitcherTop.findViewById<TextView>(R.id.lblTitle).text = data.title
        imageSwitcherTop.findViewById<TextView>(R.id.lblSubtitle).text = data.subtitle
        // The first gallery item's description holds two texts around the literal separator $#*:
        // "20%$#*on all items" gives "20%" and "on all items". Without the separator both labels
        // show the whole description, and with no items both keep their layout text.
        data.galleryViewModel.itemViewModelList.getOrNull(0)?.let {
            lblPercentage.text = it.description.split("$#*").firstOrNull() ?: ""
            lblDiscount.text = it.description.split("$#*").lastOrNull() ?: ""
        }


        lblInstructions2.text = data.instruction2

        // One 40×4 dp bar per switcher image, all starting in the accent colour; the looper
        // callback then keeps only the current index in accent and paints the rest primary.
        data.imageSwitcher.itemViewModelList.forEachIndexed { index, itemViewModel ->
            val indicatorViewItem = View(indicatorContainer.context)
            val borderlayoutParameters = LinearLayout.LayoutParams(40.convertDpToPixel, 4.convertDpToPixel, 0f)
            indicatorViewItem.tag = index
            indicatorViewItem.layoutParams = borderlayoutParameters
            indicatorViewItem.setBackgroundColor(getColor(R.color.colorAccent))

            indicatorContainer.addView(indicatorViewItem)
        }

        imageLooperTop = ImageLooper(
            images = data.imageSwitcher.itemViewModelList.map { it.imagePath } as ArrayList<String>,
            imageSwitcher = imageSwitcher,
            listener = { index ->
                indicatorContainer.children.forEachIndexed { currentIndex, view ->
                    view.setBackgroundColor(getColor(if (index == currentIndex) R.color.colorAccent else R.color.colorPrimary))
                }
            }
        )

        for (index in 0 until indicatorContainer.childCount) {
            val childAt = indicatorContainer.getChildAt(index)
            childAt.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    imageLooperTop?.stopSwitch()
                    imageLooperTop?.setCurrentImageIndex(childAt.tag.toString().toInt())
                    imageLooperTop?.startSwitch()
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        imageLooperTop?.startSwitch()

        // Checked on every resume, so an unlock that happens while the page is paused shows on
        // return. INVISIBLE keeps the visit-museum block's space, while the instructions collapse
        // with GONE.
        if (!AppPreference.isBoutiqueUnlocked()) {
            LamborghiniApplication.sendFirebaseEvent("Sconto")
            visitMuseumLayout.visibility = View.VISIBLE
            lblInstructions2.visibility = View.GONE
        } else {
            visitMuseumLayout.visibility = View.INVISIBLE
            lblInstructions2.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        imageLooperTop?.stopSwitch()
    }

    override fun onDestroy() {
        super.onDestroy()
        imageLooperTop = null
    }
}
