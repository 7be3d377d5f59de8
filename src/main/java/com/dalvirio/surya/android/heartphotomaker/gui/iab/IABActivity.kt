/*
 * Shows the premium option: a fixed list of what it unlocks, its store title and price in the
 * action bar, and a button that starts the purchase. On each onResume, PurchaseManager checks
 * whether the option is owned, the answer is written to PrefsHelper, and only then does
 * loadProductInfo query the title and price, so the subtitle and button read the fresh flag. Every
 * purchase outcome, whether success, cancel or error, ends in updatePurchaseButton, which labels
 * and enables the button from that same stored flag.
 */
package com.dalvirio.surya.android.heartphotomaker.gui.iab

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.selvatra.MediaUtils
import app.util.Logger
import app.util.PurchaseManager

import com.dalvirio.surya.android.heartphotomaker.R

import app.prefs.PrefsHelper

class IABActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * One row of the feature list: a title, a description and a drawable resource id for the icon.
     */
    private class FeatureItem(val title: String, val description: String, val iconRes: Int)

    /**
     * Passes 0 as the row layout because getView inflates iab_rows itself.
     */
    private class FeatureAdapter(context: Context) : ArrayAdapter<FeatureItem>(context, 0) {
        private val inflater: LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            // Reuses a recycled row when the list supplies one and inflates a new row only
            // otherwise.
            if (view == null) {
                view = inflater.inflate(R.layout.iab_rows, parent, false)
            }
            val item = getItem(position)
            val titleLabel = view!!.findViewById<TextView>(R.id.titleLabel)
            titleLabel.text = item!!.title
            val descriptionLabel = view.findViewById<TextView>(R.id.descriptionLabel)
            descriptionLabel.text = item.description
            val iconView = view.findViewById<ImageView>(R.id.iconImageView)
            iconView.setImageResource(item.iconRes)
            return view
        }

        /**
         * Returning false for every position makes rows neither clickable nor highlighted, so the
         * list is read-only.
         */
        override fun isEnabled(position: Int): Boolean {
            return false
        }

        init {
            inflater = LayoutInflater.from(context)
        }
    }

    /**
     * Set in onCreate; updatePurchaseButton dereferences it with !!, so that method must not run
     * before setContentView and this lookup.
     */
    private var purchaseButton: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            // The action bar takes the primary colour with zero elevation, so no shadow separates
            // it from the content below.
            val bgColor = resources.getColor(R.color.actionbar_colorPrimary)
            actionBar.setBackgroundDrawable(ColorDrawable(bgColor))
            actionBar.elevation = 0.0f
        }
        setContentView(R.layout.activity_iab)

        purchaseButton = findViewById(R.id.purchaseButton)
        purchaseButton?.setOnClickListener(this)

        // Rows listing what the premium option unlocks
        val featureAdapter = FeatureAdapter(applicationContext)
        featureAdapter.add(FeatureItem(getString(R.string.iab_ads_title), getString(R.string.iab_ads_desc), R.drawable.ic_ok100))
        featureAdapter.add(
            FeatureItem(
                getString(R.string.iab_cell_title),
                getString(R.string.iab_cell_desc),
                R.drawable.ic_ok100
            )
        )
        featureAdapter.add(
            FeatureItem(
                getString(R.string.iab_allfilter_title),
                getString(R.string.iab_allfilter_desc),
                R.drawable.ic_ok100
            )
        )
        featureAdapter.add(
            FeatureItem(
                getString(R.string.iab_export_size_title),
                getString(R.string.iab_export_size_desc),
                R.drawable.ic_ok100
            )
        )
        featureAdapter.add(
            FeatureItem(
                getString(R.string.iab_watermark_title),
                getString(R.string.iab_watermark_desc),
                R.drawable.ic_ok100
            )
        )
        val featureList = findViewById<ListView>(R.id.listview)
        featureList.adapter = featureAdapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow enabled in onCreate closes this screen instead of navigating up to a
        // parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // The flag is stored before loadProductInfo runs, because onSuccess and
        // updatePurchaseButton read it back from PrefsHelper rather than from isPurchased.
        PurchaseManager.checkPurchaseState(
            "premium_option",
            object : PurchaseManager.PurchaseStateCallback {
                override fun onResult(isPurchased: Boolean) {
                    PrefsHelper.setPurchased(
                        applicationContext,
                        "premium_option",
                        isPurchased
                    )
                    this@IABActivity.loadProductInfo()
                }
            })
    }

    override fun onClick(v: View) {
        if (v === purchaseButton) {
            // An identity check is enough because purchaseButton is the only view given this
            // listener.
            PurchaseManager.launchPurchaseFlow(
                this@IABActivity,
                object : PurchaseManager.PurchaseCallback {
                    override fun onPurchased(skuId: String) {
                        Logger.debug("onPurchaseSuccess:$skuId")
                        // The flag is stored under the skuId returned by the flow, while
                        // updatePurchaseButton reads it under premium_option, so the button shows
                        // purchased only when the two ids are equal.
                        PrefsHelper.setPurchased(applicationContext, skuId, true)
                        this@IABActivity.updatePurchaseButton()
                    }

                    override fun onCancelled() {
                        // Cancelling leaves the stored flag unchanged and only redraws the button
                        // from it.
                        this@IABActivity.updatePurchaseButton()
                    }

                    override fun onError(errCode: Int, errMessage: String) {
                        Logger.warn("onPurchaseFailure:$errMessage")
                        // The error text from PurchaseManager is shown to the user as is, then the
                        // button is redrawn from the unchanged flag.
                        MediaUtils.showTextToast(this@IABActivity, errMessage)
                        this@IABActivity.updatePurchaseButton()
                    }
                })
        }
    }

    /**
     * Queries the premium option's store details and writes them into the action bar; only the
     * success path refreshes the button.
     */
    protected fun loadProductInfo() {
        PurchaseManager.queryProductDetails(
            "premium_option",
            object : PurchaseManager.ProductDetailsCallback {
                override fun onFailure() {
                    val actionBar = supportActionBar
                    if (actionBar != null) {
                        // Title and subtitle are cleared so no stale product text stays after a
                        // failed query.
                        actionBar.title = null
                        actionBar.subtitle = null
                    }
                    MediaUtils.showTextToast(this@IABActivity, "failed getting product info")
                }

                override fun onSuccess(title: String, price: String) {
                    // When owned, the subtitle shows the purchased label in place of the price;
                    // otherwise it shows the price string as returned, for example title Premium
                    // with subtitle $1.99.
                    if (PrefsHelper.isPurchased(
                            applicationContext,
                            "premium_option"
                        )
                    ) {
                        val actionBar = supportActionBar
                        if (actionBar != null) {
                            actionBar.title = title
                            actionBar.subtitle = getString(R.string.iab_purchased)
                        }
                    } else {
                        val actionBar = supportActionBar
                        if (actionBar != null) {
                            actionBar.title = title
                            actionBar.subtitle = price
                        }
                    }
                    this@IABActivity.updatePurchaseButton()
                }
            })
    }

    /**
     * An owned option gets the purchased label and a disabled button, so the flow cannot be
     * started again; otherwise the button offers the purchase and is enabled.
     */
    protected fun updatePurchaseButton() {
        if (PrefsHelper.isPurchased(
                applicationContext,
                "premium_option"
            )
        ) {
            purchaseButton!!.setText(R.string.iab_purchased)
            purchaseButton!!.isEnabled = false
        } else {
            purchaseButton!!.setText(R.string.iab_purchase)
            purchaseButton!!.isEnabled = true
        }
    }
}
