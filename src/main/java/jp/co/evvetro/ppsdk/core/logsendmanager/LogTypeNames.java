/*
 * Maps the log type codes 1 to 9 to a plural table name and a singular type name. For example,
 * code 9 gives "beacon_tags" and "beacon_tag". allValues supplies those same codes through
 * IntSamples.copyPrefix(9), and getTableName and getTypeName simply delegate to the switches.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager;

import jp.co.evvetro.ppsdk.core.ids.IntSamples;

public final class LogTypeNames {

    public static int[] allValues() {
        // Each call returns a new array holding 1 through 9, which are exactly the codes both
        // switches accept.
        return IntSamples.copyPrefix(9);
    }

    public static final String getTableName(int type) {
        return tableName(type);
    }

    public static final String getTypeName(int type) {
        return typeName(type);
    }

    public static String tableName(int type) {
        switch (type) {
            case 1: return "users";
            case 2: return "locations";
            case 3: return "geos";
            case 4: return "notices";
            case 5: return "debugs";
            case 6: return "wifis";
            case 7: return "visits";
            case 8: return "beacons";
            case 9: return "beacon_tags";
            // throw null raises a NullPointerException, so an unknown code such as 0 or 10 fails
            // instead of yielding a name.
            default: throw null;
        }
    }

    public static String typeName(int type) {
        switch (type) {
            case 1: return "user";
            case 2: return "location";
            case 3: return "geo";
            case 4: return "notice";
            case 5: return "debug";
            case 6: return "wifi";
            case 7: return "visit";
            case 8: return "beacon";
            case 9: return "beacon_tag";
            // Unknown codes fail here the same way, with a NullPointerException.
            default: throw null;
        }
    }
}
