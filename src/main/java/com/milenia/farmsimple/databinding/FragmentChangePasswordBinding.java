/*
 * Binds the change-password layout: three password edit texts, an entry layout and a progress
 * layout, all below a LinearLayout root. Both inflate methods create the tree and pass its root to
 * bind. bind looks the five children up by id in the order confirm, current, new, entry, progress.
 * It throws naming the first one not found; otherwise it constructs the binding with all of them.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText confirmPasswordEditText;

  @NonNull
  public final EditText currentPasswordEditText;

  @NonNull
  public final EditText newPasswordEditText;

  /**
   * Found below the root by id, so it is a separate view from the root that getRoot returns, as is
   * passwordProgressLayout.
   */
  @NonNull
  public final LinearLayout passwordEntryLayout;

  @NonNull
  public final RelativeLayout passwordProgressLayout;

  private FragmentChangePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull EditText confirmPasswordEditText, @NonNull EditText currentPasswordEditText,
      @NonNull EditText newPasswordEditText, @NonNull LinearLayout passwordEntryLayout,
      @NonNull RelativeLayout passwordProgressLayout) {
    this.rootView = rootView;
    this.confirmPasswordEditText = confirmPasswordEditText;
    this.currentPasswordEditText = currentPasswordEditText;
    this.newPasswordEditText = newPasswordEditText;
    this.passwordEntryLayout = passwordEntryLayout;
    this.passwordProgressLayout = passwordProgressLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent only for layout params; attachment is left to addView and happens only
    // when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChangePasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup first stores its id. If the confirm field is found but the current-password
    // field is not, the block breaks after the second lookup and the message names
    // current_password_edit_text.
    missingId: {
      id = R.id.confirm_password_edit_text;
      EditText confirmPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordEditText == null) {
        break missingId;
      }

      id = R.id.current_password_edit_text;
      EditText currentPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (currentPasswordEditText == null) {
        break missingId;
      }

      id = R.id.new_password_edit_text;
      EditText newPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordEditText == null) {
        break missingId;
      }

      id = R.id.password_entry_layout;
      // The assignment casts the generic result; a view with this id of another class throws
      // ClassCastException.
      LinearLayout passwordEntryLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordEntryLayout == null) {
        break missingId;
      }

      id = R.id.password_progress_layout;
      RelativeLayout passwordProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordProgressLayout == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new FragmentChangePasswordBinding((LinearLayout) rootView, confirmPasswordEditText,
          currentPasswordEditText, newPasswordEditText, passwordEntryLayout, passwordProgressLayout);
    }
    // Resolves the failing id to its resource name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
