// Stand-in for the AMap 3D map SDK's TextOptions: a builder holding position, text and font size.
package com.amap.api.maps.model;

public final class TextOptions {
    private LatLng position;
    private String text;
    private int fontSize = 20;

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public int getFontSize() {
        return fontSize;
    }
}
