/*
 * Binds the two children of the induction template item layout, an EditText and a TextView under a
 * ScrollView root, to typed fields. inflate or a caller supplies the root, and bind looks up
 * description_edit_text and then input_type_text_view. It throws a NullPointerException naming
 * whichever of the two is missing first.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentInductionTemplateItemBinding implements ViewBinding {
    /**
     * The ScrollView root, returned by getRoot and checked only by the cast in bind.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final EditText descriptionEditText;

    @NonNull
    public final TextView inputTypeTextView;

    private FragmentInductionTemplateItemBinding(@NonNull ScrollView rootView, @NonNull EditText descriptionEditText,
            @NonNull TextView inputTypeTextView) {
        this.rootView = rootView;
        this.descriptionEditText = descriptionEditText;
        this.inputTypeTextView = inputTypeTextView;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentInductionTemplateItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentInductionTemplateItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is deferred, so the inflater returns the layout's own ScrollView; parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_induction_template_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentInductionTemplateItemBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // If both children are absent, only description_edit_text is reported, because its check
        // runs first and leaves the block.
        missingId: {
            id = R.id.description_edit_text;
            EditText descriptionEditText = ViewBindings.findChildViewById(rootView, id);
            if (descriptionEditText == null) {
                break missingId;
            }

            id = R.id.input_type_text_view;
            TextView inputTypeTextView = ViewBindings.findChildViewById(rootView, id);
            if (inputTypeTextView == null) {
                break missingId;
            }

            // The ScrollView cast runs only after both lookups succeed, so a wrong root type shows
            // up as ClassCastException here, not as the missing-view error.
            return new FragmentInductionTemplateItemBinding((ScrollView) rootView, descriptionEditText,
                    inputTypeTextView);
        }
        // Turns the failing id back into its resource name for the message; no binding is created
        // on this path.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
