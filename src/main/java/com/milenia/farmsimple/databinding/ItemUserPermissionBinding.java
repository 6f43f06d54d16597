/*
 * Gives typed access to the four child views of the item_user_permission layout. inflate builds
 * the view tree, optionally adds it to a parent, then hands it to bind, which finds each child by
 * ID and keeps it in a final field. bind also works alone on a view that was already inflated.
 * Because the constructor is private and bind throws when a view is absent, every instance holds
 * non-null children under a LinearLayout root.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ItemUserPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox permissionMapCheckbox;

  @NonNull
  public final LinearLayout permissionsLayout;

  @NonNull
  public final ImageView userPermissionsInfoImage;

  @NonNull
  public final TextView userPermissionsTitle;

  private ItemUserPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox permissionMapCheckbox, @NonNull LinearLayout permissionsLayout,
      @NonNull ImageView userPermissionsInfoImage, @NonNull TextView userPermissionsTitle) {
    this.rootView = rootView;
    this.permissionMapCheckbox = permissionMapCheckbox;
    this.permissionsLayout = permissionsLayout;
    this.userPermissionsInfoImage = userPermissionsInfoImage;
    this.userPermissionsTitle = userPermissionsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so parent only supplies layout params. The view is added
    // explicitly below, and attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_user_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserPermissionBinding bind(@NonNull View rootView) {
    // Each id is set before its lookup, so after a break it names the first view in this order
    // that was missing.
    int id;
    missingId: {
      id = R.id.permission_map_checkbox;
      CheckBox permissionMapCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (permissionMapCheckbox == null) {
        break missingId;
      }

      id = R.id.permissions_layout;
      LinearLayout permissionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (permissionsLayout == null) {
        break missingId;
      }

      id = R.id.user_permissions_info_image;
      ImageView userPermissionsInfoImage = ViewBindings.findChildViewById(rootView, id);
      if (userPermissionsInfoImage == null) {
        break missingId;
      }

      id = R.id.user_permissions_title;
      TextView userPermissionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (userPermissionsTitle == null) {
        break missingId;
      }

      return new ItemUserPermissionBinding((LinearLayout) rootView, permissionMapCheckbox,
          permissionsLayout, userPermissionsInfoImage, userPermissionsTitle);
    }
    // For example, if only user_permissions_info_image is absent, id still holds that ID, and its
    // resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
