/*
 * Implementers expose one read-only string, prefsName, which has no default.
 */
package app.map

interface MapPrefsProvider {
    val prefsName: String
}
