package com.mapbox.mapboxsdk.style.layers;

/** Stand-in for the Mapbox maps SDK's LineLayer: a layer drawing one source as lines. */
public class LineLayer extends Layer {

    private final String sourceId;

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }
}
