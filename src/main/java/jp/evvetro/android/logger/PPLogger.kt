/*
 * Exposes one process-wide logger object that switches logging on and off and reads and writes its
 * settings through PPLoggerCfgManager, keyed on the current Context. getLogger creates the single
 * instance under syncObj. Construction checks that the app manifest declares PPLoggerReceiver with
 * the expected intent actions, logging any mismatch rather than throwing. start and stop flip
 * KEY_LOGGER_ENABLE and call the scheduler entry points, while the remaining methods pass settings
 * straight through. Each public method does its config work under the same syncObj lock as
 * getLogger, so calls from different threads are serialized.
 */
package jp.evvetro.android.logger

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import jp.evvetro.android.logger.c.a as PPDebugLog
import jp.evvetro.android.logger.d as PPLoggerScheduler
import jp.evvetro.android.logger.d.b as PPLoggerStore
import jp.evvetro.android.logger.g.f as PPLoggerJobScheduler
import jp.evvetro.android.logger.h.a.c as ErrorLogSender
import jp.evvetro.android.logger.i.a as DataSourceKeyValidator
import jp.evvetro.android.logger.i.a.b as SetDataSourceRule
import jp.evvetro.android.logger.i.a.c as GetDataSourceRule

class PPLogger private constructor(private var context: Context) {
    companion object {
        @JvmStatic
        fun getLogger(context: Context): PPLogger {
            PPDebugLog.a(context, "DEBUG", "LoggerLogInitialization")

            // The first call builds the instance and calls PPLoggerScheduler.b only if logging was
            // left enabled in stored config. Later calls skip both and only swap in the new
            // context, so every method acts on the Context most recently passed to getLogger.
            synchronized(syncObj) {
                if (logger == null) {
                    logger = PPLogger(context)

                    if (PPLoggerCfgManager.getManager(context).getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
                        PPLoggerScheduler.b(context)
                    }
                } else {
                    logger!!.context = context
                }

                return logger as PPLogger
            }
        }

        /**
         * Static reference to the instance, and through it to a Context, kept for the life of the
         * process. It is only ever assigned on first creation and never reset to null.
         */
        @SuppressLint("StaticFieldLeak")
        private var logger: PPLogger? = null
        private val syncObj = Object()

        @SuppressLint("WrongConstant")
        @JvmStatic
        private fun checkManifest(context: Context) {
            val pm = context.packageManager
            val packageName = context.packageName
            val flags = PackageManager.GET_RECEIVERS

            val info: PackageInfo
            try {
                info = pm.getPackageInfo(packageName, flags)
            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalStateException("Could not get receivers for package $packageName")
            }

            val receivers = info.receivers
            if (receivers == null || receivers.isEmpty()) {
                throw IllegalStateException("No receiver for package $packageName")
            }

            val names = HashSet<String>()
            for (ai in receivers) {
                names.add(ai.name)
            }

            if (!names.contains("jp.evvetro.android.logger.PPLoggerReceiver")) {
                throw IllegalStateException("Receiver jp.evvetro.android.logger.PPLoggerReceiver is not defined in manifest ")
            } else {
                //check action
                var intent = Intent(Intent.ACTION_PACKAGE_REPLACED)
                intent.setPackage(packageName)
                // An intent carrying data matches only filters that declare a fitting data scheme,
                // so this query passes only when the receiver's PACKAGE_REPLACED filter declares
                // the package scheme.
                intent.data = Uri.parse("package://test/$packageName")
                var receiverInfos = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS)
                if (receiverInfos.isEmpty()) {
                    throw IllegalStateException(" Action android.intent.action.PACKAGE_REPLACED defined in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.")
                } else {
                    var exist = false
                    for (rinfo in receiverInfos) {
                        if ("jp.evvetro.android.logger.PPLoggerReceiver" == rinfo.activityInfo.name) {
                            exist = true
                            break
                        }
                    }
                    if (!exist)
                        throw IllegalStateException(" Action android.intent.action.PACKAGE_REPLACED defined in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.")
                }
                // These four actions are queried without data, so their filters must not require a
                // data scheme to match.
                val actions = arrayOf("android.intent.action.BOOT_COMPLETED", "jp.evvetro.android.logger.action.PP_LOGGER_ACTION", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED")

                for (action in actions) {
                    intent = Intent(action)
                    intent.setPackage(packageName)
                    receiverInfos = pm.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS)
                    if (receiverInfos.isEmpty()) {
                        throw IllegalStateException(" Action " + action + " in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.")
                    } else {
                        var exist = false
                        for (rinfo in receiverInfos) {
                            if ("jp.evvetro.android.logger.PPLoggerReceiver" == rinfo.activityInfo.name) {
                                exist = true
                                break
                            }
                        }
                        if (!exist)
                            throw IllegalStateException(" Action " + action + " in jp.evvetro.android.logger.PPLoggerReceiver of Manifest is not correct.")
                    }
                }
            }
        }
    }

    init {
        // Any failure from checkManifest is only logged, so a wrong manifest never stops getLogger
        // from returning an instance.
        try {
            /**
             * Verifies that PPLoggerReceiver is declared correctly in the manifest.
             */
            checkManifest(context)
        } catch (e: Exception) {
            PPDebugLog.a("[PPLogger][init]: " + e.message, e)
        }

    }

    fun start() {
        val message = "[PPLogger][start]"
        PPDebugLog.a(message)

        synchronized(syncObj) {
            PPDebugLog.a(context, "PPLOG", message)

            // A failure to store the flag is only logged, and PPLoggerScheduler.b is still called
            // below.
            try {
                PPLoggerCfgManager.getManager(context).setSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE, true)
            } catch (e: Exception) {
                PPDebugLog.a("[PPLogger][start]: " + e.message, e)
            }

            PPLoggerScheduler.b(context)
        }
    }

    fun stop() {
        PPDebugLog.a("[PPLogger][stop]")

        synchronized(syncObj) {
            // PPLoggerScheduler.c runs before the flag is cleared. If clearing throws, the
            // PPLoggerJobScheduler call and the PPLoggerStore call below are skipped because they
            // share the same try.
            PPLoggerScheduler.c(context)

            try {
                PPLoggerCfgManager.getManager(context).setSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE, false)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PPLoggerJobScheduler.c(context)
                }

                PPLoggerStore.a(context).c()
            } catch (e: Exception) {
                PPDebugLog.a("[PPLogger][stop]: " + e.message, e)
            }

        }
    }

    /**
     * Reports the stored KEY_LOGGER_ENABLE value, which start sets to true, stop sets to false and
     * getLogger reads on first creation.
     */
    fun getStartFlag(): Boolean {
        synchronized(syncObj) {
            return PPLoggerCfgManager.getManager(context).getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)
        }
    }

    fun getAppAuthKey(): String {
        synchronized(syncObj) {
            return PPLoggerCfgManager.getManager(context).getAppAuthKey()
        }
    }

    fun setAppAuthKey(appAuthKey: String) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getManager(context).setAppAuthKey(appAuthKey)
        }
    }

    /**
     * Returns false both for a key the validator rejects under GetDataSourceRule and for a valid
     * key stored as false, so callers cannot tell the two apart.
     */
    fun getDataSource(dataSourceKey: String): Boolean {
        synchronized(syncObj) {
            val getRule = GetDataSourceRule()
            if (DataSourceKeyValidator().a(context, getRule, dataSourceKey)) {
                return PPLoggerCfgManager.getManager(context).getSysValue(dataSourceKey)
            }
            return false
        }
    }

    /**
     * A rejected key is ignored silently. For an accepted key, PPLoggerScheduler.b is called even
     * when storing the value failed.
     */
    fun setDataSource(dataSourceKey: String, value: Boolean) {
        synchronized(syncObj) {
            val setRule = SetDataSourceRule()
            if (DataSourceKeyValidator().a(context, setRule, dataSourceKey)) {
                try {
                    PPLoggerCfgManager.getManager(context).setSysValue(dataSourceKey, value)
                } catch (e: Exception) {
                    PPDebugLog.a("[PPLogger][setDataSource]: " + e.message, e)
                }

                PPLoggerScheduler.b(context)
            }
        }
    }

    /**
     * A null key does nothing. Otherwise the key is made to end in _interval, so gps and
     * gps_interval both store under gps_interval. Unlike setDataSource, an exception from the
     * config manager is not caught here.
     */
    fun setCfgInterval(dataSourceKey: String?, value: Long) {
        if (dataSourceKey == null) {
            return
        }

        synchronized(syncObj) {
            val dsk =
                    if (!dataSourceKey.endsWith("_interval"))
                        dataSourceKey + "_interval"
                    else
                        dataSourceKey

            PPLoggerCfgManager.getManager(context).setCfgInterval(dsk, value)

            PPLoggerScheduler.b(context)
        }
    }

    /**
     * Applies the same _interval suffix rule as setCfgInterval so both name the same entry. A null
     * key returns 0 without touching config.
     */
    fun getCfgInterval(dataSourceKey: String?): Int {

        if (dataSourceKey == null) {
            return 0
        }

        synchronized(syncObj) {
            val dsk =
                if (!dataSourceKey.endsWith("_interval"))
                    dataSourceKey + "_interval"
                else
                    dataSourceKey

            return PPLoggerCfgManager.getManager(context).getCfgInterval(dsk)
        }
    }

    fun setAreaUpdate(value: Boolean) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getManager(context).setCfgAreaUpdate(value)
        }
    }


    fun getUserData(key: String): String? {
        synchronized(syncObj) {
            return PPLoggerCfgManager.getManager(context).getUserData(key)
        }
    }

    fun setUserData(key: String, value: String) {
        synchronized(syncObj) {
            PPLoggerCfgManager.getManager(context).setUserData(key, value)
        }
    }

    fun getUserDataHash(): HashMap<String, String> {
        synchronized(syncObj) {
            return PPLoggerCfgManager.getManager(context).getUserDataHash()
        }
    }

    /**
     * A new ErrorLogSender is built on each call, and any exception it throws is logged instead of
     * reaching the caller.
     */
    fun setStopFlagOfErrorLog(flag: Boolean) {
        synchronized(syncObj) {
            try {
                ErrorLogSender(context).a(flag)
            } catch (e: Exception) {
                PPDebugLog.a("[PPLogger][setStopFlagOfErrorLog]: " + e.message, e)
            }
        }
    }
}
