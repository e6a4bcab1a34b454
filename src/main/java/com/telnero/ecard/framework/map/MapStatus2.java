/*
 * Keeps the user's location region, China or not, in the private SharedPreferences file
 * CurLocationWhere. The provider classes read it at creation to pick Baidu or other services. The
 * static load and save methods store the region by its enum name. The instance fields hold an
 * in-memory region, a work state and a version that none of these methods persist.
 */
package com.telnero.ecard.framework.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnero.ecard.framework.util.Logger;

public class MapStatus2 {
    private LocationRegion locationRegion = LocationRegion.Default;
    private WorkState workState = WorkState.Default;
    private int version = 0;

    public interface LocationRegionListener {
        void onLocationRegion(LocationRegion locationRegion);
    }

    public enum LocationRegion {
        Default,
        CN,
        NotCN
    }

    public enum WorkState {
        Default,
        Work,
        NotWork
    }

    public static LocationRegion loadLocationRegion(Context context) {
        String string = context.getApplicationContext().getSharedPreferences("CurLocationWhere", 0).getString("curLocationWhere", String.valueOf(LocationRegion.Default));
        Logger.debug("CompatMapStatus", "getCurLocationWhere - curLocationWhereStr : " + string);
        // Any stored text other than "CN" or "NotCN", including the default returned when the key
        // is missing, yields Default; for example, "NotCN" gives NotCN, while "cn" gives Default
        // because the match is case-sensitive.
        return String.valueOf(LocationRegion.CN).equals(string) ? LocationRegion.CN : String.valueOf(LocationRegion.NotCN).equals(string) ? LocationRegion.NotCN : LocationRegion.Default;
    }

    public static void saveLocationRegion(Context context, LocationRegion locationRegion) {
        Logger.debug("CompatMapStatus", "setCurLocationWhere - CurLocationWhere : " + locationRegion);
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("CurLocationWhere", 0).edit();
        // The time of the save is recorded next to the region.
        edit.putLong("time", System.currentTimeMillis());
        edit.putString("curLocationWhere", String.valueOf(locationRegion));
        // commit writes to disk before returning, unlike apply.
        edit.commit();
    }

    public int getVersion() {
        return this.version;
    }

    public void setLocationRegion(LocationRegion locationRegion) {
        this.locationRegion = locationRegion;
    }

    public LocationRegion getLocationRegion() {
        return this.locationRegion;
    }
}
