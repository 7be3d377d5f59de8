/*
 * Static facade for the SDK's stored settings: notification channel name and icons, the
 * notification on/off switch, the location-permission flag, custom ID, app value and key-value
 * user data. Writes go through SettingsWriter and reads through SettingsStore or UserDataStore,
 * each a singleton given the Context on every call. Getters and most setters catch any Exception,
 * log it through Logger and fall back to null or an empty map. setCustomId, setAppValue and
 * setUserDataWithKey have no try block, so exceptions from SettingsWriter reach the caller there.
 */
package jp.evvetro.android;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.c.SettingsWriter;
import jp.evvetro.android.j.a.SettingsStore;
import jp.evvetro.android.j.a.UserDataStore;
import jp.evvetro.android.j.Logger;

/**
 * SDK設定管理静的クラス
 */
public final class PPSettingsManager
{
    /**
     * Single instance; every member shown is static.
     */
    public static final PPSettingsManager INSTANCE = new PPSettingsManager();

    private PPSettingsManager()
    {

    }

    /**
     * 利用者から登録されたユーザ情報をクリアする。
     * @param context コンテキスト
     */
    public static void clearUserData(final Context context)
    {
        try
        {
            SettingsWriter.getInstance().a( context );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][clearUserData]: " + e.getMessage(), e );
        }
    }

    /**
     * 通知チャネルID
     * @return 通知チャネルID
     */
    public static String getNotificationChannelId()
    {
        // Fixed string that needs no Context, so the channel ID stays the same across calls, while
        // its name can be changed through setNotificationChannelName.
        return "jp.evvetro.android.NotificationChannelId";
    }

    /**
     * 通知チャネル名
     * @param context コンテキスト
     * @return 通知チャネル名
     */
    public static String getNotificationChannelName(final Context context)
    {
        // null is returned if the read throws, as well as whenever SettingsStore.D itself returns
        // null.
        String name = null;
        try
        {
            name = SettingsStore.getInstance().D(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][getNotificationChannelName]: "+ e.getMessage(), e );
        }
        return name;
    }

    /**
     * 通知チャネル名を設定します
     * @param context コンテキスト
     * @param name 通知チャネル名
     */
    public static void setNotificationChannelName(final Context context, final String name)
    {
        try
        {
            SettingsWriter.getInstance().c( context, name );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][setNotificationChannelName]: " + e.getMessage(), e );
        }
    }

    /**
     * 通知ステータスバー表示用アイコンを設定します
     * @param context コンテキスト
     * @param resId リソースID
     */
    public static void setNotificationSmallIcon(final Context context, final int resId)
    {

        try
        {
            // SettingsWriter.a is overloaded: this int form is a different method from a(context,
            // isActive), a(context, customId), the three-argument form and the one-argument
            // a(context) used by clearUserData, so changing a parameter type changes which method
            // runs.
            SettingsWriter.getInstance().a(context, resId);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][setNotificationSmallIcon]: " + e.getMessage(), e );
        }
    }

    /**
     * 通知ラージアイコンを設定します
     * @param context コンテキスト
     * @param resId リソースID
     */
    public static void setNotificationLargeIcon(final Context context, final int resId)
    {
        try
        {
            // The same overload caution holds for SettingsWriter.b, which also has the boolean and
            // String forms used for the location flag and the app value.
            SettingsWriter.getInstance().b(context, resId);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][setNotificationLargeIcon]: " + e.getMessage(), e );
        }
    }

    /**
     * 通知を受け取るかどうかを設定します
     * @param context コンテキスト
     * @param isActive 通知を受け取る場合はtrue, 受け取らない場合はfalse
     */
    public static void setIsActiveNotification(final Context context, final boolean isActive)
    {
        try
        {
            SettingsWriter.getInstance().a( context, isActive );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][setIsActiveNotification]: "+ e.getMessage(), e );
        }
    }

    /**
     * ユーザがアプリに対して位置情報許可設定しているか否かをセットする。
     * @param context コンテキスト
     * @param isLocationSetting 位置情報許可設定のON/OFF
     */
    public static void setOpenLocationPermissionSetting( final Context context, final boolean isLocationSetting )
    {
        try
        {
            // The value is logged before it is stored, so the log records the requested setting
            // even if the write throws.
            Logger.getInstance().b("[PPSettingsManager][setOpenLocationPermissionSetting]isOpenLocationSetting: "+ isLocationSetting);

            SettingsWriter.getInstance().b( context, isLocationSetting );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][setOpenLocationPermissionSetting]: "+ e.getMessage(), e );
        }
    }

    /**
     * 任意で使える自由入力のCustom_IDを設定する。
     * @param context コンテキスト
     * @param customId Custom_ID
     */
    public static void setCustomId(final Context context, final String customId )
    {
        // No try block: an exception from SettingsWriter here propagates to the caller, unlike in
        // getCustomId.
        SettingsWriter.getInstance().a(context, customId );
    }

    /**
     * Custom_IDを取得する。
     * @param context コンテキスト
     */
    public static String getCustomId(final Context context)
    {
        String customId = null;
        try
        {
            customId = SettingsStore.getInstance().x(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][getCustomId]: "+ e.getMessage(), e );
        }
        return customId;
    }

    /**
     * アプリ値を設定する。
     * @param context コンテキスト
     * @param appValue アプリ値
     */
    public static void setAppValue(final Context context, final String appValue )
    {
        // Also without a try block, as in setCustomId.
        SettingsWriter.getInstance().b(context, appValue );
    }

    /**
     * アプリ値を取得する。
     * @param context コンテキスト
     */
    public static String getAppValue(final Context context)
    {
        String appValue = null;
        try
        {
            appValue = SettingsStore.getInstance().y(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][getAppValue]: "+ e.getMessage(), e );
        }
        return appValue;
    }

    /**
     * ユーザデータをキーを指定して設定する。
     * @param context コンテキスト
     * @param key キー
     * @param value バリュー
     */
    public static void setUserDataWithKey( final Context context, final String key, final String value )
    {
        // No try block here either; key and value are passed through as given, null included.
        SettingsWriter.getInstance().a(context, key, value );
    }

    /**
     * ユーザデータをキーを指定して取得する。
     * @param context コンテキスト
     * @param key キー
     * @return value バリュー
     */
    public static String getUserDataWithKey( final Context context, final String key )
    {
        String result = null;
        try
        {
            // This read goes to UserDataStore, not the SettingsStore that the other getters use.
            result = UserDataStore.getInstance().a(context, key );
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][getUserDataWithKey]: " + e.getMessage(), e );
        }
        return result;
    }

    /**
     * ユーザデータのハッシュを取得する。
     * @param context コンテキスト
     * @return HashMap<key, value>
     */
    public static HashMap<String, String> getUserDataHash( final Context context )
    {
        HashMap<String, String> result = null;
        try
        {
            // If UserDataStore returns null without throwing, null is returned; only a thrown
            // exception leads to the empty map below.
            result = UserDataStore.getInstance().a(context);
        }
        catch ( Exception e )
        {
            Logger.getInstance().b("[PPSettingsManager][getUserDataHash]: " + e.getMessage(), e );

            // Fallback after an exception: an empty map, so in this case callers iterating the
            // result do not meet null.
            result = new HashMap<>();
        }
        return result;
    }
}
