/*
 * Exposes the views of an API settings form under a ScrollView root: an enable switch, key and
 * secret text fields, a LinearLayout, and a verify button. inflate builds the tree and passes it
 * to bind. bind looks up the five children in a fixed order and constructs the binding only if
 * every one is found. The first missing id ends the lookups and is reported by resource name in a
 * NullPointerException. The binding only holds references; reading the entered text is up to its
 * callers.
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

public final class FragmentDavisApiSettingsDetailBinding implements ViewBinding {
  /**
   * Typed as ScrollView, so getRoot() returns the scrolling container; bind finds the form views
   * beneath it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchCompat apiEnabledSwitch;

  @NonNull
  public final EditText apiKeyEditText;

  @NonNull
  public final LinearLayout apiKeyLayout;

  @NonNull
  public final EditText apiSecretEditText;

  @NonNull
  public final Button verifyApiSettingsButton;

  private FragmentDavisApiSettingsDetailBinding(@NonNull ScrollView rootView,
      @NonNull SwitchCompat apiEnabledSwitch, @NonNull EditText apiKeyEditText,
      @NonNull LinearLayout apiKeyLayout, @NonNull EditText apiSecretEditText,
      @NonNull Button verifyApiSettingsButton) {
    this.rootView = rootView;
    this.apiEnabledSwitch = apiEnabledSwitch;
    this.apiKeyEditText = apiKeyEditText;
    this.apiKeyLayout = apiKeyLayout;
    this.apiSecretEditText = apiSecretEditText;
    this.verifyApiSettingsButton = verifyApiSettingsButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDavisApiSettingsDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDavisApiSettingsDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is this layout's ScrollView rather than the
    // parent, which keeps the cast in bind valid.
    View root = inflater.inflate(R.layout.fragment_davis_api_settings_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDavisApiSettingsDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order: switch, key field, LinearLayout, secret field, button. When
      // several ids are absent, only the earliest in that order is reported.
      id = R.id.api_enabled_switch;
      SwitchCompat apiEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (apiEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.api_key_edit_text;
      EditText apiKeyEditText = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyEditText == null) {
        break missingId;
      }

      id = R.id.api_key_layout;
      LinearLayout apiKeyLayout = ViewBindings.findChildViewById(rootView, id);
      if (apiKeyLayout == null) {
        break missingId;
      }

      id = R.id.api_secret_edit_text;
      EditText apiSecretEditText = ViewBindings.findChildViewById(rootView, id);
      if (apiSecretEditText == null) {
        break missingId;
      }

      id = R.id.verify_api_settings_button;
      Button verifyApiSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyApiSettingsButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root would throw
      // ClassCastException here even though every lookup succeeded.
      return new FragmentDavisApiSettingsDetailBinding((ScrollView) rootView, apiEnabledSwitch,
          apiKeyEditText, apiKeyLayout, apiSecretEditText, verifyApiSettingsButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
