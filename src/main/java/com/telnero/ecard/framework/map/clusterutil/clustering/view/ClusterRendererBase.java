package com.telnero.ecard.framework.map.clusterutil.clustering.view;

import android.content.Context;

import com.telnero.ecard.framework.map.clusterutil.clustering.Cluster;
import com.telnero.ecard.framework.map.clusterutil.clustering.ClusterItem;
import com.telnero.ecard.framework.map.clusterutil.clustering.ClusterManager;
import com.telnero.ecard.framework.map.view.CompatMapView;
import com.telnero.ecard.framework.map.view.MapOverlayItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws ClusterManager's clusters on the map: a cluster that shouldRenderAsCluster gets one marker,
 * any other cluster one marker per item. Subclasses set the marker pictures in the onBefore...
 * hooks. Each new set of clusters replaces all markers drawn before.
 */
public class ClusterRendererBase<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    protected final Context context;
    private final CompatMapView mapView;
    private final ClusterManager<T> clusterManager;
    private final Map<Cluster<T>, MapOverlayItem> clusterMarkers = new HashMap<Cluster<T>, MapOverlayItem>();
    private final Map<T, MapOverlayItem> itemMarkers = new HashMap<T, MapOverlayItem>();

    public ClusterRendererBase(Context context, CompatMapView mapView, ClusterManager<T> clusterManager) {
        this.context = context;
        this.mapView = mapView;
        this.clusterManager = clusterManager;
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (MapOverlayItem marker : clusterMarkers.values()) {
            marker.removeFromMap();
        }
        for (MapOverlayItem marker : itemMarkers.values()) {
            marker.removeFromMap();
        }
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MapOverlayItem marker = new MapOverlayItem().setPosition(cluster.getPosition());
                onBeforeClusterRendered(cluster, marker);
                clusterMarkers.put(cluster, mapView.addOverlay(marker));
            } else {
                for (T item : cluster.getItems()) {
                    MapOverlayItem marker = new MapOverlayItem().setPosition(item.getPosition());
                    onBeforeClusterItemRendered(item, marker);
                    itemMarkers.put(item, mapView.addOverlay(marker));
                }
            }
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MapOverlayItem marker) {
    }

    protected void onBeforeClusterItemRendered(T item, MapOverlayItem marker) {
    }

    public MapOverlayItem getClusterMarker(Cluster<T> cluster) {
        return clusterMarkers.get(cluster);
    }

    public MapOverlayItem getItemMarker(T item) {
        return itemMarkers.get(item);
    }

    /** The cluster drawn with this marker, or null. */
    public Cluster<T> getCluster(MapOverlayItem marker) {
        for (Map.Entry<Cluster<T>, MapOverlayItem> entry : clusterMarkers.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The item drawn with this marker, or null. */
    public T getClusterItem(MapOverlayItem marker) {
        for (Map.Entry<T, MapOverlayItem> entry : itemMarkers.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }
}
