/*
 * Builds implicit intents to share plain text, compose an email and search inside one specific
 * app, plus a package lookup. Sharing and email go through a system chooser titled by the caller,
 * while the search targets a fixed package and reports with a Boolean whether an activity could be
 * started.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils

/**
 * 共有するときに使うヘルパー
 */
object ShareHelper{

    fun isAppInstalled(context: Context, packageName: String):Boolean{
        val pm = context.packageManager
        try{
            // Throws NameNotFoundException when no package by that name is installed, which maps
            // to false.
            pm.getApplicationInfo(packageName, 0)
            return true
        } catch(e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun shareText(activity: Activity, mailSubject: String, message: String, chooser: String){
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        // createChooser shows the app picker every time, with chooser as its title.
        activity.startActivity(Intent.createChooser(intent, chooser))
    }

    fun searchOnTwitter(activity: Activity, searchWord: String):Boolean{
        val intent = Intent(Intent.ACTION_SEARCH).apply{    // ツイッター
            // Restricting the package means startActivity throws ActivityNotFoundException when
            // that app cannot handle the search, which yields false.
            setPackage("com.twitter.android")
            putExtra("query", searchWord)
        }
        return try  {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.info(e.localizedMessage!!)
            false
        }
    }

    fun sendEmail(activity: Activity, mailTo: String, subject: String, message: String, chooserStr: String) {
        val intent = Intent(Intent.ACTION_SEND)
        // The recipient is added only when non-empty; otherwise the mail app leaves it blank.
        if (!TextUtils.isEmpty(mailTo)) {
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo))
        }
        intent.putExtra(Intent.EXTRA_TEXT, message)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.type = "message/rfc822"
        activity.startActivity(Intent.createChooser(intent, chooserStr))
    }
}
