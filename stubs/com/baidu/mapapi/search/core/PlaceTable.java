/* Part of the stand-in for the Baidu search and location SDKs (no SDK class): the small local table of named
 * places that reverse geocoding, POI search and the addresses of location fixes answer from. A test can add places. */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlaceTable {
    /** Farthest a place may be from a point for the point to take the place's address. */
    public static final double ADDRESS_RANGE_METRES = 50000;

    public static final class Place {
        public final PoiInfo poi = new PoiInfo();
        public final String country;
        public final String province;
        public final String district;
        public final String street;
        final String category;

        Place(String name, String address, String country, String province, String city, String district, String street, String category, double lat, double lng) {
            poi.name = name;
            poi.address = address;
            poi.city = city;
            poi.location = new LatLng(lat, lng);
            this.country = country;
            this.province = province;
            this.district = district;
            this.street = street;
            this.category = category;
        }
    }

    private static final List<Place> PLACES = new CopyOnWriteArrayList<>();

    static {
        add("天安门", "北京市东城区东长安街", "中国", "北京市", "北京市", "东城区", "东长安街", "景点", 39.915119, 116.403963);
        add("北京南站", "北京市丰台区永外大街车站路12号", "中国", "北京市", "北京市", "丰台区", "车站路", "火车站", 39.865246, 116.378517);
        add("中关村大厦", "北京市海淀区中关村大街27号", "中国", "北京市", "北京市", "海淀区", "中关村大街", "写字楼", 39.983424, 116.316446);
        add("外滩", "上海市黄浦区中山东一路", "中国", "上海市", "上海市", "黄浦区", "中山东一路", "景点", 31.240018, 121.490317);
        add("上海虹桥站", "上海市闵行区申贵路1500号", "中国", "上海市", "上海市", "闵行区", "申贵路", "火车站", 31.194563, 121.320243);
        add("广州塔", "广东省广州市海珠区阅江西路222号", "中国", "广东省", "广州市", "海珠区", "阅江西路", "景点", 23.106414, 113.324553);
        add("深圳北站", "广东省深圳市龙华区致远中路28号", "中国", "广东省", "深圳市", "龙华区", "致远中路", "火车站", 22.609725, 114.029113);
        add("西湖", "浙江省杭州市西湖区龙井路1号", "中国", "浙江省", "杭州市", "西湖区", "龙井路", "景点", 30.243100, 120.150000);
    }

    public static void add(String name, String address, String country, String province, String city, String district, String street, String category, double lat, double lng) {
        Place place = new Place(name, address, country, province, city, district, street, category, lat, lng);
        place.poi.uid = "local-" + (PLACES.size() + 1);
        PLACES.add(place);
    }

    /** The place nearest to the point within ADDRESS_RANGE_METRES, or null. */
    public static Place nearest(LatLng at) {
        Place best = null;
        for (Place p : PLACES) {
            if (distance(at, p.poi.location) <= ADDRESS_RANGE_METRES && (best == null || distance(at, p.poi.location) < distance(at, best.poi.location))) {
                best = p;
            }
        }
        return best;
    }

    /**
     * Places whose name, address or category holds the keyword (any of its '$'-separated parts; all places for an
     * empty keyword), in the city when one is given (either name may hold the other, "北京" finds "北京市"), and within
     * radius metres of center when one is given, nearest first.
     */
    public static List<PoiInfo> find(String city, String keyword, final LatLng center, int radius) {
        List<PoiInfo> found = new ArrayList<>();
        for (Place p : PLACES) {
            boolean inCity = city == null || city.isEmpty() || city.contains(p.poi.city) || p.poi.city.contains(city);
            boolean near = center == null || distance(center, p.poi.location) <= radius;
            if (inCity && near && matches(p, keyword)) {
                found.add(p.poi);
            }
        }
        if (center != null) {
            Collections.sort(found, Comparator.comparingDouble(poi -> distance(center, poi.location)));
        }
        return found;
    }

    private static boolean matches(Place p, String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        for (String part : keyword.split("\\$")) {
            String k = part.trim();
            if (!k.isEmpty() && (p.poi.name.contains(k) || p.poi.address.contains(k) || p.category.contains(k))) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres (haversine, earth radius 6371 km). */
    public static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
