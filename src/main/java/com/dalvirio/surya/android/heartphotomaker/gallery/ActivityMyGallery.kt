/*
 * Hosts one photo detail screen inside a layout with a banner-ad container. On first creation it
 * opens the last photo: through ImageItem's listing on Android 10 (Q) and above, or through
 * ImageUtils' file list below that, each with its own fragment type. Requests from either fragment
 * type for a listener get handlers that do nothing. On every resume it rechecks the premium
 * purchase, saves the result and then either hides the ad container or loads a banner. Pause and
 * destroy are forwarded to the same AdManager.
 */
package com.dalvirio.surya.android.heartphotomaker.gallery

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import ads.AdManager
import app.prefs.PrefsHelper
import androidx.appcompat.app.AppCompatActivity
import app.selvatra.ImageUtils
import app.util.ImageItem
import app.util.PurchaseManager
import com.dalvirio.surya.android.heartphotomaker.R

class ActivityMyGallery : AppCompatActivity(), MyGalleryDetailFragment.AttachListenerProvider, GalleryDetailFragment.DetailListenerProvider {

    private val adManager = AdManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.elevation = 0f

            // ActionBarの背景色をセット
            actionBar.setBackgroundDrawable(ColorDrawable(0x8833B5E5.toInt()))
        }

        setContentView(R.layout.activity_mygallery)
        // When the activity is restored, the fragment the system recreated is kept, so this
        // transaction runs only on first creation.
        if (savedInstanceState == null) {
            showGalleryFragment()
        }
    }

    override fun onDestroy() {
        adManager.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adManager.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        PurchaseManager.checkPurchaseState("premium_option", object : PurchaseManager.PurchaseStateCallback {
            override fun onResult(isPremium: Boolean) {
                PrefsHelper.putBoolean(applicationContext, "premium_option", isPremium)

                val adContainerView = findViewById<FrameLayout>(R.id.adContainer)
                // A premium user gets the container removed from the layout with GONE; anyone else
                // gets a banner loaded into it again on each resume.
                if (PrefsHelper.getBoolean(this@ActivityMyGallery, "premium_option")) {
                    adContainerView.visibility = View.GONE
                } else {
                    adManager.loadBanner(this@ActivityMyGallery, adContainerView)
                }
            }
        })
    }

    private fun showGalleryFragment() {
        // Popping inclusively from null clears every back-stack entry, so the detail fragment
        // becomes the only content.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val tx: FragmentTransaction = supportFragmentManager.beginTransaction()
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        // 最後の写真を表示
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            val photoCount = ImageItem.listImages(applicationContext).size
            // The index is the last position in the list: 5 photos give index 4. With no photos it
            // is -1, and that value is passed on unchanged.
            val fragment: Fragment = MyGalleryDetailFragment.newInstance(photoCount - 1)
            tx.replace(R.id.fragmentContainer, fragment, "FragmentMyGalleryDetailAfter10")
        } else {
            val photoCount = ImageUtils.listPhotoFiles().size
            val fragment: Fragment = GalleryDetailFragment.newInstance(photoCount - 1)
            tx.replace(R.id.fragmentContainer, fragment, GalleryDetailFragment.logTag)
        }

        tx.commit()
    }

    /**
     * Both providers return a fresh no-op instance on each call, so a fragment attaching triggers
     * no work in this activity.
     */
    override fun getDetailListener(): GalleryDetailFragment.DetailListener {
        return NoopGalleryListener()
    }

    override fun getAttachListener(): MyGalleryDetailFragment.AttachListener {
        return NoopAttachListener()
    }

    private class NoopGalleryListener : GalleryDetailFragment.DetailListener {
        override fun onFragmentAttached(fragment: GalleryDetailFragment) {
        }
    }

    private class NoopAttachListener : MyGalleryDetailFragment.AttachListener {
        override fun onFragmentAttached(fragment: MyGalleryDetailFragment) {
        }
    }
}
