package com.telnero.ecard.framework.map.clusterutil.clustering;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLng;
import com.telnero.ecard.framework.map.clusterutil.geo.BoundingBox;
import com.telnero.ecard.framework.map.clusterutil.geo.Point2;
import com.telnero.ecard.framework.map.clusterutil.geo.Projection2;
import com.telnero.ecard.framework.map.clusterutil.quadtree.QuadTree;
import com.telnero.ecard.framework.map.clusterutil.clustering.view.ClusterRendererBase;
import com.telnero.ecard.framework.map.view.CompatMapView;
import com.telnero.ecard.framework.map.view.MapOverlayItem;
import com.telnero.ecard.framework.map.view.MapView2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups map items that lie close together at the map's zoom and has the renderer draw the groups.
 * Items within 100 screen pixels (of a 256-pixel world at zoom 0) of an unclaimed item join its
 * cluster, each item going to the nearest cluster. The grouping is redone by cluster() and after
 * every zoom change; marker taps go to the cluster or item listener.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener,
        MapView2.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Told when the user has moved or zoomed the map. */
    public interface OnMapStatusChangeListener {
        void onMapStatusChange();
    }

    private static final int MAX_DISTANCE_AT_ZOOM = 100;
    private static final Projection2 PROJECTION = new Projection2(1);

    private final CompatMapView mapView;
    private final List<T> items = new ArrayList<T>();
    private ClusterRendererBase<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private OnMapStatusChangeListener mapStatusChangeListener;
    private float lastZoom = -1;

    public ClusterManager(Context context, CompatMapView mapView) {
        this.mapView = mapView;
    }

    public void setRenderer(ClusterRendererBase<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
    }

    /** Regroups the items at the current zoom and redraws them. */
    public void cluster() {
        lastZoom = mapView.getZoomLevel();
        if (renderer != null) {
            renderer.onClustersChanged(computeClusters(lastZoom));
        }
    }

    private static class QuadItem<T extends ClusterItem> implements QuadTree.ClusterItem {
        final T item;
        final Point2 point;
        final StaticCluster<T> single;

        QuadItem(T item) {
            this.item = item;
            this.point = PROJECTION.toPoint(item.getPosition());
            this.single = new StaticCluster<T>(item.getPosition());
            this.single.add(item);
        }

        @Override
        public Point2 getPosition() {
            return point;
        }
    }

    private Set<? extends Cluster<T>> computeClusters(float zoom) {
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, zoom) / 256;
        QuadTree<QuadItem<T>> tree = new QuadTree<QuadItem<T>>(0, 1, 0, 1);
        List<QuadItem<T>> quadItems = new ArrayList<QuadItem<T>>();
        for (T item : items) {
            if (item.getPosition() == null) {
                continue;
            }
            QuadItem<T> quadItem = new QuadItem<T>(item);
            quadItems.add(quadItem);
            tree.insert(quadItem);
        }
        Set<Cluster<T>> results = new LinkedHashSet<Cluster<T>>();
        Set<QuadItem<T>> visited = new HashSet<QuadItem<T>>();
        Map<QuadItem<T>, Double> distances = new HashMap<QuadItem<T>, Double>();
        Map<QuadItem<T>, StaticCluster<T>> owners = new HashMap<QuadItem<T>, StaticCluster<T>>();
        for (QuadItem<T> candidate : quadItems) {
            if (visited.contains(candidate)) {
                continue;
            }
            Point2 p = candidate.point;
            Collection<QuadItem<T>> near = tree.search(new BoundingBox(p.x - span / 2, p.x + span / 2, p.y - span / 2, p.y + span / 2));
            if (near.size() == 1) {
                results.add(candidate.single);
                visited.add(candidate);
                distances.put(candidate, 0d);
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<T>(candidate.item.getPosition());
            results.add(cluster);
            for (QuadItem<T> other : near) {
                double dx = other.point.x - p.x;
                double dy = other.point.y - p.y;
                double distance = dx * dx + dy * dy;
                Double known = distances.get(other);
                if (known != null) {
                    if (known <= distance) {
                        continue;
                    }
                    owners.get(other).remove(other.item);
                }
                distances.put(other, distance);
                cluster.add(other.item);
                owners.put(other, cluster);
            }
            visited.addAll(near);
        }
        return results;
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng center;
        private final List<T> members = new ArrayList<T>();

        StaticCluster(LatLng center) {
            this.center = center;
        }

        void add(T item) {
            members.add(item);
        }

        void remove(T item) {
            members.remove(item);
        }

        @Override
        public LatLng getPosition() {
            return center;
        }

        @Override
        public Collection<T> getItems() {
            return members;
        }

        @Override
        public int getSize() {
            return members.size();
        }

        @Override
        public String toString() {
            return "StaticCluster{center=" + center + ", size=" + members.size() + "}";
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        if (mapStatusChangeListener != null) {
            mapStatusChangeListener.onMapStatusChange();
        }
        if (mapStatus != null && mapStatus.zoom != lastZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(MapOverlayItem marker) {
        if (renderer == null) {
            return false;
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
        }
        return false;
    }
}
