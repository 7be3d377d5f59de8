/*
 * Wraps the Play Billing client for a one-time in-app product, posting results to callers through
 * CallbackRunner. Call connect first, because it sets the lateinit client and context that every
 * other method uses. A successful queryProductDetails stores productDetails, and
 * launchPurchaseFlow needs it. The flow's outcome then arrives at purchaseListener and goes to
 * whichever purchaseCallback the last launch stored. checkPurchaseState reports ownership from
 * Play, falling back to a stored preference flag when the query fails.
 */
package app.util

import android.app.Activity
import android.content.Context
import app.prefs.PrefsHelper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Google Play Billing 対応
 */
object PurchaseManager {
    interface SetupCallback {
        fun onSetupFinished(isPurchaseEnabled: Boolean)
    }

    interface ProductDetailsCallback {
        fun onSuccess(title: String, price: String)
        fun onFailure()
    }

    interface PurchaseCallback {
        fun onPurchased(sku: String)
        fun onCancelled()
        fun onError(code: Int, message: String)
    }

    interface PurchaseStateCallback {
        fun onResult(purchased: Boolean)
    }

    /**
     * Set only in connect, so calling any other method before connect throws.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var appContext: Context
    /**
     * Filled only by a successful product query, and replaced by each later one, so a purchase
     * launch buys the most recently queried product.
     */
    var productDetails: ProductDetails? = null
    // 非同期処理で未来の購入フローの情報を保持する
    private var purchaseCallback: PurchaseCallback? = null


    /**
     * Registered with the client in connect, so every purchase update Play sends goes to
     * onPurchasesUpdated.
     */
    private val purchaseListener = PurchasesUpdatedListener { billingResult, purchases ->
        onPurchasesUpdated(billingResult, purchases)
    }

    /**
     * Response code 0 is OK and 1 is user cancel, matching toErrorName. A code of 0 with a null
     * list falls to the last branch and is reported as onError(0, "OK").
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == 0 && purchases != null) {
            for (purchase in purchases) {
                // Purchase.PurchaseState.PURCHASED で 1
                // 支払いが完了していない購入 (PENDING など) は付与しない
                if (purchase.purchaseState != 1) {
                    Logger.verbose("mPurchaseListener 購入保留 -> " + purchase.purchaseState)
                    continue
                }
                // 購入処理完了
                val skus = purchase.products
                Logger.verbose("mPurchaseListener 購入成功 -> " + skus.first())
                // Acknowledges before notifying. The acknowledgement is asynchronous and only logs
                // its outcome, so onPurchased does not wait for it.
                acknowledgePurchase(purchase)

                // The posted block reads purchaseCallback when it runs, not when it is posted. If
                // no flow has been launched, the purchase is acknowledged but nobody is told. Each
                // purchased item gets its own onPurchased.
                CallbackRunner.post {
                    purchaseCallback?.let {
                        val sku = purchase.products.first()
                        it.onPurchased(sku)
                    }
                }
            }
        } else if (responseCode == 1) {
            // 購入キャンセル処理
            Logger.verbose("mPurchaseListener 購入キャンセル")
            CallbackRunner.post {
                purchaseCallback?.onCancelled()
            }
        } else {
            // その他のエラー
            Logger.info("mPurchaseListener 他のエラー : $responseCode")
            CallbackRunner.post {
                purchaseCallback?.onError(responseCode, toErrorName(responseCode))
            }
        }
    }

    /**
     * Calling again builds a new client and drops the reference to the old one. setupCB is invoked
     * directly on the billing thread, not through CallbackRunner.
     */
    fun connect(context: Context, setupCB: SetupCallback) {
        appContext = context.applicationContext
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchaseListener)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // 0 means setup succeeded. Any other code reports purchasing as unavailable.
                if (billingResult.responseCode == 0) {
                    setupCB.onSetupFinished(true)
                } else {
                    setupCB.onSetupFinished(false)
                }
            }

            // A disconnect is also reported as false, so one connect can yield true and later
            // false. Nothing here reconnects.
            override fun onBillingServiceDisconnected() {
                setupCB.onSetupFinished(false)
            }
        })
    }

    fun checkPurchaseState(skuId: String, purchaseStateCB: PurchaseStateCallback) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build()

        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            handleInAppPurchases(skuId, purchaseStateCB, billingResult, purchases)
        }
    }

    private fun handleInAppPurchases(
        skuId: String,
        purchaseStateCB: PurchaseStateCallback,
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        // When Play cannot be asked, the flag stored under the product id stands, so a paying user
        // keeps premium while billing is unreachable.
        var getInAppPurchasesState = PrefsHelper.getBoolean(appContext, skuId)
        // On success the stored flag is discarded. The result is true only if a purchase whose
        // first product equals skuId is in state 1. For example, a single pending (state 2)
        // purchase gives false even when the preference says true. The preference is never written
        // here.
        if (billingResult.responseCode == 0) {
            getInAppPurchasesState = false
            for (purchase in purchaseList) {
                val skus = purchase.products
                if (skus.first() == skuId) {
                    // Purchase.PurchaseState.PURCHASED で 1
                    // Purchase.PurchaseState.PENDING で 2
                    if (purchase.purchaseState == 1) {
                        // Acknowledging here covers purchases that completed while no listener saw
                        // them.
                        acknowledgePurchase(purchase)
                        getInAppPurchasesState = true
                    }
                }
            }
        }
        CallbackRunner.post {
            purchaseStateCB.onResult(getInAppPurchasesState)
        }
    }

    /**
     * Already-acknowledged purchases are skipped, so this can be called repeatedly for the same
     * purchase.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // #onAcknowledged() を呼び出す
            billingClient.acknowledgePurchase(params) { billingResult ->
                onAcknowledged(billingResult)
            }
        }
    }

    fun onAcknowledged(billingResult: BillingResult) {
        Logger.debug("購入が承認された")
    }

    /**
     * Queries a single in-app product. Success also stores it in productDetails for
     * launchPurchaseFlow.
     */
    fun queryProductDetails(skuId: String, callback: ProductDetailsCallback) {
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(skuId)
                .setProductType("inapp")
                .build()
        )
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, prodDetailsList ->
            handleProductDetails(callback, billingResult, prodDetailsList)
        }
    }

    private fun handleProductDetails(
        callback: ProductDetailsCallback,
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        Logger.verbose("responseCode:${billingResult.responseCode} skuList -> $productDetailsList")
        // Exactly one result is required. An empty or longer list is treated as failure.
        if (billingResult.responseCode == 0 && productDetailsList.size == 1) {
            // Stored before posting, so a purchase launched from onSuccess already sees it.
            productDetails = productDetailsList.first()
            CallbackRunner.post {
                callback.onSuccess(
                    productDetails!!.title,
                    productDetails!!.oneTimePurchaseOfferDetails!!.formattedPrice
                )
            }
        } else {
            CallbackRunner.post {
                callback.onFailure()
            }
        }
    }

    fun launchPurchaseFlow(activity: Activity, purchaseCB: PurchaseCallback) {
        // Without a successful product query this returns silently, and purchaseCB is never
        // called.
        productDetails ?: return

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails!!)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // 購入フロー起動時の同期レスポンスを受け取る
        val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).responseCode

        // 購入フローの結果をコールバックへ設定する
        purchaseCallback = purchaseCB
        // The callback is stored before this dispatch, so the listener's later asynchronous result
        // reaches it. Code 0 waits for that listener. Other codes are posted at once.
        when (responseCode) {
            0 -> {
                // 購入フローを起動できた
            }
            1 -> {
                // ユーザーがキャンセルした
                CallbackRunner.post {
                    purchaseCB.onCancelled()
                }
            }
            else -> {
                CallbackRunner.post {
                    purchaseCB.onError(responseCode, toErrorName(responseCode))
                }
            }
        }
    }

    /**
     * エラーコードをエラー名に変換する
     *
     * @param billingResponseCode エラーコード
     * @return エラー名
     */
    fun toErrorName(billingResponseCode: Int): String {
        // Unlisted codes keep their number, e.g. 10 becomes "UNKNOWN_ERROR(10)". The name is
        // paired with the code in onError.
        return when (billingResponseCode) {
            0 -> "OK"
            1 -> "USER_CANCELED"
            2 -> "SERVICE_UNAVAILABLE"
            3 -> "BILLING_UNAVAILABLE"
            4 -> "ITEM_UNAVAILABLE"
            5 -> "DEVELOPER_ERROR"
            6 -> "ERROR"
            7 -> "ITEM_ALREADY_OWNED"
            8 -> "ITEM_NOT_OWNED"
            -1 -> "SERVICE_DISCONNECTED"
            -2 -> "FEATURE_NOT_SUPPORTED"
            12 -> "NETWORK_ERROR"
            else -> "UNKNOWN_ERROR($billingResponseCode)"
        }
    }
}
