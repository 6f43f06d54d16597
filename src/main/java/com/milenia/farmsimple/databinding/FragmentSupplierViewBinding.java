/*
 * Wraps the supplier-detail layout so callers reach its views through typed final fields instead
 * of repeated lookups. A caller either inflates the layout through one of the two inflate methods
 * or hands an existing view tree to bind. Both paths end in bind, which finds each required child
 * by id and throws a NullPointerException naming the first one it cannot find. Once built, the
 * binding only holds references, so the views stay owned by the hierarchy the root belongs to.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.milenia.farmsimple.general.FsMapView;

public final class FragmentSupplierViewBinding implements ViewBinding {
    /**
     * Held privately and exposed through getRoot; it is the same object bind received, cast to
     * FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView autocompleteSearchImage;

    /**
     * Not a separate child: bind assigns the root itself here, so this field and getRoot return
     * the same FrameLayout.
     */
    @NonNull
    public final FrameLayout harvestDetailContainer;

    @NonNull
    public final TextView noSupplierMapTextView;

    @NonNull
    public final EditText supplierAddressEditText;

    /**
     * Typed as the project's FsMapView, so a view of another class under this id would fail with a
     * ClassCastException when bind assigns it.
     */
    @NonNull
    public final FsMapView supplierMapView;

    @NonNull
    public final EditText supplierNameEditText;

    @NonNull
    public final EditText supplierPhoneEditText;

    /**
     * Private so instances only come from bind, which has already checked that every argument was
     * found.
     */
    private FragmentSupplierViewBinding(@NonNull FrameLayout rootView,
                                        @NonNull ImageView autocompleteSearchImage, @NonNull FrameLayout harvestDetailContainer,
                                        @NonNull TextView noSupplierMapTextView, @NonNull EditText supplierAddressEditText,
                                        @NonNull FsMapView supplierMapView, @NonNull EditText supplierNameEditText,
                                        @NonNull EditText supplierPhoneEditText) {
        this.rootView = rootView;
        this.autocompleteSearchImage = autocompleteSearchImage;
        this.harvestDetailContainer = harvestDetailContainer;
        this.noSupplierMapTextView = noSupplierMapTextView;
        this.supplierAddressEditText = supplierAddressEditText;
        this.supplierMapView = supplierMapView;
        this.supplierNameEditText = supplierNameEditText;
        this.supplierPhoneEditText = supplierPhoneEditText;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSupplierViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout parameters from a container and is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSupplierViewBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only for layout parameters and attachment is always false here, so
        // the inflated root itself, not the parent, is what reaches bind.
        View root = inflater.inflate(R.layout.fragment_supplier_view, parent, false);
        // A true attachToParent requires a non-null parent, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSupplierViewBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its id in id before searching, so a break out of this block leaves id
        // naming the view that was missing; the lookup order decides which one is reported when
        // several are absent.
        missingId: {
            id = R.id.autocomplete_search_image;
            ImageView autocompleteSearchImage = ViewBindings.findChildViewById(rootView, id);
            if (autocompleteSearchImage == null) {
                break missingId;
            }

            // The root doubles as this container; a root that is not a FrameLayout throws
            // ClassCastException here rather than the missing-view error.
            FrameLayout harvestDetailContainer = (FrameLayout) rootView;

            id = R.id.no_supplier_map_text_view;
            TextView noSupplierMapTextView = ViewBindings.findChildViewById(rootView, id);
            if (noSupplierMapTextView == null) {
                break missingId;
            }

            id = R.id.supplier_address_edit_text;
            EditText supplierAddressEditText = ViewBindings.findChildViewById(rootView, id);
            if (supplierAddressEditText == null) {
                break missingId;
            }

            id = R.id.supplier_map_view;
            FsMapView supplierMapView = ViewBindings.findChildViewById(rootView, id);
            if (supplierMapView == null) {
                break missingId;
            }

            id = R.id.supplier_name_edit_text;
            EditText supplierNameEditText = ViewBindings.findChildViewById(rootView, id);
            if (supplierNameEditText == null) {
                break missingId;
            }

            id = R.id.supplier_phone_edit_text;
            EditText supplierPhoneEditText = ViewBindings.findChildViewById(rootView, id);
            if (supplierPhoneEditText == null) {
                break missingId;
            }

            return new FragmentSupplierViewBinding((FrameLayout) rootView, autocompleteSearchImage,
                    harvestDetailContainer, noSupplierMapTextView, supplierAddressEditText,
                    supplierMapView, supplierNameEditText, supplierPhoneEditText);
        }
        // Reached only through a break; getResourceName turns the int id into a readable name such
        // as com.milenia.farmsimple:id/supplier_map_view for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
