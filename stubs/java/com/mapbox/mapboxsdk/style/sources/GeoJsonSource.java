package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeoJson;

/** Stand-in for the Mapbox maps SDK's GeoJsonSource: keeps the GeoJSON it was given. */
public class GeoJsonSource extends Source {

    private GeoJson geoJson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        geoJson = features;
    }

    public void setGeoJson(Geometry geometry) {
        geoJson = geometry;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }
}
