/*
 * Adapts a relation map response bean into a cluster item whose position is parsed once, at
 * construction, from the bean's latitude and longitude strings.
 */
package com.telnero.ecard.model.map;

import android.graphics.Bitmap;

import com.baidu.mapapi.model.LatLng;
import com.telnero.ecard.framework.map.clusterutil.clustering.ClusterItem;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.GetRelationMapResponeBean;

public class RelationMapItem implements ClusterItem {

    private final GetRelationMapResponeBean.RelationMapBean bean;
    private LatLng position;
    private Bitmap icon;

    public RelationMapItem(GetRelationMapResponeBean.RelationMapBean bean) {
        this.bean = bean;
        if (null != this.bean) {
            // Double.parseDouble throws on a null or non-numeric coordinate; with a null bean the
            // position stays null.
            this.position = new LatLng(Double.parseDouble(this.bean.getLatitude()),
                    Double.parseDouble(this.bean.getLongitude()));
        }
    }

    @Override
    public LatLng getPosition() {

        return position;
    }

    @Override
    public Bitmap getBitmap() {

        // The renderer draws its default icon whenever this returns null.
        return icon;
    }


    public GetRelationMapResponeBean.RelationMapBean getBean() {
        return bean;
    }
}
