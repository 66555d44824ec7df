package maps.wrapper

import app.connection.ServiceAvailability

/**
 * The map library a SupportMapFragment shows.
 */
enum class MapProvider {
    GOOGLE,
    HUAWEI;

    companion object {
        /**
         * Google's map, unless the phone has Huawei's services and not Google's. Reads the flags
         * that ServiceAvailability.init set.
         */
        fun defaultProvider(): MapProvider {
            return if (!ServiceAvailability.isGmsAvailable() && ServiceAvailability.isHmsAvailable()) HUAWEI else GOOGLE
        }

        /**
         * The provider a layout names in its mapProvider attribute ("google" or "huawei", any case).
         */
        fun fromName(name: String): MapProvider {
            return values().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown map provider: $name")
        }
    }
}
