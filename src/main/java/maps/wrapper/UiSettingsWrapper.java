/*
 * Wraps the UI settings of one map from either the Google or the Huawei map library behind six
 * on/off pairs: compass, zoom controls, scroll, tilt and rotate gestures, and the map toolbar.
 * Which library is held is fixed by the constructor that runs, and the other field stays null for
 * the object's whole life.
 */
package maps.wrapper;

/**
 * The controls and gestures of a map from either library. Setters write to every non-null side,
 * and getters prefer the Google value.
 */
public class UiSettingsWrapper {
    /**
     * Final and set once; whichever constructor is not taken leaves this field null.
     */
    private final com.google.android.gms.maps.UiSettings googleSettings;
    private final com.huawei.hms.maps.UiSettings huaweiSettings;

    /**
     * A null argument leaves both fields null; every getter then throws NullPointerException on
     * the Huawei side, while every setter does nothing.
     */
    public UiSettingsWrapper(com.google.android.gms.maps.UiSettings googleSettings) {
        this.googleSettings = googleSettings;
        this.huaweiSettings = null;
    }

    public UiSettingsWrapper(com.huawei.hms.maps.UiSettings huaweiSettings) {
        this.googleSettings = null;
        this.huaweiSettings = huaweiSettings;
    }

    public boolean isCompassEnabled() {
        // Falls through to the Huawei settings whenever the Google side is null, without checking
        // that the Huawei side is set.
        return googleSettings != null ? googleSettings.isCompassEnabled() : huaweiSettings.isCompassEnabled();
    }

    public void setCompassEnabled(boolean enabled) {
        if (googleSettings != null) googleSettings.setCompassEnabled(enabled);
        // Two separate ifs rather than an else: since one field is always null, only the held side
        // is written.
        if (huaweiSettings != null) huaweiSettings.setCompassEnabled(enabled);
    }

    public boolean isZoomControlsEnabled() {
        return googleSettings != null ? googleSettings.isZoomControlsEnabled() : huaweiSettings.isZoomControlsEnabled();
    }

    public void setZoomControlsEnabled(boolean enabled) {
        if (googleSettings != null) googleSettings.setZoomControlsEnabled(enabled);
        if (huaweiSettings != null) huaweiSettings.setZoomControlsEnabled(enabled);
    }

    public boolean isScrollGesturesEnabled() {
        return googleSettings != null ? googleSettings.isScrollGesturesEnabled() : huaweiSettings.isScrollGesturesEnabled();
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        if (googleSettings != null) googleSettings.setScrollGesturesEnabled(enabled);
        if (huaweiSettings != null) huaweiSettings.setScrollGesturesEnabled(enabled);
    }

    public boolean isTiltGesturesEnabled() {
        return googleSettings != null ? googleSettings.isTiltGesturesEnabled() : huaweiSettings.isTiltGesturesEnabled();
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        if (googleSettings != null) googleSettings.setTiltGesturesEnabled(enabled);
        if (huaweiSettings != null) huaweiSettings.setTiltGesturesEnabled(enabled);
    }

    public boolean isRotateGesturesEnabled() {
        return googleSettings != null ? googleSettings.isRotateGesturesEnabled() : huaweiSettings.isRotateGesturesEnabled();
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        if (googleSettings != null) googleSettings.setRotateGesturesEnabled(enabled);
        if (huaweiSettings != null) huaweiSettings.setRotateGesturesEnabled(enabled);
    }

    public boolean isMapToolbarEnabled() {
        return googleSettings != null ? googleSettings.isMapToolbarEnabled() : huaweiSettings.isMapToolbarEnabled();
    }

    public void setMapToolbarEnabled(boolean enabled) {
        if (googleSettings != null) googleSettings.setMapToolbarEnabled(enabled);
        if (huaweiSettings != null) huaweiSettings.setMapToolbarEnabled(enabled);
    }
}
