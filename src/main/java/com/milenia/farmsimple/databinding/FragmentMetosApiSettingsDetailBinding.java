/*
 * Wraps an inflated settings layout whose root is a ScrollView and exposes a switch, a
 * LinearLayout, three EditText fields and a button. Both inflate methods produce the root and pass
 * it to bind. Calling bind directly on an existing view takes the same path. bind resolves each
 * child by id and only then calls the private constructor, so a returned instance never holds a
 * null child.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentMetosApiSettingsDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchCompat apiEnabledSwitch;

  @NonNull
  public final LinearLayout apiKeyLayout;

  @NonNull
  public final EditText apiPrivateKeyEditText;

  @NonNull
  public final EditText apiPublicKeyEditText;

  @NonNull
  public final EditText apiTestStationIdEditText;

  @NonNull
  public final Button verifyApiSettingsButton;

  private FragmentMetosApiSettingsDetailBinding(@NonNull ScrollView rootView,
      @NonNull SwitchCompat apiEnabledSwitch, @NonNull LinearLayout apiKeyLayout,
      @NonNull EditText apiPrivateKeyEditText, @NonNull EditText apiPublicKeyEditText,
      @NonNull EditText apiTestStationIdEditText, @NonNull Button verifyApiSettingsButton) {
    this.rootView = rootView;
    this.apiEnabledSwitch = apiEnabledSwitch;
    this.apiKeyLayout = apiKeyLayout;
    this.apiPrivateKeyEditText = apiPrivateKeyEditText;
    this.apiPublicKeyEditText = apiPublicKeyEditText;
    this.apiTestStationIdEditText = apiTestStationIdEditText;
    this.verifyApiSettingsButton = verifyApiSettingsButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the root gets no parent layout params and is not attached anywhere.
   */
  @NonNull
  public static FragmentMetosApiSettingsDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMetosApiSettingsDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the parent only supplies layout params. Attaching is
    // done by hand below, which keeps the inflated view, not the parent, as the root handed to
    // bind.
    View root = inflater.inflate(R.layout.fragment_metos_api_settings_detail, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMetosApiSettingsDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Breaking out of this labeled block skips the return and lands on the error path, with id
    // still set to the lookup that failed. For example, if the first four lookups succeed and the
    // fifth returns null, id holds R.id.api_test_station_id_edit_text and the message names that
    // view. Later lookups are never run.
    missingId: {
      id = R.id.api_enabled_switch;
      SwitchCompat apiEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (apiEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.api_key_layout;
      LinearLayout apiKeyLayout = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyLayout == null) {
        break missingId;
      }

      id = R.id.api_private_key_edit_text;
      EditText apiPrivateKeyEditText = ViewBindings.findChildViewById(rootView, id);
      if (apiPrivateKeyEditText == null) {
        break missingId;
      }

      id = R.id.api_public_key_edit_text;
      EditText apiPublicKeyEditText = ViewBindings.findChildViewById(rootView, id);
      if (apiPublicKeyEditText == null) {
        break missingId;
      }

      id = R.id.api_test_station_id_edit_text;
      EditText apiTestStationIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (apiTestStationIdEditText == null) {
        break missingId;
      }

      id = R.id.verify_api_settings_button;
      Button verifyApiSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyApiSettingsButton == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null. The cast throws ClassCastException if
      // the view given to bind is not a ScrollView.
      return new FragmentMetosApiSettingsDetailBinding((ScrollView) rootView, apiEnabledSwitch,
          apiKeyLayout, apiPrivateKeyEditText, apiPublicKeyEditText, apiTestStationIdEditText,
          verifyApiSettingsButton);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
