// Stand-in for the Places SDK (its served 6.x build cannot be linked here): only the members this app calls; there is no place service behind it.
package com.google.android.libraries.places.api.net;

/** Handle to the place service; this app makes no requests through it. */
public interface PlacesClient {
}
