/*
 * Binds the invalid subscription layout, which exposes no child views, so the binding carries only
 * its ScrollView root. inflate creates the layout and hands the root to bind, which wraps it after
 * a null check and a cast.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.milenia.farmsimple.R;

public final class FragmentInvalidSubscriptionBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    private FragmentInvalidSubscriptionBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentInvalidSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentInvalidSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is deferred so the ScrollView root is returned; parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_invalid_subscription, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentInvalidSubscriptionBinding bind(@NonNull View rootView) {
        // @NonNull is only an annotation and does not stop null at run time, so a null root is
        // rejected here with a NullPointerException whose message is the parameter name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // No children are looked up, so the cast is the only check on the view, and a root that is
        // not a ScrollView throws ClassCastException.
        return new FragmentInvalidSubscriptionBinding((ScrollView) rootView);
    }
}
