/*
 * Wraps the sign-up layout and exposes its twelve child views, from the two buttons and two edit
 * texts to the form container, the progress container and several text views, as typed final
 * fields. Both inflate methods build the tree and pass it to bind, which checks every child in a
 * fixed order and throws on the first one absent. Because the constructor is private and reached
 * only from bind, no instance exists with a null field.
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

public final class ActivitySignUpBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; its static type ConstraintLayout comes from the cast in
   * bind, which throws if the root is another kind of view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final EditText ownerEmailEditText;

  @NonNull
  public final TextView privacyPolicyTextView;

  @NonNull
  public final Button signUpButton;

  @NonNull
  public final LinearLayout signUpForm;

  @NonNull
  public final RelativeLayout signUpProgress;

  @NonNull
  public final EditText subscriberNameEditText;

  @NonNull
  public final TextView termsTextView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  /**
   * Private, so bind is the only way to build an instance and each argument has already been
   * checked non-null there.
   */
  private ActivitySignUpBinding(@NonNull ConstraintLayout rootView, @NonNull Button cancelButton,
      @NonNull ImageView imageView, @NonNull EditText ownerEmailEditText,
      @NonNull TextView privacyPolicyTextView, @NonNull Button signUpButton,
      @NonNull LinearLayout signUpForm, @NonNull RelativeLayout signUpProgress,
      @NonNull EditText subscriberNameEditText, @NonNull TextView termsTextView,
      @NonNull TextView textView, @NonNull TextView textView2, @NonNull TextView textView3) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.imageView = imageView;
    this.ownerEmailEditText = ownerEmailEditText;
    this.privacyPolicyTextView = privacyPolicyTextView;
    this.signUpButton = signUpButton;
    this.signUpForm = signUpForm;
    this.signUpProgress = signUpProgress;
    this.subscriberNameEditText = subscriberNameEditText;
    this.termsTextView = termsTextView;
    this.textView = textView;
    this.textView2 = textView2;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; the root is added by hand below, and a
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.activity_sign_up, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignUpBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order, and id always holds the one being tried, so the first absent
    // view decides the message. If both edit texts were absent, the message would name
    // owner_email_edit_text, since it is checked before subscriber_name_edit_text.
    missingId: {
      id = R.id.cancel_button;
      // The lookup's result is cast to the declared local type, so a view with this id but of
      // another class throws ClassCastException rather than breaking out; this holds for every
      // lookup below.
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // Ids such as imageView and textView2 are checked exactly like the snake-case ones; only a
      // view carrying that exact id satisfies them.
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.owner_email_edit_text;
      EditText ownerEmailEditText = ViewBindings.findChildViewById(rootView, id);
      if (ownerEmailEditText == null) {
        break missingId;
      }

      id = R.id.privacy_policy_text_view;
      TextView privacyPolicyTextView = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyTextView == null) {
        break missingId;
      }

      id = R.id.sign_up_button;
      Button signUpButton = ViewBindings.findChildViewById(rootView, id);
      if (signUpButton == null) {
        break missingId;
      }

      id = R.id.sign_up_form;
      LinearLayout signUpForm = ViewBindings.findChildViewById(rootView, id);
      if (signUpForm == null) {
        break missingId;
      }

      // The progress container is required even though the form and progress views are separate;
      // removing either from the layout makes bind throw.
      id = R.id.sign_up_progress;
      RelativeLayout signUpProgress = ViewBindings.findChildViewById(rootView, id);
      if (signUpProgress == null) {
        break missingId;
      }

      id = R.id.subscriber_name_edit_text;
      EditText subscriberNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (subscriberNameEditText == null) {
        break missingId;
      }

      id = R.id.terms_text_view;
      TextView termsTextView = ViewBindings.findChildViewById(rootView, id);
      if (termsTextView == null) {
        break missingId;
      }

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

      // Reached only when all twelve lookups succeeded, so every constructor argument is non-null.
      return new ActivitySignUpBinding((ConstraintLayout) rootView, cancelButton, imageView,
          ownerEmailEditText, privacyPolicyTextView, signUpButton, signUpForm, signUpProgress,
          subscriberNameEditText, termsTextView, textView, textView2, textView3);
    }
    // Only runs after a break, so id is a resource id that was actually looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
