/*
 * Gives typed access to the image and three text views inside the nav_header_main layout. inflate
 * builds the tree and defers to bind, which resolves each child by ID in a fixed order and keeps
 * it in a final field. Construction goes only through bind, so every field is non-null once an
 * instance exists.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class NavHeaderMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by R.id.imageView, the first ID tried in bind, so a layout lacking it is reported
   * before any text view is checked.
   */
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView navHeaderCurrentSubName;

  @NonNull
  public final TextView navHeaderCurrentUserName;

  @NonNull
  public final TextView navHeaderCurrentUserPermissions;

  private NavHeaderMainBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageView,
      @NonNull TextView navHeaderCurrentSubName, @NonNull TextView navHeaderCurrentUserName,
      @NonNull TextView navHeaderCurrentUserPermissions) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.navHeaderCurrentSubName = navHeaderCurrentSubName;
    this.navHeaderCurrentUserName = navHeaderCurrentUserName;
    this.navHeaderCurrentUserPermissions = navHeaderCurrentUserPermissions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the parent's layout params on the root while
    // letting this method decide on attachment. A true flag requires a non-null parent.
    View root = inflater.inflate(R.layout.nav_header_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderMainBinding bind(@NonNull View rootView) {
    // The labeled block lets each failed lookup jump straight to the shared error path, with id
    // already pointing at the view that was not found.
    int id;
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.nav_header_current_sub_name;
      TextView navHeaderCurrentSubName = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderCurrentSubName == null) {
        break missingId;
      }

      id = R.id.nav_header_current_user_name;
      TextView navHeaderCurrentUserName = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderCurrentUserName == null) {
        break missingId;
      }

      id = R.id.nav_header_current_user_permissions;
      TextView navHeaderCurrentUserPermissions = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderCurrentUserPermissions == null) {
        break missingId;
      }

      return new NavHeaderMainBinding((LinearLayout) rootView, imageView, navHeaderCurrentSubName,
          navHeaderCurrentUserName, navHeaderCurrentUserPermissions);
    }
    // For example, if nav_header_current_sub_name is missing, the block exits after the second
    // lookup and the last two IDs are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
