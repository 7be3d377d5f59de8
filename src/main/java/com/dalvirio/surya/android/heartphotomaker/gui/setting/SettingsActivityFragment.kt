/*
 * Shows the settings screen as a list fragment. buildRows assembles BaseRow entries, wraps them in
 * a CustomSectionListAdapter and installs it. onListItemClick then dispatches on each row's id to
 * start purchase, share, store, email, consent or web page actions. The premium_option preference
 * decides whether the purchase and GDPR rows appear and whether a banner ad loads; onResume
 * refreshes it from PurchaseManager before acting on it. buildRows needs the list view, so it
 * first runs from onViewCreated, and the consent form callback runs it again to rebuild the list.
 */
package com.dalvirio.surya.android.heartphotomaker.gui.setting

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.ListFragment
import app.selvatra.ConsentManager
import app.selvatra.RemoteConfigHelper
import app.util.Logger
import app.util.PurchaseManager
import app.util.ShareHelper
import app.util.VersionInfo
import app.util.WebViewFragment
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.gui.iab.IABActivity
import ads.AdManager
import app.prefs.PrefsHelper
import java.util.Locale
import java.util.Objects

class SettingsActivityFragment : ListFragment(), CustomSectionListAdapter.RowListener {

    /**
     * Replaced with a new list on each buildRows call; null until the view has been created.
     */
    private var rows: MutableList<BaseRow>? = null
    /**
     * Owns the banner's lifecycle, which onPause and onDestroy forward to it.
     */
    private val adManager = AdManager()

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // Positions index the same list the current adapter was built from, so the rows and the
        // adapter must always be rebuilt together.
        val row = rows!![position]
        // Row ids are the ones assigned in buildRows()
        when (row.id) {
            1 -> startActivity(Intent(activity, IABActivity::class.java))
            2 -> {
                val activity: FragmentActivity = requireActivity()
                val title = getString(R.string.app_name)
                val firstShareText = getString(R.string.msg_share_to_friends)
                val chooserTitle = getString(R.string.msg_choose_client)
                ShareHelper.shareText(activity, title, firstShareText, chooserTitle)
            }
            // Opens the store's developer page through ACTION_VIEW; when no app can handle it, the
            // exception is only logged.
            3 -> try {
                startActivity(Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")))
            } catch (e: ActivityNotFoundException) {
                Logger.info(Objects.requireNonNull<String>(e.localizedMessage))
            }

            4 -> {
                // The mail_body text is joined straight onto the app_version line below, so any
                // break between them must come from the string resource itself.
                val firstShareText = getString(R.string.mail_body)
                val strAppVersion = VersionInfo.getVersionName(requireContext())
                // SDK_INT is the integer API level, so at level 33 the body line reads "OS :
                // Android-33".
                val os = Build.VERSION.SDK_INT
                val device = Build.MODEL
                // Reads the cached premium flag that onResume stores, not a fresh purchase check.
                val purchase = PrefsHelper.getBoolean(requireContext(), "premium_option")

                // The last blank line leaves a trailing newline after the purchase line.
                val body =
                        """
                    ${firstShareText}app_version : $strAppVersion
                    OS : Android-$os
                    device : $device
                    purchase : $purchase
                    
                    """.trimIndent()
                val activity: FragmentActivity = requireActivity()
                val title = getString(R.string.mail_subject)
                val chooserTitle = getString(R.string.msg_choose_client)
                ShareHelper.sendEmail(activity, "feedback@developer.example", title, body, chooserTitle)
            }
            5 -> openWebPage("file:///android_asset/library_notices.html")
            6 -> openWebPage("file:///android_asset/tos.html")
            7 -> {
                // A new ConsentManager is made per click; when the form finishes, the rows are
                // rebuilt so the GDPR row shows the updated consent status.
                val consentManager = ConsentManager()
                consentManager.showConsentForm(requireActivity(), object : ConsentManager.ConsentFormCallback {
                    override fun onFinished() {
                        // buildRows installs a new adapter over the new row list, so the notify
                        // call below acts on that new adapter.
                        buildRows()
                        val adapter = listView.adapter as CustomSectionListAdapter
                        adapter.notifyDataSetChanged()
                    }
                })
            }
            // Picks the Japanese or English privacy policy page from VersionInfo.isJapanese, while
            // the developer page below compares the default locale with Locale.JAPAN instead.
            8 -> openWebPage(
                    if (VersionInfo.isJapanese)
                        "https://developer.example/homepage/privacypolicy.html"
                    else
                        "https://developer.example/homepage/privacypolicy_en.html"
            )
            9 -> openWebPage(
                    if (Locale.getDefault() == Locale.JAPAN)
                        "https://developer.example/index_jp.html"
                    else
                        "https://developer.example/"
            )
        }
    }

    /**
     * buildRows adds no Switch rows, so the adapter never asks this fragment for switch state.
     */
    override fun onSwitchChanged(id: Int, isOn: Boolean) {}
    override fun isSwitchOn(id: Int): Boolean {
        throw IllegalArgumentException("unknown id:$id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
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
        // Each resume re-queries the purchase state and stores it, then hides the ad container for
        // premium users or loads a banner otherwise; the rows are not rebuilt here.
        PurchaseManager.checkPurchaseState("premium_option",
                object : PurchaseManager.PurchaseStateCallback {
                    override fun onResult(result: Boolean) {
                        PrefsHelper.putBoolean(requireContext(), "premium_option", result)
                        val adContainer: FrameLayout = requireView().findViewById(R.id.adContainer)
                        if (PrefsHelper.getBoolean(requireContext(), "premium_option")) {
                            adContainer.visibility = View.GONE
                        } else {
                            adManager.loadBanner(requireActivity(), adContainer)
                        }
                    }
                })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rows are built here rather than in onCreateView because buildRows touches listView,
        // which needs the created view.
        buildRows()
    }

    private fun buildRows() {
        // List order here is display order. Button rows carry the ids 1 to 9 that onListItemClick
        // matches, while sections and the version label keep id -1.
        rows = ArrayList()

        val sectionRow = BaseRow(BaseRow.RowType.Section)
        // Two newlines give the leading section row some height without any visible text.
        sectionRow.bottomDetail = "\n\n"

        rows!!.add(sectionRow)

        // The purchase row appears only while premium_option is false.
        if (!PrefsHelper.getBoolean(requireContext(), "premium_option")) {
            val row = BaseRow(BaseRow.RowType.Button, 1)
            row.title = getString(R.string.setting_iab)
            rows!!.add(row)
        }

        run {
            val shareToFriends = BaseRow(BaseRow.RowType.Button, 2)
            shareToFriends.title = getString(R.string.setting_share_to_friends)
            rows!!.add(shareToFriends)
        }

        run {
            val appListRow = BaseRow(BaseRow.RowType.Button, 3)
            appListRow.title = getString(R.string.setting_applist1)
            rows!!.add(appListRow)
        }

        run {
            val contactSection = BaseRow(BaseRow.RowType.Section)
            contactSection.bottomDetail = getString(R.string.setting_contact)
            rows!!.add(contactSection)
        }

        run {
            val feedback = BaseRow(BaseRow.RowType.Button, 4)
            feedback.title = getString(R.string.setting_feedback1)
            rows!!.add(feedback)
        }

        run {
            val appInfoSection = BaseRow(BaseRow.RowType.Section)
            appInfoSection.bottomDetail = getString(R.string.setting_appinfo)
            rows!!.add(appInfoSection)
        }

        run {
            val appVersionRow = BaseRow(BaseRow.RowType.Label)
            appVersionRow.title = getString(R.string.setting_app_ver)
            appVersionRow.rightDetail = VersionInfo.getVersionName(requireContext())

            rows!!.add(appVersionRow)
        }

        run {
            val licencesRow = BaseRow(BaseRow.RowType.Button, 5)
            licencesRow.title = getString(R.string.setting_osl1)
            rows!!.add(licencesRow)
        }

        // Terms of service are listed only for Japanese, so id 6 may be absent.
        if (VersionInfo.isJapanese) {
            val termsOfService = BaseRow(BaseRow.RowType.Button, 6)
            termsOfService.title = getString(R.string.setting_tos)
            rows!!.add(termsOfService)
        }

        // The GDPR row needs both a non-premium user and a request location in the EEA or unknown.
        // Its right detail shows the current consent status and is left empty when the status is
        // unknown.
        if (!PrefsHelper.getBoolean(requireContext(), "premium_option")
                && ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown) {
            val button = BaseRow(BaseRow.RowType.Button, 7)
            button.title = "GDPR"
            val status = ConsentInformation.getInstance(context).consentStatus

            when (status) {
                ConsentStatus.NON_PERSONALIZED -> button.rightDetail = "Non Personalized"
                ConsentStatus.PERSONALIZED -> button.rightDetail = "Personalized"
                ConsentStatus.UNKNOWN -> button.rightDetail = null
            }
            rows!!.add(button)
        }

        run {
            val privacyPolicy = BaseRow(BaseRow.RowType.Button, 8)
            privacyPolicy.title = getString(R.string.setting_privacy_policy)
            rows!!.add(privacyPolicy)
        }

        run {
            val developer = BaseRow(BaseRow.RowType.Button, 9)
            developer.title = getString(R.string.setting_developer1)
            developer.rightDetail = getString(R.string.setting_developer2)
            rows!!.add(developer)
        }

        run {
            val bottomMessage = BaseRow(BaseRow.RowType.Section)
            // The closing section shows a message from RemoteConfigHelper as its text.
            bottomMessage.bottomDetail = RemoteConfigHelper.getMessage()
            rows!!.add(bottomMessage)
        }

        // Each call makes a new adapter over the new list and installs it, and turns off the
        // list's dividers.
        val adapter = CustomSectionListAdapter(requireActivity(), rows!!, this)
        listAdapter = adapter
        listView.setDivider(null)
    }

    /**
     * Callers pass both asset file URLs and web URLs here; each is handed to WebViewFragment
     * unchanged.
     */
    private fun openWebPage(assetPageAddress: String) {
        val fragmentManager = requireFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // Replacing android.R.id.content swaps out the whole activity content, and the back stack
        // entry lets Back return to the settings list.
        transaction.replace(android.R.id.content, WebViewFragment.newInstance(assetPageAddress))
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
