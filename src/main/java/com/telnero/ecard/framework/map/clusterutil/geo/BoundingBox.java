/*
 * Axis-aligned rectangle with a precomputed centre, used for quadtree cells and search ranges;
 * point tests include the edges, while box-overlap tests exclude edges that are only shared.
 */
package com.telnero.ecard.framework.map.clusterutil.geo;

public class BoundingBox {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;
    /**
     * midX and midY are fixed at construction and split the box into quadrants; for example, x
     * from 0 to 10 gives midX 5.
     */
    public final double midX;
    public final double midY;


    public BoundingBox(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.midX = (minX + maxX) / 2;
        this.midY = (minY + maxY) / 2;
    }


    public boolean contains(double x, double y) {
        return minX <= x && x <= maxX &&
                minY <= y && y <= maxY;
    }

    /**
     * Strict comparisons mean boxes that only touch do not intersect: x ranges 0–1 and 1–2 fail
     * because 1 < 1 is false. The parameters shadow the fields, so this. marks the receiver's own
     * bounds.
     */
    public boolean intersects(double minX, double maxX, double minY, double maxY) {
        return minX < this.maxX && this.minX < maxX &&
                minY < this.maxY && this.minY < maxY;
    }


    public boolean containsBox(BoundingBox box) {
        return box.minX >= minX && box.maxX <= maxX &&
                box.minY >= minY && box.maxY <= maxY;
    }

    public  boolean containsPoint(Point2 point) {
        return contains(point.x, point.y);
    }

    public boolean intersectsBox(BoundingBox box) {
        return intersects(box.minX, box.maxX, box.minY, box.maxY);
    }
}
