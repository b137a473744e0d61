// Stand-in for the AMap 3D map SDK's Text (a map label): keeps its text and position; remove() takes it off its map.
package com.amap.api.maps.model;

import java.util.Collection;

public final class Text {
    private final Collection<Text> owner;
    private final LatLng position;
    private final String text;

    /** Made by the map; {@code owner} is the map's text list that remove() leaves. */
    public Text(TextOptions options, Collection<Text> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.text = options.getText();
    }

    public void remove() {
        if (owner != null) {
            owner.remove(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }
}
