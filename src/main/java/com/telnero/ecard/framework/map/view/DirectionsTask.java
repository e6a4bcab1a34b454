/*
 * Fetches a route off the main thread and passes its points and bounds to a callback.
 * doInBackground delegates to fetchRoute, which needs at least two strings, passes the first two
 * to DirectionHelper.fetchDocument, and parses the returned document into step points and bounds.
 * onPostExecute delegates to deliverResult, which calls the callback only when the task was not
 * cancelled, the result is non-null and a callback was given. Bad parameters, a failed fetch or a
 * cancellation therefore end without any callback.
 */
package com.telnero.ecard.framework.map.view;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.telnero.ecard.framework.map.DirectionHelper;
import com.telnero.ecard.framework.util.Logger;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class DirectionsTask extends AsyncTask<String, Integer, DirectionsTask.DirectionsResult> {
    private DirectionsCallback cb;

    public DirectionsTask(DirectionsCallback callback) {
        cb = callback;
    }

    protected DirectionsResult fetchRoute(String... params) {
        DirectionsResult res = null;
        if (params == null || 2 > params.length) {
            Logger.warning("GetDirectionsTask", "GetDirectionsTask - doInBackground error params");
        } else {
            DirectionHelper dh = new DirectionHelper();
            Document dr = dh.fetchDocument(params[0], params[1]);
            // A cancellation during the fetch or a null document leaves the result null.
            if (!isCancelled() && dr != null) {
                ArrayList<LatLng> pts = dh.parseSteps(dr);
                LatLngBounds bes = dh.parseBounds(dr);
                res = new DirectionsResult(pts, bes);
            }
        }
        return res;
    }

    protected void deliverResult(DirectionsResult res) {
        super.onPostExecute(res);
        if (!isCancelled() && res != null && cb != null) {
            cb.onDirectionsReady(res);
        }
    }

    @Override
    protected DirectionsResult doInBackground(String... params) {
        return fetchRoute(params);
    }

    @Override
    protected void onPostExecute(DirectionsResult res) {
        deliverResult(res);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * A plain holder whose public fields are set once in the constructor.
     */
    public static class DirectionsResult {
        public ArrayList<LatLng> points;
        public LatLngBounds bounds;
        public DirectionsResult(ArrayList<LatLng> pts, LatLngBounds b) {
            points = pts;
            bounds = b;
        }
    }

    public interface DirectionsCallback {
        void onDirectionsReady(DirectionsResult res);
    }
}
