/*
 * Draws clustered and single relation items on the map view and highlights the one the user
 * selected. Every marker bitmap comes from one inflated layout: its background image and count
 * text are set, then IconGenerator renders the whole view, so each icon call must set both views
 * before makeIcon. Selection is held as a reference to one cluster or one item. Selecting either
 * first repaints the previous selection blue through resetSelection, and onClustersChanged drops
 * the selection before the base class handles the new set.
 */
package com.telnero.ecard.model.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.map.clusterutil.clustering.Cluster;
import com.telnero.ecard.framework.map.clusterutil.clustering.ClusterManager;
import com.telnero.ecard.framework.map.clusterutil.clustering.view.ClusterRendererBase;
import com.telnero.ecard.framework.map.clusterutil.ui.IconGenerator;
import com.telnero.ecard.framework.map.view.CompatMapView;
import com.telnero.ecard.framework.map.view.MapOverlayItem;
import com.telnero.ecard.framework.util.Logger;

import java.util.Set;

public class ClusterRenderer extends ClusterRendererBase<RelationMapItem> {

    /**
     * Renders the inflated cluster layout into bitmaps; the two views below are children of that
     * layout, so changing them changes the next icon it makes.
     */
    private final IconGenerator iconGenerator;
    private final ImageView backgroundView;
    private final TextView countView;
    /**
     * Rendered once in the constructor before any text or background is set, so it shows the
     * layout as inflated; single items without their own bitmap are drawn with it.
     */
    private Bitmap defaultIcon;
    private RelationMapItem selectedItem;
    /**
     * Both selection fields are compared by reference, so a cluster object rebuilt by
     * re-clustering never matches the stored one.
     */
    private Cluster<RelationMapItem> selectedCluster;
    private Context context;

    public ClusterRenderer(Context context, CompatMapView mapView, ClusterManager<RelationMapItem> clusterManager) {
        super(context, mapView, clusterManager);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        iconGenerator = new IconGenerator(context);
        View multiProfile = inflater.inflate(R.layout.map_marker_cluster, null, false);
        iconGenerator.setContentView(multiProfile);
        backgroundView = (ImageView) multiProfile.findViewById(R.id.mark_bg);
        countView = (TextView) multiProfile.findViewById(R.id.drawable_mark);
        defaultIcon = iconGenerator.makeIcon();
    }

    // 构造点的bitmap
    public Bitmap createIcon(boolean isSelect, int count) {
        // Shared by both update methods: red when selected, blue otherwise, with the raw count as
        // text and no 999+ cap, e.g. createIcon(true, 5) gives a red circle reading 5.
        countView.setText("" + count);
        if (isSelect) {
            backgroundView.setImageResource(R.drawable.rm_circle_red);
        } else {
            backgroundView.setImageResource(R.drawable.rm_circle_blue);
        }
        Bitmap bitmap = iconGenerator.makeIcon();
        return bitmap;
    }

    /**
     * Paints a multi-item cluster, choosing red only when this exact cluster object is the
     * selected one.
     */
    @Override
    protected void onBeforeClusterRendered(Cluster<RelationMapItem> cluster, MapOverlayItem marker) {
        // Draw multiple cluster items as the default marker.

        int counter = cluster.getSize();
        if (cluster == selectedCluster) {
            backgroundView.setImageResource(R.drawable.rm_circle_red);
        } else {
            backgroundView.setImageResource(R.drawable.rm_circle_blue);
        }
        String t1 = countView.getText().toString();

        // Counts above 999 are capped for display: a cluster of 1500 shows "999+", while one of
        // 999 shows "999".
        if (cluster.getSize() > 999) {
            countView.setText("999+");
        } else {
            countView.setText(String.valueOf(counter));
        }

        // The old bitmap is taken before the new one is set and recycled only afterwards, so the
        // marker never holds a recycled bitmap.
        Bitmap bmPersonEnd = marker.getIcon();
        Logger.debug("onBeforeClusterRendered", "onBeforeClusterRendered t1 = : " + t1 + " , t2 : " + countView.getText().toString());
        countView.setVisibility(View.VISIBLE);
        marker.setIcon2(iconGenerator.makeIcon());

        // the previous icon is no longer shown
        if (null != bmPersonEnd) {
            bmPersonEnd.recycle();
        }
    }

    /**
     * Recolors one cluster's marker; the guard below skips only a repeat selection of the cluster
     * already selected, while a deselect always goes ahead.
     */
    public void updateCluster(Cluster<RelationMapItem> cluster, boolean selected) {
        if (null == cluster) {
            return;
        }
        Logger.debug("wfz", "updateCluster: " + (cluster == selectedCluster) + " ,selected : " + selected);
        boolean b = cluster != selectedCluster || !selected;
        if (!b) {
            return;
        }

        // Clears any prior selection first; resetSelection calls back here with selected false,
        // which skips this branch, so the calls do not recurse.
        if (selected) {
            resetSelection();
        }

        MapOverlayItem marker = getClusterMarker(cluster);
        // A cluster without a marker returns here before selectedCluster changes, though a
        // selecting call has already cleared the old selection by this point.
        if (null == marker) {
            return;
        }
        marker.setMarkerIcon(BitmapDescriptorFactory.fromBitmap(createIcon(selected, cluster.getItems().size())));
        if (selected) {
            selectedCluster = cluster;
        } else {
            selectedCluster = null;
        }

    }

    @Override
    protected void onBeforeClusterItemRendered(RelationMapItem item, MapOverlayItem marker) {

        // Draw single cluster items as the default marker.
        Bitmap bmPersonEnd = item.getBitmap();
        marker.setIcon2(bmPersonEnd != null ? bmPersonEnd : defaultIcon);
    }

    /**
     * Same guard and order as updateCluster, but for a single item, whose icon is always a circle
     * reading 1.
     */
    public void updateMarker(RelationMapItem item, boolean selected) {
        if (null == item) {
            return;
        }
        Logger.debug("wfz", "updateMarker: " + (item == selectedItem) + " ,select : " + selected);
        boolean b = item != selectedItem || !selected;
        if (!b) {
            return;
        }

        if (selected) {
            resetSelection();
        }

        MapOverlayItem marker = getItemMarker(item);
        if (null == marker) {
            return;
        }

        // Unlike updateCluster, the selection is stored before the icon is built, though both
        // happen only when a marker exists.
        if (selected) {
            selectedItem = item;
        } else {
            selectedItem = null;
        }
        marker.setMarkerIcon(BitmapDescriptorFactory.fromBitmap(createIcon(selected, 1)));

    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<RelationMapItem>> clusters) {
        Logger.debug("wfz ClusterRender", "onClustersChanged clusters : " + clusters);
        // Runs before the base class receives the new set, so the old selection is repainted and
        // forgotten first.
        resetSelection();
        super.onClustersChanged(clusters);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<RelationMapItem> cluster) {
        // A one-item cluster is drawn as a plain item through onBeforeClusterItemRendered.
        return cluster.getSize() > 1;
    }

    /**
     * updateCluster and updateMarker leave selectedCluster or selectedItem set when no marker is
     * found, so the explicit null assignments here are what guarantee both are cleared.
     */
    public void resetSelection() {
        Logger.debug("wfz ClusterRender", "resetSelected mSelectCluster : " + selectedCluster + " , mSelectedItem : " + selectedItem);
        if (null != selectedCluster) {
            updateCluster(selectedCluster, false);
            selectedCluster = null;
        }
        if (null != selectedItem) {
            updateMarker(selectedItem, false);
            selectedItem = null;
        }
    }

    /**
     * Forgets the selection without repainting any marker, unlike resetSelection.
     */
    public void clearSelection() {
        selectedItem = null;
        selectedCluster = null;
    }
}
