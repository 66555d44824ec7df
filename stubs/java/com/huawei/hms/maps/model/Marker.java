// Stand-in for Huawei Map Kit (com.huawei.hms:maps). HMS Core is absent on this host, so no Huawei map
// shows this: the app's map wrappers build these objects beside Google's, and only what they read is kept.
package com.huawei.hms.maps.model;

/** A marker keeps what it is told; with no map drawn, it has no info window to show. */
public final class Marker {
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible = true;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }
}
