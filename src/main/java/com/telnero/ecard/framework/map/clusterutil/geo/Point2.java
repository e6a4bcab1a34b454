package com.telnero.ecard.framework.map.clusterutil.geo;

/**
 * A point in the projected plane of Projection2, as QuadTree and BoundingBox use it.
 */
public class Point2 {
    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point2{x=" + x + ", y=" + y + "}";
    }
}
