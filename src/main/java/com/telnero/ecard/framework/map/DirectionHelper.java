package com.telnero.ecard.framework.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.telnero.ecard.framework.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Driving directions as an XML document from a directions service (the Google Directions XML
 * format), and the route's points and bounds parsed from it. The service address is the setting
 * "ecard.directions.url" (a system property), so a run can point it at this machine.
 */
public class DirectionHelper {
    private static final String TAG = "DirectionHelper";

    public static String getServiceUrl() {
        return System.getProperty("ecard.directions.url", "https://maps.googleapis.com/maps/api/directions/xml");
    }

    /**
     * Blocks while the route is fetched, so it runs off the main thread. Returns null on any
     * failure or when the service does not answer status OK.
     */
    public Document fetchDocument(String origin, String destination) {
        HttpURLConnection connection = null;
        try {
            String url = getServiceUrl() + "?origin=" + URLEncoder.encode(origin, "UTF-8")
                    + "&destination=" + URLEncoder.encode(destination, "UTF-8") + "&sensor=false&units=metric&mode=driving";
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                if (!"OK".equals(text(document.getDocumentElement(), "status"))) {
                    Logger.warning(TAG, "fetchDocument - status : " + text(document.getDocumentElement(), "status"));
                    return null;
                }
                return document;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.warning(TAG, "fetchDocument - " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The points of every step of the first route, in order, with each step's polyline decoded.
     */
    public ArrayList<LatLng> parseSteps(Document document) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        NodeList steps = document.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            LatLng start = latLng(child(step, "start_location"));
            if (start != null) {
                points.add(start);
            }
            Element polyline = child(step, "polyline");
            if (polyline != null) {
                points.addAll(decodePolyline(text(polyline, "points")));
            }
            LatLng end = latLng(child(step, "end_location"));
            if (end != null) {
                points.add(end);
            }
        }
        return points;
    }

    public LatLngBounds parseBounds(Document document) {
        NodeList bounds = document.getElementsByTagName("bounds");
        if (bounds.getLength() == 0) {
            return null;
        }
        Element element = (Element) bounds.item(0);
        LatLng southwest = latLng(child(element, "southwest"));
        LatLng northeast = latLng(child(element, "northeast"));
        if (southwest == null || northeast == null) {
            return null;
        }
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Decodes the encoded polyline format: each value is a zig-zag signed delta in 5-bit chunks
     * offset by 63, latitude then longitude, in units of 1e-5 degrees.
     */
    static ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if (encoded == null) {
            return points;
        }
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] result = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int value = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    value |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < encoded.length());
                result[k] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
            }
            lat += result[0];
            lng += result[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    private static LatLng latLng(Element element) {
        if (element == null) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(text(element, "lat")), Double.parseDouble(text(element, "lng")));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
