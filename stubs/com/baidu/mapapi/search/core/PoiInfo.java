/* Stand-in for the Baidu search SDK's PoiInfo: one place found by a search (name, address, city, position; the local table has no post codes or phone numbers). */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;

public class PoiInfo implements Serializable {
    public String name;
    public String uid;
    public String address;
    public String city;
    public String postCode;
    public String phoneNum;
    public LatLng location;
}
