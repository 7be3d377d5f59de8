/*
 * Hosts the title screen and connects its fragments and dialogs, which get their listeners through
 * the provider interfaces this activity implements. Both the continue and new-guide listeners
 * start ActivityCreate with request code 1. A RESULT_OK returned from it refreshes the
 * TitleFragment thumbnail. Every onResume checks the purchase state, stores it under
 * "premium_option", and then hides or loads the ad. The back key reads that stored flag to decide
 * between leaving at once and showing an exit ad fragment.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import ads.AdManager
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import config.AdInitializer
import app.config.AppConstants
import app.prefs.PrefsHelper
import exitdialog.ExitAdFragment
import app.selvatra.ConsentManager
import app.selvatra.RemoteConfigHelper
import app.util.PurchaseManager
import app.util.UpdateChecker

/**
 * タイトル画面
 */
class ActivityTitle : AppCompatActivity(), TitleFragment.ListenerProvider,
    InitialSettingFragment.GuideListenerProvider, HandDrawDialog.HandDrawHost,
    SymbolInputDialog.SymbolListenerProvider {

    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK refreshes the thumbnail whatever the request code; it depends on
        // TitleFragment being present under TitleFragment.TAG, which showTitleFragment sets up.
        if (resultCode == RESULT_OK) {
            val titleFragment: TitleFragment? =
                supportFragmentManager.findFragmentByTag(TitleFragment.TAG) as TitleFragment?
            titleFragment!!.refreshThumbnail(true)
        }
    }

    override fun onBackPressed() {
        // The flag is the one stored by the purchase check in onResume.
        if (PrefsHelper.getBoolean(applicationContext, "premium_option")) {
            super.onBackPressed()
        } else {
            // For non-premium users back does not finish here; it adds a fragment with no
            // container that takes over the exit flow.
            val bundle = Bundle()
            bundle.putBoolean("debugging", AppConstants.DEBUG)
            bundle.putString("adUnitId", "ca-app-pub-0000000000000000/0000000000")
            val fragment: Fragment = ExitAdFragment()
            fragment.arguments = bundle
            supportFragmentManager
                .beginTransaction()
                .add(fragment, "exitad")
                .commit()
        }
    }

    /**
     * Each read of this property builds a new listener object.
     */
    override val listener: TitleFragment.TitleListener
        get() = object : TitleFragment.TitleListener {
            override fun onFragmentAttached(fragment: TitleFragment) {}
            override fun onContinue(imageInfo: ImageInfo2?) {
                val intent = Intent(this@ActivityTitle, ActivityCreate::class.java)
                    .putExtra("create_new", false)
                    .putExtra("image_info", imageInfo)
                // create_new is false here and true in onGuideCreated, so ActivityCreate can tell
                // continuing from starting a new guide.
                startActivityForResult(intent, 1)
            }
        }

    private val adManager = AdManager()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        actionBar?.setHomeButtonEnabled(false)
        actionBar?.setDisplayShowHomeEnabled(false)
        actionBar?.elevation = 0f
        setContentView(R.layout.activity_title)
        // Only on first creation; after re-creation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            showTitleFragment()
        }
        ConsentManager().requestConsent(this)
        AdInitializer.initialize(this)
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
        // This runs on every resume, so the update prompt and the purchase check repeat each time
        // the screen returns.
        UpdateChecker().showUpdateDialogIfNeeded(
            this,
            RemoteConfigHelper.getForceUpdateVersion(),
            2378,
            packageName
        )

        // 購入判定チェック
        PurchaseManager.checkPurchaseState(
            "premium_option",
            object : PurchaseManager.PurchaseStateCallback {
                override fun onResult(premium: Boolean) {
                    PrefsHelper.putBoolean(
                        applicationContext,
                        "premium_option",
                        premium
                    )

                    // Premium users get the ad container hidden; everyone else has an ad loaded
                    // into it.
                    val container = findViewById<FrameLayout>(R.id.adContainer)
                    if (PrefsHelper.getBoolean(
                            applicationContext,
                            "premium_option"
                        )
                    ) {
                        container.visibility = View.GONE
                    } else {
                        adManager.loadAd(this@ActivityTitle, container)
                    }
                }
            })
    }

    override val guideListener: InitialSettingFragment.GuideListener
        get() = object : InitialSettingFragment.GuideListener {
            override fun bindFragment(fragment: InitialSettingFragment) {
                // Do nothing.
            }

            override fun onGuideCreated(param: ImageInfo2) {
                val intent = Intent(this@ActivityTitle, ActivityCreate::class.java)
                    .putExtra("create_new", true)
                    .putExtra("image_info", param)
                startActivityForResult(intent, 1)
            }
        }

    /**
     * タイトル画面表示
     */
    fun showTitleFragment() {
        // The whole back stack is cleared first, so the title fragment is always the only entry.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.replace(R.id.fragmentContainer, TitleFragment.newInstance(), TitleFragment.TAG)
        transaction.commit()
    }

    override val handDrawListener: HandDrawDialog.HandDrawListener
        get() = object : HandDrawDialog.HandDrawListener {
            override fun onAttached(dialog: HandDrawDialog) {
                // Do nothing.
            }

            override fun onConfirmed() {
                // If no fragment has this tag the call is skipped, because the safe call only runs
                // on a non-null fragment.
                val fragment = supportFragmentManager.findFragmentByTag(InitialSettingFragment.TAG)
                (fragment as InitialSettingFragment?)?.showHandWriting()
            }
        }

    override val symbolListener: SymbolInputDialog.SymbolListener
        get() = object : SymbolInputDialog.SymbolListener {
            override fun attachDialog(dialog: SymbolInputDialog) {
                // Do nothing.
            }

            override fun onSymbolSubmitted(symbol: String) {
                // The symbol is handed to InitialSettingFragment if one is present under its tag;
                // otherwise nothing happens.
                val fragment = supportFragmentManager.findFragmentByTag(InitialSettingFragment.TAG)
                (fragment as InitialSettingFragment?)?.onSymbolEntered(symbol)
            }
        }
}
