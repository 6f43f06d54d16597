/*
 * Gives typed access to the terms-of-use layout: a LinearLayout root holding a date label, a
 * progress bar and a WebView. Both inflate methods funnel into bind, which looks the three
 * children up in a fixed order and throws a NullPointerException naming the first missing one.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentTermsOfUseBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView acceptedDateTextView;

    @NonNull
    public final ProgressBar loadingProgressBar;

    /**
     * Found like any other child; bind loads nothing into it and sets none of its options.
     */
    @NonNull
    public final WebView webView;

    private FragmentTermsOfUseBinding(@NonNull LinearLayout rootView,
                                      @NonNull TextView acceptedDateTextView, @NonNull ProgressBar loadingProgressBar,
                                      @NonNull WebView webView) {
        this.rootView = rootView;
        this.acceptedDateTextView = acceptedDateTextView;
        this.loadingProgressBar = loadingProgressBar;
        this.webView = webView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTermsOfUseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTermsOfUseBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so bind receives the layout's own root; when attachment is
        // asked for it follows, and a non-null parent is then required.
        View root = inflater.inflate(R.layout.fragment_terms_of_use, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTermsOfUseBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before every lookup, so after a break it still holds the id whose lookup
        // came back null.
        missingId: {
            id = R.id.accepted_date_text_view;
            TextView acceptedDateTextView = ViewBindings.findChildViewById(rootView, id);
            if (acceptedDateTextView == null) {
                break missingId;
            }

            id = R.id.loading_progress_bar;
            ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgressBar == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if bind is given a view tree whose root is
            // not a LinearLayout.
            return new FragmentTermsOfUseBinding((LinearLayout) rootView, acceptedDateTextView,
                    loadingProgressBar, webView);
        }
        // Only a failed lookup reaches here; getResourceName gives a readable name such as
        // com.milenia.farmsimple:id/webView for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
