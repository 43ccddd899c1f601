package com.mapbox.mapboxsdk.style.layers;

/** Stand-in for the Mapbox maps SDK's PropertyValue: one named layer property. */
public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
