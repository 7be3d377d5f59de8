/*
 * Shows the single URL passed to newInstance in a WebView built in code, with built-in zoom
 * controls turned on. Links are loaded inside the WebView, except mailto links, which are sent to
 * an email app.
 */
package app.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

class WebViewFragment : Fragment() {

    companion object {
        /**
         * The URL travels in the fragment arguments, and onCreateView reads it back from there.
         */
        fun newInstance(url: String): WebViewFragment {
            val args = Bundle()
            args.putString("url", url)
            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Built with the application context rather than the activity.
        val currentWebView = WebView(requireActivity().applicationContext)
        currentWebView.webViewClient =
            object : WebViewClient() {
                // Returning false lets the WebView load the URL itself; returning true stops it.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    url: String,
                ): Boolean {
                    // mailto links go to an email app instead of loading in the WebView; with no
                    // email app installed the link does nothing.
                    if (url.startsWith("mailto:")) {
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        try {
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Logger.info(e.toString())
                        }
                        // Returns true even when no email app started, so the WebView never tries
                        // to load a mailto URL.
                        return true
                    }
                    return false
                }
            }
        currentWebView.settings.builtInZoomControls = true
        // Throws NullPointerException when the fragment was made without a url argument, as
        // happens when newInstance is not used.
        val url = requireArguments().getString("url")!!
        currentWebView.loadUrl(url)
        // The WebView itself is the fragment's whole view.
        return currentWebView
    }
}
