package jp.evvetro.android.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import jp.evvetro.android.PPErrorCause
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPWifiTagVisit
import jp.evvetro.android.PPWifiVisit
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit

/**
 * BroadcastReceiver implementation.
 * Extend this class and override desired methods.
 * Extended class requires intent-filter to be declared in your Manifest file.
 * `com.example.MyBroadcastReceiver` will be a second parameter of intent-filter declaration.
 * `<action android:name="jp.evvetro.android.GEOAREA"/>`
 * `<action android:name="jp.evvetro.android.WIFI_TAG"/>`
 * `<action android:name="jp.evvetro.android.BEACON_TAG"/>`
 * `<action android:name="jp.evvetro.android.WIFI"/>`
 * `<action android:name="jp.evvetro.android.BEACON"/>`
 * `<category android:name="com.example.MyBroadcastReceiver"/>`
 * `<category android:name="android.intent.category.DEFAULT"/>`
 */
abstract class PPSdkApiReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // A null context or intent is ignored without logging, because every later step needs
        // both.
        if (intent == null || context == null) {
            return
        }

        try {
            // パッケージかチェック
            if (intent.`package` == null || context.packageName != intent.`package`) {
                return
            }

            val action = intent.action
            if (TextUtils.isEmpty(action)) {
                return
            }

            // This runs only after the package and action checks pass, so rejected intents never
            // reach it.
            jp.evvetro.android.j.l.a.a(context)

            // Unknown actions fall through and are ignored. Each branch requires extras, and a
            // missing bundle throws inside the try and is logged.
            when (action) {
                "jp.evvetro.android.GEOAREA" -> actGeoArea(context, intent.extras!!)
                "jp.evvetro.android.WIFI_TAG" -> actWifiTag(context, intent.extras!!)
                "jp.evvetro.android.BEACON_TAG" -> actBeaconTag(context, intent.extras!!)
                "jp.evvetro.android.WIFI" -> actWifi(context, intent.extras!!)
                "jp.evvetro.android.BEACON" -> actBeacon(context, intent.extras!!)
                // The error bundle is passed through whole. Subclasses read its keys themselves.
                PPErrorCause.PPSDK_ACTION_ERROR_CAUSE -> onErrorCause(context, intent.extras!!)
            }
        } catch (e: Exception) {
            // Exceptions from parsing and from overridden callbacks are logged here instead of
            // escaping onReceive. A failure stops any remaining bundle keys from being dispatched.
            jp.evvetro.android.j.l.a.b("[PPSdkApiReceiver][onReceive] : ${e.message}", e)
        }
    }

    private fun actGeoArea(context: Context, bundle: Bundle) {
        // Every key is visited, so a bundle carrying several keys fires several callbacks in
        // keySet order. Keys that match no branch are skipped.
        for (key in bundle.keySet()) {

            // `as?` gives null for a missing value or one of another type. All three geo-area
            // callbacks still fire with that null.
            val result = bundle[key] as? PPGeoAreaResult

            when(key) {
                "ppsdk_action_geo_area_inside" -> {
                    // Tags get a parent only when the area is present. Each tag points to one
                    // shared copy built through CREATOR, not to the result object passed to the
                    // callback.
                    if (result?.ppGeoArea != null) {
                        // 結果のコピーを各タグの親に設定
                        val pf = jp.evvetro.android.j.f_2.a.a(result)
                        val copyGeoAreaResult = PPGeoAreaResult.CREATOR.createFromParcel(pf)
                        for (tag in result.ppGeoArea.tags) {
                            tag.parentGeoAreaResult = copyGeoAreaResult
                        }
                    }
                    onGeoAreaInside(context, result) }
                "ppsdk_action_geo_area_left" -> onGeoAreaLeft(context, result)
                "ppsdk_action_geo_area_at" -> {
                    if (result?.ppGeoArea != null) {
                        // 結果のコピーを各タグの親に設定
                        val pf = jp.evvetro.android.j.f_2.a.a(result)
                        val copyGeoAreaResult = PPGeoAreaResult.CREATOR.createFromParcel(pf)
                        for (tag in result.ppGeoArea.tags) {
                            tag.parentGeoAreaResult = copyGeoAreaResult
                        }
                    }
                    onGeoAreaAt(context, result) }
            }

        }
    }

    private fun actWifiTag(context: Context, bundle: Bundle) {

        for (key in bundle.keySet()) {

            // Arrive tolerates a null or mistyped visit and still calls back with null. Sighting
            // and depart apply `!!`, so the same input throws and is caught in onReceive.
            when(key) {
                "ppsdk_action_wifi_tag_arrive" -> {
                    val visit = bundle[key] as? PPWifiTagVisit
                    val tag = visit?.ppWifiTag
                    if (tag != null) {

                        try {
                            // TagにvisitInfoのコピーを追加
                            val pf = jp.evvetro.android.j.f_2.a.a(visit!!)
                            // A copy that fails to read or cast is printed and skipped. The tag
                            // then keeps its previous parent, and the arrive callback still runs.
                            tag.parentWifiTagVisit = pf.readSerializable() as PPWifiTagVisit
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    // This call happens whether or not the copy succeeded, and `visit` may be
                    // null.
                    onWifiTagArrive(context, visit)
                }
                "ppsdk_action_wifi_tag_visit" -> onWifiTagSighting(context, (bundle[key] as? PPWifiTagVisit)!!)
                "ppsdk_action_wifi_tag_depart" -> onWifiTagDepart(context, (bundle[key] as? PPWifiTagVisit)!!)
            }
        }
    }

    private fun actBeaconTag(context: Context, bundle: Bundle) {

        for (key in bundle.keySet()) {

            // Arrive tolerates a null or mistyped visit. Sighting and depart throw on one, and
            // onReceive catches the error.
            when(key) {
                "ppsdk_action_beacon_tag_arrive" -> {
                    val visit = bundle[key] as? PPiBeaconTagVisit
                    val tag = visit?.pPiBeaconTag
                    if (tag != null) {

                        try {
                            // TagにvisitInfoのコピーを追加
                            val pf = jp.evvetro.android.j.f_2.a.a(visit!!)
                            // On failure the tag's parent stays unchanged, and the arrive callback
                            // below still receives the visit.
                            tag.parentBeaconTagVisit = pf.readSerializable() as PPiBeaconTagVisit
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    onBeaconTagArrive(context, visit)
                }
                "ppsdk_action_beacon_tag_visit" -> onBeaconTagSighting(context, (bundle[key] as? PPiBeaconTagVisit)!!)
                "ppsdk_action_beacon_tag_depart" -> onBeaconTagDepart(context, (bundle[key] as? PPiBeaconTagVisit)!!)
            }
        }
    }

    private fun actWifi(context: Context, bundle: Bundle) {

        for (key in bundle.keySet()) {

            // Every Wi-Fi event needs a non-null PPWifiVisit. A missing or mistyped value throws
            // and ends handling of this bundle.
            when(key) {
                "ppsdk_action_wifi_arrive" -> onWifiArrive(context, (bundle[key] as? PPWifiVisit)!!)
                "ppsdk_action_wifi_visit" -> onWifiSighting(context, (bundle[key] as? PPWifiVisit)!!)
                "ppsdk_action_wifi_depart" -> onWifiDepart(context, (bundle[key] as? PPWifiVisit)!!)
            }
        }
    }

    private fun actBeacon(context: Context, bundle: Bundle) {

        for (key in bundle.keySet()) {

            // Every beacon event needs a non-null PPiBeaconVisit. A missing or mistyped value
            // throws and ends handling of this bundle.
            when(key) {
                "ppsdk_action_beacon_arrive" -> onBeaconArrive(context, (bundle[key] as? PPiBeaconVisit)!!)
                "ppsdk_action_beacon_visit" -> onBeaconSighting(context, (bundle[key] as? PPiBeaconVisit)!!)
                "ppsdk_action_beacon_depart" -> onBeaconDepart(context, (bundle[key] as? PPiBeaconVisit)!!)
            }
        }
    }

    /**
     * Beacon Arrived.
     *
     * @param context Application context.
     * @param visit   iBeaconVisit object.
     */
    open fun onBeaconArrive(context: Context, visit: PPiBeaconVisit) {}
    /**
     * Beacon sighted.
     *
     * @param context Application context.
     * @param visit   iBeaconVisit object.
     */
    open fun onBeaconSighting(context: Context, visit: PPiBeaconVisit) {}
    /**
     * Beacon Departed.
     *
     * @param context Application context.
     * @param visit   iBeaconVisit object.
     */
    open fun onBeaconDepart(context: Context, visit: PPiBeaconVisit) {}
    /**
     * BeaconTag Arrived.
     *
     * @param context Application context.
     * @param visit   iBeaconTagVisit object.
     */
    open fun onBeaconTagArrive(context: Context, visit: PPiBeaconTagVisit?) {}
    /**
     * BeaconTag sighted.
     *
     * @param context Application context.
     * @param visit   iBeaconTagVisit object.
     */
    open fun onBeaconTagSighting(context: Context, visit: PPiBeaconTagVisit) {}
    /**
     * BeaconTag Departed.
     *
     * @param context Application context.
     * @param visit   iBeaconTagVisit object.
     */
    open fun onBeaconTagDepart(context: Context, visit: PPiBeaconTagVisit) {}
    /**
     * Wifi Arrived.
     *
     * @param context Application context.
     * @param visit   WifiVisit object.
     */
    open fun onWifiArrive(context: Context, visit: PPWifiVisit) {}
    /**
     * Wifi sighted.
     *
     * @param context Application context.
     * @param visit   WifiVisit object.
     */
    open fun onWifiSighting(context: Context, visit: PPWifiVisit) {}
    /**
     * Wifi Departed.
     *
     * @param context Application context.
     * @param visit   WifiVisit object.
     */
    open fun onWifiDepart(context: Context, visit: PPWifiVisit) {}
    /**
     * WifiTag Arrived.
     *
     * @param context Application context.
     * @param visit   WifiTagVisit object.
     */
    open fun onWifiTagArrive(context: Context, visit: PPWifiTagVisit?) {}
    /**
     * WifiTag sighted.
     *
     * @param context Application context.
     * @param visit   WifiTagVisit object.
     */
    open fun onWifiTagSighting(context: Context, visit: PPWifiTagVisit) {}
    /**
     * WifiTag Departed.
     *
     * @param context Application context.
     * @param visit   WifiTagVisit object.
     */
    open fun onWifiTagDepart(context: Context, visit: PPWifiTagVisit) {}
    /**
     * 地点At.
     *
     * @param context Application context.
     * @param result  Result
     */
    open fun onGeoAreaAt(context: Context, result: PPGeoAreaResult?) {}
    /**
     * 地点Inside.
     *
     * @param context Application context.
     * @param result  Result
     */
    open fun onGeoAreaInside(context: Context, result: PPGeoAreaResult?) {}
    /**
     * 地点Left.
     *
     * @param context Application context.
     * @param result  Result
     */
    open fun onGeoAreaLeft(context: Context, result: PPGeoAreaResult?) {}
    /**
     * 測定停止時のエラー.
     *
     * @param context   Application context.
     * @param extras    bundle
     */
    open fun onErrorCause(context: Context, extras: Bundle) {}
}
