/*
 * Binds the cultivar-varieties screen: a ScrollView root with a title, a text view for adding a
 * variety, an inner LinearLayout and a RecyclerView of varieties. Both inflate methods end in
 * bind, which looks up four children by id and assigns the root itself to the container field. If
 * any lookup returns null, bind throws a NullPointerException naming that id instead of returning
 * a binding.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentTicketCultivarVarietiesBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView addVariety;

    @NonNull
    public final TextView cultivarTitleTextView;

    /**
     * Same object as the root: bind casts rootView into this field, so it and getRoot are
     * interchangeable.
     */
    @NonNull
    public final ScrollView ticketCultivarVarietiesContainer;

    @NonNull
    public final LinearLayout ticketCultivarVarietiesLayout;

    /**
     * bind only finds the list; its adapter and contents are left to the caller.
     */
    @NonNull
    public final RecyclerView ticketCultivarVarietyList;

    private FragmentTicketCultivarVarietiesBinding(@NonNull ScrollView rootView,
                                                   @NonNull TextView addVariety, @NonNull TextView cultivarTitleTextView,
                                                   @NonNull ScrollView ticketCultivarVarietiesContainer,
                                                   @NonNull LinearLayout ticketCultivarVarietiesLayout,
                                                   @NonNull RecyclerView ticketCultivarVarietyList) {
        this.rootView = rootView;
        this.addVariety = addVariety;
        this.cultivarTitleTextView = cultivarTitleTextView;
        this.ticketCultivarVarietiesContainer = ticketCultivarVarietiesContainer;
        this.ticketCultivarVarietiesLayout = ticketCultivarVarietiesLayout;
        this.ticketCultivarVarietyList = ticketCultivarVarietyList;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTicketCultivarVarietiesBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, leaving the root free to be added to a
        // container later.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTicketCultivarVarietiesBinding inflate(@NonNull LayoutInflater inflater,
                                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is handled below rather than by the inflater, so root is always the layout's
        // own ScrollView and not the parent.
        View root = inflater.inflate(R.layout.fragment_ticket_cultivar_varieties, parent, false);
        // attachToParent true with a null parent fails at addView, so callers asking to attach
        // must pass a container.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTicketCultivarVarietiesBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup records its id first, so a break leaves id naming the view that was not
        // found.
        missingId: {
            id = R.id.addVariety;
            TextView addVariety = ViewBindings.findChildViewById(rootView, id);
            if (addVariety == null) {
                break missingId;
            }

            id = R.id.cultivar_title_text_view;
            TextView cultivarTitleTextView = ViewBindings.findChildViewById(rootView, id);
            if (cultivarTitleTextView == null) {
                break missingId;
            }

            // No lookup is done for this field; a root that is not a ScrollView throws
            // ClassCastException here, before the remaining lookups run.
            ScrollView ticketCultivarVarietiesContainer = (ScrollView) rootView;

            id = R.id.ticket_cultivar_varieties_layout;
            LinearLayout ticketCultivarVarietiesLayout = ViewBindings.findChildViewById(rootView, id);
            if (ticketCultivarVarietiesLayout == null) {
                break missingId;
            }

            id = R.id.ticket_cultivar_variety_list;
            RecyclerView ticketCultivarVarietyList = ViewBindings.findChildViewById(rootView, id);
            if (ticketCultivarVarietyList == null) {
                break missingId;
            }

            // The root is passed twice, once as rootView and once as
            // ticketCultivarVarietiesContainer.
            return new FragmentTicketCultivarVarietiesBinding((ScrollView) rootView, addVariety,
                    cultivarTitleTextView, ticketCultivarVarietiesContainer,
                    ticketCultivarVarietiesLayout, ticketCultivarVarietyList);
        }
        // Reached only after a break; the resource name, such as
        // com.milenia.farmsimple:id/ticket_cultivar_variety_list, tells which view was missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
