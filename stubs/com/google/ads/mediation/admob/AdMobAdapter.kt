// Stand-in for the Mobile Ads SDK's AdMob adapter class (not served by any registry here); the app
// only uses it as the key of its ad request extras.
package com.google.ads.mediation.admob

class AdMobAdapter
