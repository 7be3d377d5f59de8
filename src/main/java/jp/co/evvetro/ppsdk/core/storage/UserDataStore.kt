/*
 * Keeps the SDK's user identifiers in memory and mirrors them in the private preferences file
 * PREF_FILE_NAME, while user segments are kept as a serialized HashMap in a separate file under
 * filesDir/ppsdk3. The init block fills every field at construction and generates and saves a
 * random UUID when none is stored. After that the getters answer from memory, except getUuid,
 * which re-reads the stored uuid on each call. Each identifier setter writes or removes its
 * preference key and then updates the field, and each segment change rewrites the whole segment
 * file.
 */
package jp.co.evvetro.ppsdk.core.storage

import android.content.Context
import android.content.SharedPreferences
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.UUID

class UserDataStore(private val context: Context) : PP3CUserDataAccessorIF {
    /**
     * These fields cache the preference values and are filled from storage by the init block at
     * the end of the class.
     */
    private var logLinkId: String? = null
    private var pushMemberId: String? = null
    private var uuid = ""
    private var oldUuid: String? = null
    private var deviceToken: String? = null
    private var adid: String? = null
    private var adTrackingLimit: Boolean? = null
    /**
     * Replaced by the loaded map at the end of init; clearUserSegmentAll and setUserSegment each
     * follow their change with saveUserSegments.
     */
    private var userSegments = HashMap<String, String>()

    companion object {
        private const val PREF_FILE_NAME = "jp.evvetro.ppsdk3.pp3c_user_data"
        private const val PREF_KEY_ADID = "adid"
        private const val PREF_KEY_ADTRACKINGLIMIT = "ad_tracking_limit"
        private const val PREF_KEY_DEVICE_TOKEN = "device_token"
        private const val PREF_KEY_LOG_LINK_ID = "log_link_id"
        private const val PREF_KEY_OLD_UUID = "old_uuid"
        private const val PREF_KEY_PUSH_MEMBER_ID = "push_member_id"
        private const val PREF_KEY_UUID = "uuid"
        private const val USER_SEGMENT_FILE_NAME = "userdata_segment.data"
    }

    /**
     * The file holds a Java-serialized HashMap. Missing file gives an empty map. A read failure or
     * wrong content throws, and because this is called from init, construction fails; the stream
     * is closed either way.
     */
    private fun loadUserSegments(): HashMap<String, String> {
        // The path is built by string concatenation and must match the directory that
        // saveUserSegments creates, so both places need to change together.
        val file = File(context.filesDir.toString() + "/ppsdk3/", USER_SEGMENT_FILE_NAME)
        if (!file.exists()) {
            return HashMap()
        }
        ObjectInputStream(FileInputStream(file)).use { objInStream ->
            return objInStream.readObject() as HashMap<String, String>
        }
    }

    private fun readUserData(key: String): String? {
        // A missing key yields null, which init passes to the setters as a null field, or for the
        // uuid, treats as a reason to generate a new one.
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString(key, null)
    }

    override fun setAdTrackingLimit(adTrackingLimit: Boolean?) {
        // A null removes the stored flag, so loadAdTrackingLimit later reports null again rather
        // than false.
        if (adTrackingLimit == null) {
            removeUserData(PREF_KEY_ADTRACKINGLIMIT)
        } else {
            context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_KEY_ADTRACKINGLIMIT, adTrackingLimit).apply()
        }
        this.adTrackingLimit = adTrackingLimit
    }

    private fun removeUserData(key: String) {
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply()
    }

    private fun loadAdTrackingLimit(): Boolean? {
        return try {
            val sp: SharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
            // contains() separates a flag that was never set (null) from a stored false, so the
            // default passed to getBoolean is never used.
            if (sp.contains(PREF_KEY_ADTRACKINGLIMIT)) {
                sp.getBoolean(PREF_KEY_ADTRACKINGLIMIT, false)
            } else {
                null
            }
        } catch (e: Exception) {
            // Also covers a value of another type under this key, which makes getBoolean throw, so
            // such an entry reads as unset.
            null
        }
    }

    private fun putUserData(key: String, value: String) {
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * The file is created when absent, once the directory is there. Whenever isEnabled is false,
     * the write is silently skipped. Write errors propagate to the caller, with the stream closed.
     */
    private fun saveUserSegments() {
        val dir = File(context.filesDir.toString() + "/ppsdk3/")
        val file = File(dir, USER_SEGMENT_FILE_NAME)
        var isEnabled = true
        if (!dir.exists()) {
            // mkdirs() returns false when the directory cannot be created, and that disables the
            // write below.
            isEnabled = dir.mkdirs()
        }
        if (!file.exists() && isEnabled) {
            isEnabled = file.createNewFile()
        }
        if (isEnabled) {
            // FileOutputStream truncates the file, so the written map replaces the previous
            // contents entirely.
            ObjectOutputStream(FileOutputStream(file)).use { objOutStream ->
                objOutStream.writeObject(userSegments)
                objOutStream.flush()
            }
        }
    }

    override fun clearUserSegmentAll() {
        // Memory is cleared first, and then the file is rewritten with the empty map.
        userSegments.clear()
        saveUserSegments()
    }

    override fun getAdTrackingLimit(): Boolean? {
        return adTrackingLimit
    }

    override fun getAdid(): String? {
        return adid
    }

    override fun getDeviceToken(): String? {
        return deviceToken
    }

    override fun getLogLinkId(): String? {
        return logLinkId
    }

    override fun getOlduuid(): String? {
        return oldUuid
    }

    override fun getPushMemberId(): String? {
        return pushMemberId
    }

    override fun getUserSegment(key: String): String? {
        return userSegments[key]
    }

    override fun getUserSegmentAll(): HashMap<String, String> {
        // Returns a copy, so callers who edit the map neither change the stored segments nor
        // bypass saveUserSegments.
        return HashMap(userSegments)
    }

    override fun getUuid(): String {
        // setUuid changes only the field, so this check lets the stored value win: with "A" stored
        // and setUuid("B") called, this call records "B" as the old uuid and returns "A".
        val writtenData = readUserData(PREF_KEY_UUID)
        if (writtenData != null && uuid != writtenData) {
            setOlduuid(uuid)
            uuid = writtenData
        }
        return uuid
    }

    override fun setAdid(adid: String?) {
        if (adid == null) {
            removeUserData(PREF_KEY_ADID)
        } else {
            putUserData(PREF_KEY_ADID, adid)
        }
        this.adid = adid
    }

    override fun setDeviceToken(deviceToken: String?) {
        if (deviceToken == null) {
            removeUserData(PREF_KEY_DEVICE_TOKEN)
        } else {
            putUserData(PREF_KEY_DEVICE_TOKEN, deviceToken)
        }
        this.deviceToken = deviceToken
    }

    override fun setLogLinkId(logLinkId: String?) {
        if (logLinkId == null) {
            removeUserData(PREF_KEY_LOG_LINK_ID)
        } else {
            putUserData(PREF_KEY_LOG_LINK_ID, logLinkId)
        }
        this.logLinkId = logLinkId
    }

    override fun setOlduuid(oldUuid: String?) {
        if (oldUuid == null) {
            removeUserData(PREF_KEY_OLD_UUID)
        } else {
            putUserData(PREF_KEY_OLD_UUID, oldUuid)
        }
        this.oldUuid = oldUuid
    }

    override fun setPushMemberId(pushMemberId: String?) {
        if (pushMemberId == null) {
            removeUserData(PREF_KEY_PUSH_MEMBER_ID)
        } else {
            putUserData(PREF_KEY_PUSH_MEMBER_ID, pushMemberId)
        }
        this.pushMemberId = pushMemberId
    }

    override fun setUserSegment(key: String, value: String?) {
        if (value == null) {
            // A null value deletes the key; in both branches the whole map is then written to the
            // file.
            userSegments.remove(key)
        } else {
            userSegments[key] = value
        }
        saveUserSegments()
    }

    override fun setUuid(uuid: String) {
        // Updates memory only and writes nothing to PREF_FILE_NAME, so the next getUuid compares
        // this value with the stored one.
        this.uuid = uuid
    }

    init {
        // Each setter writes back the value it was just given, or removes an absent key, so this
        // pass leaves the stored data as it was, apart from a uuid generated below.
        setLogLinkId(readUserData(PREF_KEY_LOG_LINK_ID))
        setPushMemberId(readUserData(PREF_KEY_PUSH_MEMBER_ID))
        val writtenData = readUserData(PREF_KEY_UUID)
        // A missing or empty stored uuid is replaced by a fresh random UUID, which is saved at
        // once so that getUuid and later instances see the same value.
        if (writtenData != null && writtenData != "") {
            setUuid(writtenData)
        } else {
            val newUuid = UUID.randomUUID().toString()
            setUuid(newUuid)
            putUserData(PREF_KEY_UUID, newUuid)
        }
        // Loaded only after the current uuid is set; setUuid does not touch the old uuid.
        setOlduuid(readUserData(PREF_KEY_OLD_UUID))
        setDeviceToken(readUserData(PREF_KEY_DEVICE_TOKEN))
        setAdid(readUserData(PREF_KEY_ADID))
        setAdTrackingLimit(loadAdTrackingLimit())
        userSegments = loadUserSegments()
    }
}
