/*
 * Throttles in-app review prompts with a call counter kept in private SharedPreferences. Calls
 * below the threshold only increment the counter and report false. Once the counter reaches 20, it
 * is reset and the Play Core review flow is requested and then launched, and the callback reports
 * whether that flow got as far as launching.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManagerFactory

object ReviewHelper{


    // preferencesからとってくるときはcontext付きでないとだめ
    private fun getPreferences(context: Context): SharedPreferences{
        return context.getSharedPreferences("review.kt", Context.MODE_PRIVATE)
    }

    /** reviewCountキーでSharedPreferencesに記録した回数を読む  */
    private fun getReviewCount(context: Context): Int{
        return getPreferences(context).getInt("reviewCount", 0)
    }

    private fun setReviewCount(context: Context, reviewCount: Int){
        getPreferences(context).edit().putInt("reviewCount", reviewCount).apply()
    }

    fun requestReview(activity: Activity, callback: ((Boolean) -> Unit)?){
        var reviewCount = getReviewCount(activity.applicationContext)
        // Starting from 0, the first 20 calls store 1 to 20 and report false; the 21st call sees
        // 20 and goes on to the review.
        if (reviewCount < 20) {
            setReviewCount(activity.applicationContext, ++reviewCount)
            callback?.invoke(false)
            return
        }
        // The reset comes before the request, so a failed request also restarts the count.
        setReviewCount(activity.applicationContext, 0)    // リセットする
        val reviewManager = ReviewManagerFactory.create(activity.applicationContext)
        val task = reviewManager.requestReviewFlow()
        task.addOnCompleteListener{task->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    // どんな結果が返ってきてもアプリ側は不完全な情報しか得られない
                    callback?.invoke(true)
                }
            } else {
                // A failed requestReviewFlow reports false without launching anything.
                callback?.invoke(false)
            }
        }
    }
}
