// Stand-in for the Places SDK (its served 6.x build cannot be linked here): only the members this app calls; there is no place service behind it.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

/** Builds the AutocompleteActivity intent and reads its result extras. */
public final class Autocomplete {

    static final String EXTRA_MODE = "places.mode";
    static final String EXTRA_FIELDS = "places.fields";
    static final String EXTRA_TYPES = "places.types";
    static final String EXTRA_BIAS_SW = "places.bias.southwest";
    static final String EXTRA_BIAS_NE = "places.bias.northeast";
    static final String EXTRA_PLACE_ID = "places.place.id";
    static final String EXTRA_PLACE_NAME = "places.place.name";
    static final String EXTRA_PLACE_ADDRESS = "places.place.address";
    static final String EXTRA_PLACE_PHONE = "places.place.phone";
    static final String EXTRA_PLACE_LAT_LNG = "places.place.latLng";
    static final String EXTRA_STATUS = "places.status";

    private Autocomplete() {
    }

    /**
     * The SDK reads the picked place from one Place extra, but this stub rebuilds it from separate
     * string and LatLng extras. The AutocompleteActivity shown here only cancels and sets none of
     * them, so each field of the returned Place is null.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_PLACE_ID), intent.getStringExtra(EXTRA_PLACE_NAME),
                intent.getStringExtra(EXTRA_PLACE_ADDRESS), intent.getStringExtra(EXTRA_PLACE_PHONE),
                (LatLng) intent.getParcelableExtra(EXTRA_PLACE_LAT_LNG));
    }

    /** The status in the result; an error status when the result carries none. */
    public static Status getStatusFromIntent(Intent intent) {
        Status status = intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : new Status(CommonStatusCodes.ERROR, "No place search status returned");
    }

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;
        private List<String> typesFilter = new ArrayList<>();
        private RectangularBounds locationBias;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setTypesFilter(List<String> typesFilter) {
            this.typesFilter = typesFilter;
            return this;
        }

        public IntentBuilder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        /**
         * The SDK throws here if Places has not been initialized. This stub has no such check and
         * only copies the mode, field names, types and optional bias corners into plain extras.
         */
        public Intent build(Context context) {
            ArrayList<String> fieldNames = new ArrayList<>();
            for (Place.Field field : fields) {
                fieldNames.add(field.name());
            }
            Intent intent = new Intent(context, AutocompleteActivity.class)
                    .putExtra(EXTRA_MODE, mode.name())
                    .putStringArrayListExtra(EXTRA_FIELDS, fieldNames)
                    .putStringArrayListExtra(EXTRA_TYPES, new ArrayList<>(typesFilter));
            if (locationBias != null) {
                intent.putExtra(EXTRA_BIAS_SW, locationBias.getSouthwest())
                        .putExtra(EXTRA_BIAS_NE, locationBias.getNortheast());
            }
            return intent;
        }
    }
}
