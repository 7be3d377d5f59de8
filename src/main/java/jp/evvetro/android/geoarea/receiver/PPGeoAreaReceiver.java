/*
 * Receives geofence broadcasts from Google Play services location and acts on enter and exit
 * transitions. onReceive passes a Runnable to r.a.a(context).e. Inside it, two checks can stop
 * work before the GeofencingEvent is read, and then enter goes to geofenceEnter and exit goes to
 * geofenceExit. Both handlers sort the triggering geofences by the request ID prefix PolyGeoArea,
 * pass the event to n.a.a, and finish with setGeoAreaForPolygonDetect, which acts only when its
 * flag is true.
 */
package jp.evvetro.android.geoarea.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.c.e_2;
import jp.evvetro.android.j.a.g_2;
import jp.evvetro.android.j.a.i_2;
import jp.evvetro.android.j.b_2;
import jp.evvetro.android.j.l;
import jp.evvetro.android.tasks.m;
import jp.evvetro.android.tasks.n;
import jp.evvetro.android.tasks.q;
import jp.evvetro.android.tasks.r;

public final class PPGeoAreaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        try {
            l.a.a(context);
            l.a.b("[PPGeoAreaReceiver][onReceive] onHandleIntent ---------------------------");
            r.a.a(context).e(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Work continues only while i_2.a.g(context) returns true.
                        if (!i_2.a.g(context)) {
                            jp.evvetro.android.j.l.a.b("[PPGeoAreaReceiver][onReceive] ジオ機能停止中のため、以降の処理を行わない.");
                            return;
                        }
                        // When tasks.b_2's a() returns true, no enter or exit handling happens; if
                        // i_2.a.g is still true at that point, e_2.a.a().n(context) runs before
                        // the return.
                        if (jp.evvetro.android.tasks.b_2.a.a(context).a()) {
                            jp.evvetro.android.j.l.a.b("[PPGeoAreaReceiver][onReceive] ジオ検知上限に達しているため、AT/LEFT処理を行わない.");
                            if (i_2.a.g(context)) {
                                jp.evvetro.android.j.l.a.b("[PPGeoAreaReceiver][onReceive] ジオ検知上限に達しているがジオ停止していないため、停止処理呼び出し.");
                                e_2.a.a().n(context);
                            }
                            return;
                        }
                        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                        if (event == null) {
                            return;
                        }
                        if (event.hasError()) {
                            return;
                        }
                        int geofenceTransition = event.getGeofenceTransition();
                        // Only ENTER and EXIT are dispatched; a dwell or any other transition ends
                        // with no action.
                        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            PPGeoAreaReceiver.this.geofenceEnter(context, event);
                        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            PPGeoAreaReceiver.this.geofenceExit(context, event);
                        }
                    } catch (Exception ex) {
                        jp.evvetro.android.j.l.a.b("[PPGeoAreaReceiver][onReceive] run : " + ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception e) {
            l.a.b("[PPGeoAreaReceiver][onReceive] : " + e.getMessage(), e);
        }
    }

    private final void geofenceEnter(Context context, GeofencingEvent event) {
        List<Geofence> list = event.getTriggeringGeofences();
        if (list == null || list.size() == 0) {
            return;
        }
        l.a.b("[PPGeoAreaReceiver][geofenceEnter] ジオエリア検知位置情報: " + event.getTriggeringLocation());
        Iterator<Geofence> it = list.iterator();
        // Becomes false only when a geofence with request ID exactly PolyGeoAreaLarge is among
        // those triggered, and then suppresses the final polygon step.
        boolean needPolygonDetect = true;
        while (it.hasNext()) {
            Geofence geofence = it.next();
            l logger = l.a;
            Intrinsics.checkExpressionValueIsNotNull(geofence, "geo");
            logger.b("[PPGeoAreaReceiver][geofenceEnter] 発生ID : " + geofence.getRequestId());
            // Empty IDs are skipped. Other PolyGeoArea-prefixed IDs, apart from PolyGeoAreaLarge,
            // reach g_2.a.f only while b_2.a.d(context) is true, and every other ID goes to m.a.a.
            // For example, PolyGeoArea7 with that check false is dropped, while area1 goes to
            // m.a.a.
            if (!TextUtils.isEmpty(geofence.getRequestId())) {
                String requestId = geofence.getRequestId();
                Intrinsics.checkExpressionValueIsNotNull(requestId, "geo.requestId");
                if (requestId.startsWith("PolyGeoArea")) {
                    if (Intrinsics.areEqual(geofence.getRequestId(), "PolyGeoAreaLarge")) {
                        needPolygonDetect = false;
                    } else if (b_2.a.d(context)) {
                        g_2 polygonArea = g_2.a;
                        polygonArea.f(context, requestId);
                    }
                } else {
                    m.a_2 geoAreaTask = m.a;
                    geoAreaTask.a(context, requestId);
                }
            }
        }
        n.a.a(context, event);
        // The same check as in run is made again after the per-geofence calls and n.a.a; if it now
        // returns true, e_2.a.a().n(context) runs and the polygon step is skipped.
        jp.evvetro.android.tasks.b_2 detectLimit = jp.evvetro.android.tasks.b_2.a.a(context);
        if (detectLimit.a()) {
            e_2.a.a().n(context);
            return;
        }
        Location location = event.getTriggeringLocation();
        // Throws if the event has no triggering location; the catch in the Runnable then handles
        // it.
        Intrinsics.checkExpressionValueIsNotNull(location, "geofencingEvent.triggeringLocation");
        setGeoAreaForPolygonDetect(context, needPolygonDetect, location);
    }

    private final void geofenceExit(Context context, GeofencingEvent event) {
        List<Geofence> list = event.getTriggeringGeofences();
        if (list == null || list.size() == 0) {
            return;
        }
        l.a.b("[PPGeoAreaReceiver][geofenceExit] ジオエリア離脱位置情報: " + event.getTriggeringLocation());
        // Polygon IDs get no per-ID call on exit. Every other ID, empty ones included, goes to
        // m.a.b and into exitedIds, which reaches f_2.a.a even when the list is empty.
        ArrayList<String> exitedIds = new ArrayList<>();
        for (Geofence next : list) {
            l logger = l.a;
            Intrinsics.checkExpressionValueIsNotNull(next, "geo");
            logger.b("[PPGeoAreaReceiver][geofenceExit] 発生ID : " + next.getRequestId());
            String requestId = next.getRequestId();
            Intrinsics.checkExpressionValueIsNotNull(requestId, "geo.requestId");
            if (!requestId.startsWith("PolyGeoArea")) {
                m.a_2 geoAreaTask = m.a;
                geoAreaTask.b(context, requestId);
                exitedIds.add(next.getRequestId());
            }
        }
        jp.evvetro.android.j.a.f_2.a.a(context, exitedIds);
        n.a.a(context, event);
        Location location = event.getTriggeringLocation();
        Intrinsics.checkExpressionValueIsNotNull(location, "geofencingEvent.triggeringLocation");
        // Exit always passes true, so the polygon step follows every exit event that had
        // triggering geofences.
        setGeoAreaForPolygonDetect(context, true, location);
    }

    private final void setGeoAreaForPolygonDetect(Context context, boolean enterFlg, Location location) {
        // With the flag false nothing happens; with true, q.a.a gets the location and the fixed
        // flags false and true.
        if (enterFlg) {
            q.a.a(context, location, false, true);
        }
    }
}
