// Stand-in for the Mobile Ads SDK's ad request (not served by any registry here). It keeps the
// network extras it is given, such as the consent's "npa" flag.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = extras[adapterClass]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder {
            extras[adapterClass] = networkExtras
            return this
        }

        fun build(): AdRequest = AdRequest(HashMap(extras))
    }
}
