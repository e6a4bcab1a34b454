/*
 * Converts between latitude/longitude and a square world of side worldSize using the spherical
 * Mercator formulas, with x growing east and y growing south; toLatLng inverts toPoint.
 */
package com.telnero.ecard.framework.map.clusterutil.geo;

import com.baidu.mapapi.model.LatLng;

public class Projection2 {

    final double worldSize;


    public Projection2(double worldSize) {
        this.worldSize = worldSize;
    }


    public LatLng toLatLng(Point2 point) {
        double x = point.x / this.worldSize - 0.5;
        double lng = x * 360;

        double y = 0.5 - (point.y / this.worldSize);
        double lat = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;


        return new LatLng(lat, lng);
    }


    public Point2 toPoint(LatLng latLng) {
        // Longitude −180…180 maps to 0…1 before scaling, so latitude 0 and longitude 0 land at the
        // centre, worldSize/2 on both axes.
        double x = latLng.longitude / 360 + 0.5;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + 0.5;


        return new Point2(x * worldSize, y * worldSize);
    }
}
