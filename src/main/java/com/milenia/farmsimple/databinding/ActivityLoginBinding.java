/*
 * Wraps the login layout in typed references: the email and password fields, the log-in button,
 * the form container, a RelativeLayout named loginProgress, an image and several text views.
 * inflate builds the tree from R.layout.activity_login, and bind resolves thirteen children by id,
 * in the same order as the fields, before calling the private constructor. A returned instance has
 * every field set; otherwise bind throws with the first missing id.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind fills it by casting the incoming view to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView forgotPasswordTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button logInButton;

  @NonNull
  public final LinearLayout loginForm;

  @NonNull
  public final TextView loginPrivacyTextView;

  @NonNull
  public final RelativeLayout loginProgress;

  @NonNull
  public final TextView loginSignUpTextView;

  @NonNull
  public final TextView loginTermsTextView;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  /**
   * Only bind reaches this constructor, so every reference passed in was found in the tree.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull EditText email,
      @NonNull TextView forgotPasswordTextView, @NonNull ImageView imageView,
      @NonNull Button logInButton, @NonNull LinearLayout loginForm,
      @NonNull TextView loginPrivacyTextView, @NonNull RelativeLayout loginProgress,
      @NonNull TextView loginSignUpTextView, @NonNull TextView loginTermsTextView,
      @NonNull EditText password, @NonNull TextView textView, @NonNull TextView textView2,
      @NonNull TextView textView3) {
    this.rootView = rootView;
    this.email = email;
    this.forgotPasswordTextView = forgotPasswordTextView;
    this.imageView = imageView;
    this.logInButton = logInButton;
    this.loginForm = loginForm;
    this.loginPrivacyTextView = loginPrivacyTextView;
    this.loginProgress = loginProgress;
    this.loginSignUpTextView = loginSignUpTextView;
    this.loginTermsTextView = loginTermsTextView;
    this.password = password;
    this.textView = textView;
    this.textView2 = textView2;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false).
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only for layout params. addView does the attaching when
   * attachToParent is true, and in that case the parent must be non-null.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Usable on a login view tree inflated by other means, provided its root is a ConstraintLayout
   * and it carries all thirteen ids.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.email;
      // Each found view is assigned to its declared type. A view with the right id but an
      // incompatible class therefore throws ClassCastException here, not the missing-view
      // exception below.
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.forgot_password_text_view;
      TextView forgotPasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordTextView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.log_in_button;
      Button logInButton = ViewBindings.findChildViewById(rootView, id);
      if (logInButton == null) {
        break missingId;
      }

      id = R.id.login_form;
      LinearLayout loginForm = ViewBindings.findChildViewById(rootView, id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.login_privacy_text_view;
      TextView loginPrivacyTextView = ViewBindings.findChildViewById(rootView, id);
      if (loginPrivacyTextView == null) {
        break missingId;
      }

      id = R.id.login_progress;
      RelativeLayout loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.login_sign_up_text_view;
      TextView loginSignUpTextView = ViewBindings.findChildViewById(rootView, id);
      if (loginSignUpTextView == null) {
        break missingId;
      }

      id = R.id.login_terms_text_view;
      TextView loginTermsTextView = ViewBindings.findChildViewById(rootView, id);
      if (loginTermsTextView == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      // Trace: if textView is missing, the ten lookups above succeed and id stays R.id.textView,
      // so the message ends with package:id/textView. textView2 and textView3 are then never
      // checked.
      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ConstraintLayout) rootView, email, forgotPasswordTextView,
          imageView, logInButton, loginForm, loginPrivacyTextView, loginProgress, loginSignUpTextView,
          loginTermsTextView, password, textView, textView2, textView3);
    }
    // Turns the failing id into package:type/name text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so no caller ever holds a binding with unset fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
