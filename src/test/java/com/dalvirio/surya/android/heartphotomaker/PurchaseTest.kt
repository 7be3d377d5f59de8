/*
 * Tests the purchase screen without the Play Store by playing the billing library's side by hand.
 * pressPurchase opens the screen from the create screen, plants a ProductDetails in
 * PurchaseManager and presses the button. playAnswers then calls PurchaseManager's own purchase
 * listener with a response code and purchases, as Play would after a purchase flow. Outcomes are
 * read from the premium_option preference, the button's state and text, toasts, and the banners of
 * other screens, which read the same preference.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.prefs.PrefsHelper
import app.util.PurchaseManager
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dalvirio.surya.android.heartphotomaker.gui.iab.IABActivity
import com.dalvirio.surya.android.heartphotomaker.testing.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The purchase screen, from the create screen's upgrade button. */
    private fun openPurchase(): IABActivity {
        val create = Screens.newPicture()
        create.findViewById<View>(R.id.button_iab)!!.performClick()
        return Screens.open(create)
    }

    /** What Play would answer; there is no Play Store here, so only the test can. */
    private fun playAnswers(code: Int, vararg purchaseStates: Int) {
        // Each purchase is built from order JSON with the given purchaseState; in the billing
        // library, a state of 4 reads as pending. The listener is a private field, so it is
        // fetched by reflection. The main looper is idled so any work posted by the listener runs
        // before assertions.
        val purchases = purchaseStates.map {
            Purchase("""{"orderId":"GPA.1","productId":"premium_option","purchaseState":$it,"purchaseToken":"token","acknowledged":true}""", "signature")
        }
        val listener = ReflectionHelpers.getField<PurchasesUpdatedListener>(PurchaseManager, "purchaseListener")
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), purchases)
        Screens.idle()
    }

    /** Presses the purchase button once Play has named the product. */
    private fun pressPurchase(): IABActivity {
        val purchase = openPurchase()
        // ProductDetails has no public constructor, so one is built by reflection from product
        // JSON. This gives the press a product even though no store answered the screen's own
        // lookup.
        PurchaseManager.productDetails = ReflectionHelpers.callConstructor(ProductDetails::class.java, ClassParameter.from(String::class.java,
            """{"productId":"premium_option","type":"inapp","title":"Premium","name":"Premium","description":"","oneTimePurchaseOfferDetails":{"priceAmountMicros":480000000,"priceCurrencyCode":"JPY","formattedPrice":"480 yen"}}"""))
        purchase.findViewById<View>(R.id.purchaseButton)!!.performClick()
        Screens.idle()
        return purchase
    }

    @Test
    fun listsThePremiumFeatures() {
        val list = openPurchase().findViewById<ListView>(R.id.listview)!!
        // Each row is rendered through the adapter's getView and must show an icon. The five
        // titles are checked in order.
        val titles = (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list)
            assertNotNull(row.findViewById<ImageView>(R.id.iconImageView).drawable)
            row.findViewById<TextView>(R.id.titleLabel).text.toString()
        }
        assertEquals(listOf("No ads", "More cells", "All filters", "Export size", "No watermark"), titles)
    }

    @Test
    fun withoutPlayStoreTheProductStaysUnknownAndNotPurchased() {
        val purchase = openPurchase()
        // With no product answer, the action bar has no subtitle and a failure toast shows. The
        // button stays enabled with its purchase text, and nothing is stored.
        assertNull(purchase.supportActionBar!!.subtitle)
        assertEquals("failed getting product info", ShadowToast.getTextOfLatestToast())
        val button = purchase.findViewById<Button>(R.id.purchaseButton)!!
        assertTrue(button.isEnabled)
        assertEquals(app.getString(R.string.iab_purchase), button.text.toString())
        assertFalse(PrefsHelper.isPurchased(app, "premium_option"))
    }

    @Test
    fun purchaseStoresPremiumAndEveryScreenDropsItsBanner() {
        val purchase = pressPurchase()
        // Response code 0, OK in the billing library, with one purchased item stores
        // premium_option. The button then turns disabled and reads as purchased.
        playAnswers(0, 0)
        assertTrue(PrefsHelper.isPurchased(app, "premium_option"))
        val button = purchase.findViewById<Button>(R.id.purchaseButton)!!
        assertFalse(button.isEnabled)
        assertEquals(app.getString(R.string.iab_purchased), button.text.toString())

        // The title and create screens are opened after the purchase, and both hide their ad
        // containers.
        val title = Screens.title()
        assertEquals(View.GONE, title.findViewById<View>(R.id.adContainer)!!.visibility)
        val create = Screens.newPicture()
        assertEquals(View.GONE, create.findViewById<View>(R.id.adContainer)!!.visibility)
    }

    @Test
    fun pendingCancelledAndFailedPurchasesGiveNoPremium() {
        val purchase = pressPurchase()
        // In order: OK with a pending purchase, code 1 (user cancelled), code 12 (network error)
        // and an unnamed 99. Errors are toasted by name, or as UNKNOWN_ERROR with the number. None
        // of these stores premium_option, and the button stays enabled.
        playAnswers(0, 4)
        playAnswers(1)
        playAnswers(12)
        assertEquals("NETWORK_ERROR", ShadowToast.getTextOfLatestToast())
        playAnswers(99)
        assertEquals("UNKNOWN_ERROR(99)", ShadowToast.getTextOfLatestToast())
        assertFalse(PrefsHelper.isPurchased(app, "premium_option"))
        assertTrue(purchase.findViewById<Button>(R.id.purchaseButton)!!.isEnabled)
    }
}
