// Stand-in for the Places SDK (its served 6.x build cannot be linked here): only the members this app calls; there is no place service behind it.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private Places() {
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient() { };
    }
}
