// Stand-in for Google Play services (com.google.android.gms:play-services-basement):
// ProviderInstaller puts Play services' up-to-date security provider first. Here the platform's
// own providers are the ones there are, so there is nothing to install.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {
    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null");
    }
}
