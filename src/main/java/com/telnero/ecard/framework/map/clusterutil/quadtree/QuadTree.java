/*
 * Spatial index over items with Point2 positions. insert routes each item down to the leaf whose
 * quadrant contains it, and drops items outside the root bounds. A leaf holding more than 50 items
 * splits into four children and re-files its items, and search walks only cells that overlap the
 * query box. Only leaves hold items; once a node has children its own list is null.
 */
package com.telnero.ecard.framework.map.clusterutil.quadtree;

import com.telnero.ecard.framework.map.clusterutil.geo.BoundingBox;
import com.telnero.ecard.framework.map.clusterutil.geo.Point2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QuadTree<T extends QuadTree.ClusterItem> {

    public interface ClusterItem {
        public Point2 getPosition();
    }

    private final BoundingBox bounds;

    /**
     * The root has depth 0 and each split adds 1. Splitting stops at 40, so leaves at that depth
     * keep growing, for example when many items share one position.
     */
    private final int depth;

    private List<QuadTree<T>> children = null;

    private List<T> items;


    public QuadTree(double minX, double maxX, double minY, double maxY) {
        this(new BoundingBox(minX, maxX, minY, maxY));
    }

    private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this(new BoundingBox(minX, maxX, minY, maxY), depth);
    }

    public QuadTree(BoundingBox boundingBox) {
        this(boundingBox, 0);
    }

    private QuadTree(BoundingBox boundingBox, int depth) {
        this.bounds = boundingBox;
        this.depth = depth;
    }

    /**
     * Child 0 takes x and y below the centre, 1 takes x at or above midX, 2 takes y at or above
     * midY, and 3 takes both; points on a midline go to the higher quadrant.
     */
    private void insertPoint(double x, double y, T point) {
        if (this.children != null) {
            if (y < this.bounds.midY) {
                if (x < this.bounds.midX) {
                    children.get(0).insertPoint(x, y, point);
                } else {
                    children.get(1).insertPoint(x, y, point);
                }
            } else {
                if (x < this.bounds.midX) {
                    children.get(2).insertPoint(x, y, point);
                } else {
                    children.get(3).insertPoint(x, y, point);
                }
            }
            return;
        }

        if (items == null) {
            items = new ArrayList<T>();
        }

        items.add(point);

        // The 51st item in a leaf triggers the split, unless the leaf is already at depth 40.
        if (items.size() > 50 && depth < 40) {
            subdivide();
        }
    }

    private void collectItems(BoundingBox searchBounds, Collection<T> results) {
        if (!this.bounds.intersectsBox(searchBounds)) {
            return;
        }

        if (this.children != null) {
            for (QuadTree<T> quadTree : children) {
                quadTree.collectItems(searchBounds, results);
            }
        } else if (this.items != null) {
            // A leaf lying wholly inside the search box is copied without per-item tests;
            // otherwise each position is checked with inclusive edges.
            if (searchBounds.containsBox(this.bounds)) {
                results.addAll(this.items);
            } else {
                for (T each : items) {
                    if (searchBounds.containsPoint(each.getPosition())) {
                        results.add(each);
                    }
                }
            }

        }

    }

    private void subdivide() {
        children = new ArrayList<QuadTree<T>>(4);
        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));

        // Children are set first, so each re-insert below descends into them; nulling items keeps
        // the rule that only leaves hold items.
        List<T> oldItems = items;
        items = null;

        for (T item : oldItems) {
            insertPoint(item.getPosition().x, item.getPosition().y, item);
        }
    }

    public Collection<T> search(BoundingBox searchBounds) {
        final List<T> results = new ArrayList<T>();
        collectItems(searchBounds, results);
        return results;
    }


    /**
     * Drops all children and empties this node's list, leaving an empty leaf with the same bounds
     * and depth.
     */
    public void clear() {
        children = null;
        if (items != null) {
            items.clear();
        }
    }


    public void insert(T item) {
        Point2 p = item.getPosition();
        if (bounds.contains(p.x, p.y)) {
            insertPoint(p.x, p.y, item);
        }
    }
}
