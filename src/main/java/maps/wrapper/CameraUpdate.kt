package maps.wrapper

/**
 * One camera move for both map libraries. A side is null when its library could not make it.
 */
class CameraUpdate internal constructor(
    val googleUpdate: com.google.android.gms.maps.CameraUpdate?,
    val huaweiUpdate: com.huawei.hms.maps.CameraUpdate?
)
