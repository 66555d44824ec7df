/*
 * Stands in for the BuildConfig class that the Android Gradle plugin generates for the app's
 * package; this Maven build has no such step. Only the member the code reads is written: DEBUG,
 * true as in the plugin's debug builds.
 */
package es.beldevo.emt;

public final class BuildConfig {
    public static final boolean DEBUG = true;

    private BuildConfig() {
    }
}
