/*
 * Hosts a camera fragment under a tinted action bar above an ad area. onCreate sets up the bar and
 * layout, and it adds the fragment only on a fresh start. onResume keeps the screen on and checks
 * the premium purchase state, while onPause and onDestroy undo the screen lock and the ad.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import ads.AdManager
import com.dalvirio.surya.android.heartphotomaker.R
import app.selvatra.MediaUtils
import app.prefs.PrefsHelper
import app.util.PurchaseManager

class ActivityCamera : AppCompatActivity(), CameraFragment.CameraCallbackProvider {

    val adManager = AdManager()

    /**
     * Each read returns a new callback whose methods do nothing, so the fragment's resume and
     * attach calls have no effect here.
     */
    override val cameraCallback: CameraFragment.CameraCallback
        get() = NoOpCallbacks()

    class NoOpCallbacks : CameraFragment.CameraCallback {

        override fun onResume() {
        }

        override fun attachFragment(cameraFragment: CameraFragment) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            @Suppress("DEPRECATION")
            actionBar.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.actionbar_colorPrimary)))
            actionBar.elevation = 0f
        }

        setContentView(R.layout.activity_camera)

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second camera fragment.
        if (savedInstanceState == null) {
            addCameraFragment()
        }
    }

    override fun onDestroy() {
        adManager.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        MediaUtils.setKeepScreenOn(this, false)
        adManager.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        MediaUtils.setKeepScreenOn(this, true)
        // The paid flag is stored first and then read back, so the ad choice follows the stored
        // preference: premium hides the container, otherwise a banner is attached.
        PurchaseManager.checkPurchaseState("premium_option", object : PurchaseManager.PurchaseStateCallback {
            override fun onResult(paid: Boolean) {
                PrefsHelper.setBoolean(applicationContext, "premium_option", paid)

                val adContainer = findViewById<FrameLayout>(R.id.adContainer)
                if (PrefsHelper.getBoolean(this@ActivityCamera, "premium_option")) {
                    adContainer.visibility = View.GONE
                } else{
                    //広告の初期化
                    adManager.attachBanner(this@ActivityCamera, adContainer)
                }
            }
        })
    }

    fun addCameraFragment() {
        supportFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            // replace clears anything already in the container and registers the new fragment
            // under CameraFragment.logTag.
            replace(R.id.fragmentContainer, CameraFragment.newInstance(), CameraFragment.logTag)
            commit()
        }
    }
}
