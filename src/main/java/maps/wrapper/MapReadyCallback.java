package maps.wrapper;

/**
 * Told when the wrapped map, Google's or Huawei's, is ready.
 */
public interface MapReadyCallback {
    void onMapReady(MapWrapper map);
}
