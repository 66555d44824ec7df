/*
 * Holds one library map, chosen by which constructor was called, and routes each call to it: the
 * setters test both fields, while the getters and adders test googleMap first and otherwise use
 * the Huawei map. Camera moves arrive as CameraUpdate pairs, and side picks the half for the held
 * library. Listener setters adapt the wrapper interfaces to each library's own callbacks and
 * convert markers, points and camera positions into wrapper types on every event. Marker identity
 * rests on the markers table, which addMarker fills and clear empties, so a listener sees the
 * stored wrapper only for markers added through addMarker since the last clear.
 */
package maps.wrapper;

import android.view.View;

import app.map2.CameraPositionWrapper;
import app.map2.MarkerOptionsWrapper;
import app.map2.MarkerWrapper;
import app.map2.PolylineBuilder;
import app.map2.PolylineWrapper;

import com.google.android.gms.maps.GoogleMap;
import com.huawei.hms.maps.HuaweiMap;

import org.galsaren.android.mapswrapper.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of either library, Google's or Huawei's, behind one interface: the app draws markers and
 * lines and moves the camera through it, and its listeners get the wrapper types. A marker that
 * the map hands to a listener is the same MarkerWrapper that addMarker returned for it.
 */
public class MapWrapper {

    /** Why the camera started to move: 1 a user gesture, 3 a move made by the app. */
    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    /** The camera has come to rest at this position. */
    public interface OnCameraIdleListener {
        void onCameraIdle(CameraPositionWrapper position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    /** Returns true when it has handled the click; otherwise the map's default runs (the info window opens). */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(MarkerWrapper marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(MarkerWrapper marker);
    }

    /** getInfoWindow gives the whole window, or null to have getInfoContents framed by the map. */
    public interface InfoWindowProvider {
        View getInfoContents(MarkerWrapper marker);

        View getInfoWindow(MarkerWrapper marker);
    }

    public interface AnimationCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * Only one of the two is set; isMyLocationEnabled, addMarker, addPolyline and getUiSettings
     * fall to huaweiMap without a null test whenever googleMap is null.
     */
    private final GoogleMap googleMap;
    private final HuaweiMap huaweiMap;
    // the wrappers handed out by addMarker, by the library's marker
    private final Map<Object, MarkerWrapper> markers = new HashMap<>();

    /**
     * With huaweiMap null, every branch guarded by a Huawei null test is skipped, so calls reach
     * Google's API alone.
     */
    public MapWrapper(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.huaweiMap = null;
    }

    public MapWrapper(HuaweiMap huaweiMap) {
        this.googleMap = null;
        this.huaweiMap = huaweiMap;
    }

    /**
     * Looks up the wrapper that addMarker stored for this library marker; a marker not in the
     * table falls back to MapExtensionsKt.asWrapper, and nothing is stored for it.
     */
    private MarkerWrapper wrap(com.google.android.gms.maps.model.Marker marker) {
        MarkerWrapper wrapper = markers.get(marker);
        return wrapper != null ? wrapper : MapExtensionsKt.asWrapper(marker);
    }

    /**
     * Same lookup for Huawei markers; both library types share one table, keyed by the marker
     * object's equals and hashCode.
     */
    private MarkerWrapper wrap(com.huawei.hms.maps.model.Marker marker) {
        MarkerWrapper wrapper = markers.get(marker);
        return wrapper != null ? wrapper : MapExtensionsKt.getAsWrapper(marker);
    }

    /**
     * Picks one side of a CameraUpdate, calling throwMapsError first when that side is null. For
     * example, CameraFactory.create with a position whose googlePosition is null gives a null
     * googleUpdate, so moving a Google map with it reaches throwMapsError.
     */
    private static <T> T side(T update) {
        if (update == null) MapsWrapperKt.throwMapsError();
        return update;
    }

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid; the same codes in both libraries. */
    public void setMapType(int type) {
        if (googleMap != null) googleMap.setMapType(type);
        if (huaweiMap != null) huaweiMap.setMapType(type);
    }

    public boolean isMyLocationEnabled() {
        // With no Google map, this reads Huawei's without a null test, since the constructors
        // leave one of the two set.
        return googleMap != null ? googleMap.isMyLocationEnabled() : huaweiMap.isMyLocationEnabled();
    }

    /** Needs a location permission to switch on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (googleMap != null) googleMap.setMyLocationEnabled(enabled);
        if (huaweiMap != null) huaweiMap.setMyLocationEnabled(enabled);
    }

    /**
     * Only this method fills the table; the options must carry the half for the held library,
     * because only getGoogleOptions or getHuaweiOptions is read.
     */
    public MarkerWrapper addMarker(MarkerOptionsWrapper options) {
        MarkerWrapper wrapper;
        if (googleMap != null) {
            com.google.android.gms.maps.model.Marker marker = googleMap.addMarker(options.getGoogleOptions());
            wrapper = MapExtensionsKt.asWrapper(marker);
            markers.put(marker, wrapper);
        } else {
            com.huawei.hms.maps.model.Marker marker = huaweiMap.addMarker(options.getHuaweiOptions());
            wrapper = MapExtensionsKt.getAsWrapper(marker);
            markers.put(marker, wrapper);
        }
        return wrapper;
    }

    /**
     * Unlike markers, lines are not recorded, since no listener here reports a line.
     */
    public PolylineWrapper addPolyline(PolylineBuilder builder) {
        if (googleMap != null) return MapExtensionsKt.asWrapper(googleMap.addPolyline(builder.getGoogleOptions()));
        return MapExtensionsKt.getAsWrapper(huaweiMap.addPolyline(builder.getHuaweiOptions()));
    }

    /** Removes every marker and line. */
    public void clear() {
        // The table is emptied together with the map so that it holds no wrappers for removed
        // markers; markers added afterwards start new entries.
        markers.clear();
        if (googleMap != null) googleMap.clear();
        if (huaweiMap != null) huaweiMap.clear();
    }

    public void moveCamera(CameraUpdate update) {
        // Both branches go through side, so an update lacking the held library's half reaches
        // throwMapsError instead of the map.
        if (googleMap != null) googleMap.moveCamera(side(update.getGoogleUpdate()));
        if (huaweiMap != null) huaweiMap.moveCamera(side(update.getHuaweiUpdate()));
    }

    /** The callback, when given, hears whether the animation finished or was cut short. */
    public void animateCamera(CameraUpdate update, int durationMs, AnimationCallback callback) {
        // Each library gets its own CancelableCallback adapter that forwards onFinish and
        // onCancel; a null callback is passed on as null, so the library animates without one.
        if (googleMap != null) {
            googleMap.animateCamera(side(update.getGoogleUpdate()), durationMs, callback == null ? null : new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    callback.onFinish();
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        }
        if (huaweiMap != null) {
            huaweiMap.animateCamera(side(update.getHuaweiUpdate()), durationMs, callback == null ? null : new HuaweiMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    callback.onFinish();
                }

                @Override
                public void onCancel() {
                    callback.onCancel();
                }
            });
        }
    }

    /**
     * Reads the settings from whichever map is held, Google's when present, and wraps them for the
     * caller.
     */
    public UiSettingsWrapper getUiSettings() {
        if (googleMap != null) return MapExtensionsKt.asWrapper(googleMap.getUiSettings());
        return MapExtensionsKt.getAsWrapper(huaweiMap.getUiSettings());
    }

    /** null removes the listener. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        if (googleMap != null) {
            // The lambda calls wrap at click time, so the table lookup happens on each event
            // rather than when the listener is set.
            googleMap.setOnInfoWindowClickListener(listener == null ? null : marker -> listener.onInfoWindowClick(wrap(marker)));
        }
        if (huaweiMap != null) {
            huaweiMap.setOnInfoWindowClickListener(listener == null ? null : marker -> listener.onInfoWindowClick(wrap(marker)));
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        if (googleMap != null) {
            // The listener's boolean is handed back to the library unchanged, so either map treats
            // it as its own listener's answer.
            googleMap.setOnMarkerClickListener(listener == null ? null : marker -> listener.onMarkerClick(wrap(marker)));
        }
        if (huaweiMap != null) {
            huaweiMap.setOnMarkerClickListener(listener == null ? null : marker -> listener.onMarkerClick(wrap(marker)));
        }
    }

    public void setInfoWindowAdapter(InfoWindowProvider provider) {
        if (googleMap != null) {
            // Both adapter methods wrap the marker on each call and forward it; the adapter is
            // rebuilt for each library because their marker types differ.
            googleMap.setInfoWindowAdapter(provider == null ? null : new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
                    return provider.getInfoWindow(wrap(marker));
                }

                @Override
                public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
                    return provider.getInfoContents(wrap(marker));
                }
            });
        }
        if (huaweiMap != null) {
            huaweiMap.setInfoWindowAdapter(provider == null ? null : new HuaweiMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(com.huawei.hms.maps.model.Marker marker) {
                    return provider.getInfoWindow(wrap(marker));
                }

                @Override
                public View getInfoContents(com.huawei.hms.maps.model.Marker marker) {
                    return provider.getInfoContents(wrap(marker));
                }
            });
        }
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        if (googleMap != null) {
            // A method reference suffices here because the reason code passes through from either
            // library as a plain int.
            googleMap.setOnCameraMoveStartedListener(listener == null ? null : listener::onCameraMoveStarted);
        }
        if (huaweiMap != null) {
            huaweiMap.setOnCameraMoveStartedListener(listener == null ? null : listener::onCameraMoveStarted);
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        if (googleMap != null) {
            // At idle, the position is read from the map itself at that moment, not from the
            // update that started the move.
            googleMap.setOnCameraIdleListener(listener == null ? null
                    : () -> listener.onCameraIdle(MapExtensionsKt.asWrapper(googleMap.getCameraPosition())));
        }
        if (huaweiMap != null) {
            huaweiMap.setOnCameraIdleListener(listener == null ? null
                    : () -> listener.onCameraIdle(MapExtensionsKt.getAsWrapper(huaweiMap.getCameraPosition())));
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        if (googleMap != null) {
            // Click points from either library are turned into the shared LatLng model through
            // getAsWrapper before the listener sees them.
            googleMap.setOnMapClickListener(listener == null ? null : point -> listener.onMapClick(MapExtensionsKt.getAsWrapper(point)));
        }
        if (huaweiMap != null) {
            huaweiMap.setOnMapClickListener(listener == null ? null : point -> listener.onMapClick(MapExtensionsKt.getAsWrapper(point)));
        }
    }
}
