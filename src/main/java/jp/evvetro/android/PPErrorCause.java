/*
 * Pairs an ErrorKind, telling which feature an error concerns, with an ErrorCause telling why it
 * happened, as a Serializable value whose fields are final. The string constants name an action
 * and a set of keys, and nothing in this class reads them. Both enum values must be given to the
 * constructor and are only read back through the getters.
 */
package jp.evvetro.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class PPErrorCause implements Serializable {
    public static final String PPSDK_ACTION_ERROR_CAUSE = "jp.evvetro.android.ERROR_CAUSE";
    public static final String PPSDK_ACTION_KEY_COUNT_PER_DAY = "ppsdk_action_key_count_per_day";
    public static final String PPSDK_ACTION_KEY_ERROR_CAUSE = "ppsdk_action_key_error_cause";
    public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_MAX_COUNT = "ppsdk_action_key_error_frequency_max_count";
    public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_NG_END = "ppsdk_action_key_error_frequency_ng_end";
    public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_NG_START = "ppsdk_action_key_error_frequency_ng_start";
    public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_PUSH_INTERVAL = "ppsdk_action_key_error_frequency_push_interval";
    public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_PUSH_LIMIT = "ppsdk_action_key_error_frequency_push_limit";
    public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_RE_PUSH_COUNT = "ppsdk_action_key_error_frequency_re_push_count";
    public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_USER_INTERVAL = "ppsdk_action_key_error_frequency_user_interval";
    public static final String PPSDK_ACTION_KEY_ERROR_NOTICE_DATA = "ppsdk_action_key_error_notice_data";
    public static final String PPSDK_ACTION_KEY_LAST_NOTICE_DATE = "ppsdk_action_key_last_notice_date";
    public static final String PPSDK_ACTION_KEY_NOTICE_ID = "ppsdk_action_key_notice_id";

    /**
     * Empty holder with no members, kept as a static singleton.
     */
    public static final Companion Companion = new Companion(null);
    private final ErrorCause cause;
    private final ErrorKind kind;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Java serialization writes enum constants by name, so renaming a constant breaks reading
     * previously serialized instances, while reordering does not.
     */
    public enum ErrorCause {
        FREQUENCY,
        FREQUENCY_LOCAL_PER_DAY,
        FREQUENCY_LOCAL_NG_TIME,
        FREQUENCY_PER_DAY,
        FREQUENCY_PER_NOTIFICATION,
        FREQUENCY_NG_TIME,
        FREQUENCY_OPENED_COUNT,
        NETWORK,
        NOTIFICATION_INFO,
        UNKNOWN
    }

    /**
     * The same rule as for ErrorCause applies: serialized instances store these constants by name.
     */
    public enum ErrorKind {
        BEACON,
        GEO_AREA,
        WIFI,
        NOTIFICATION,
        UNKNOWN
    }

    /**
     * Kind is checked before cause, so when both are null the reported missing parameter is
     * "kind"; no field is set unless both are non-null.
     */
    public PPErrorCause(ErrorKind errorKind, ErrorCause errorCause) {
        if (errorKind == null) {
            Intrinsics.throwParameterIsNullException("kind");
            throw null;
        } else if (errorCause != null) {
            this.kind = errorKind;
            this.cause = errorCause;
        } else {
            Intrinsics.throwParameterIsNullException("cause");
            throw null;
        }
    }

    public final ErrorCause getCause() {
        return this.cause;
    }

    public final ErrorKind getKind() {
        return this.kind;
    }
}
