/*
 * Binds the subscription screen's layout to typed fields. The inflate methods build the view tree
 * from the layout resource and hand its root to bind. bind looks up each required child by id and
 * passes the results to the private constructor, which stores them in public final fields. These
 * fields cover the subscription state panels, the headers and the policy and terms buttons, and
 * callers read them instead of calling findViewById. If any required view is missing, bind throws
 * and names the first one absent, so a half-filled binding is never returned.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class ActivitySubscriptionBinding implements ViewBinding {
  /**
   * Private and returned by getRoot; it is typed as ConstraintLayout because bind casts the passed
   * view to it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and assigned once from bind's lookup, so it is non-null and
   * refers to the same view for the binding's lifetime.
   */
  @NonNull
  public final LinearLayout basicActiveSubView;

  @NonNull
  public final LinearLayout croppingActiveSubView;

  @NonNull
  public final LinearLayout enterpriseActiveSubView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView infoImageView;

  @NonNull
  public final LinearLayout noActiveSubView;

  @NonNull
  public final Button privacyPolicyButton;

  @NonNull
  public final LinearLayout standardActiveSubView;

  @NonNull
  public final LinearLayout subsAdminStandardUserView;

  @NonNull
  public final TextView subsExpiryHeaderTextView;

  @NonNull
  public final LinearLayout subsHandledByAppleView;

  @NonNull
  public final LinearLayout subsHandledByMileniaView;

  @NonNull
  public final LinearLayout subsHandledByGoogleView;

  @NonNull
  public final TextView subsMaxUsersHeaderTextView;

  @NonNull
  public final LinearLayout subsNotSubscribedView;

  /**
   * Unlike the other panels this one is a ScrollView, so the layout's view under this id must be a
   * ScrollView or a subclass.
   */
  @NonNull
  public final ScrollView subsOwnerView;

  @NonNull
  public final TextView subsTypeHeaderTextView;

  @NonNull
  public final Button termsOfUseButton;

  /**
   * Private, so a binding can only come from bind, which supplies every argument after checking it
   * for null.
   */
  private ActivitySubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout basicActiveSubView, @NonNull LinearLayout croppingActiveSubView,
      @NonNull LinearLayout enterpriseActiveSubView, @NonNull ImageView imageView,
      @NonNull ImageView infoImageView, @NonNull LinearLayout noActiveSubView,
      @NonNull Button privacyPolicyButton, @NonNull LinearLayout standardActiveSubView,
      @NonNull LinearLayout subsAdminStandardUserView,
      @NonNull TextView subsExpiryHeaderTextView, @NonNull LinearLayout subsHandledByAppleView,
      @NonNull LinearLayout subsHandledByMileniaView,
      @NonNull LinearLayout subsHandledByGoogleView,
      @NonNull TextView subsMaxUsersHeaderTextView, @NonNull LinearLayout subsNotSubscribedView,
      @NonNull ScrollView subsOwnerView, @NonNull TextView subsTypeHeaderTextView,
      @NonNull Button termsOfUseButton) {
    this.rootView = rootView;
    this.basicActiveSubView = basicActiveSubView;
    this.croppingActiveSubView = croppingActiveSubView;
    this.enterpriseActiveSubView = enterpriseActiveSubView;
    this.imageView = imageView;
    this.infoImageView = infoImageView;
    this.noActiveSubView = noActiveSubView;
    this.privacyPolicyButton = privacyPolicyButton;
    this.standardActiveSubView = standardActiveSubView;
    this.subsAdminStandardUserView = subsAdminStandardUserView;
    this.subsExpiryHeaderTextView = subsExpiryHeaderTextView;
    this.subsHandledByAppleView = subsHandledByAppleView;
    this.subsHandledByMileniaView = subsHandledByMileniaView;
    this.subsHandledByGoogleView = subsHandledByGoogleView;
    this.subsMaxUsersHeaderTextView = subsMaxUsersHeaderTextView;
    this.subsNotSubscribedView = subsNotSubscribedView;
    this.subsOwnerView = subsOwnerView;
    this.subsTypeHeaderTextView = subsTypeHeaderTextView;
    this.termsOfUseButton = termsOfUseButton;
  }

  /**
   * Hands back the view passed to bind, which is the top of the inflated tree.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching, so the root gets no layout params from a
   * container.
   */
  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the view itself, because the third argument is false; the root is
   * added through addView only when attachToParent is true. parent may be null only when
   * attachToParent is false, since otherwise addView is called on null.
   */
  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a failed lookup throws with the root already attached to
    // parent.
    return bind(root);
  }

  /**
   * The lookup order fixes which id is reported: basic_active_sub_view is checked first and
   * terms_of_use_button last, and only the first failure is named. A root that is not a
   * ConstraintLayout passes the lookups and then fails the cast with ClassCastException.
   */
  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still set.
    int id;
    missingId: {
      // Each step assigns id before its lookup so that a break leaves id naming the view just
      // searched for.
      id = R.id.basic_active_sub_view;
      // findChildViewById returns null when no child of rootView has this id, which sends control
      // to the break.
      LinearLayout basicActiveSubView = ViewBindings.findChildViewById(rootView, id);
      if (basicActiveSubView == null) {
        break missingId;
      }

      id = R.id.cropping_active_sub_view;
      LinearLayout croppingActiveSubView = ViewBindings.findChildViewById(rootView, id);
      if (croppingActiveSubView == null) {
        break missingId;
      }

      id = R.id.enterprise_active_sub_view;
      LinearLayout enterpriseActiveSubView = ViewBindings.findChildViewById(rootView, id);
      if (enterpriseActiveSubView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.infoImageView;
      ImageView infoImageView = ViewBindings.findChildViewById(rootView, id);
      if (infoImageView == null) {
        break missingId;
      }

      id = R.id.no_active_sub_view;
      LinearLayout noActiveSubView = ViewBindings.findChildViewById(rootView, id);
      if (noActiveSubView == null) {
        break missingId;
      }

      id = R.id.privacy_policy_button;
      Button privacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.standard_active_sub_view;
      LinearLayout standardActiveSubView = ViewBindings.findChildViewById(rootView, id);
      if (standardActiveSubView == null) {
        break missingId;
      }

      id = R.id.subs_admin_standard_user_view;
      LinearLayout subsAdminStandardUserView = ViewBindings.findChildViewById(rootView, id);
      if (subsAdminStandardUserView == null) {
        break missingId;
      }

      id = R.id.subs_expiry_header_text_view;
      TextView subsExpiryHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (subsExpiryHeaderTextView == null) {
        break missingId;
      }

      // The three handled-by panels are separate required views, so the layout must contain all of
      // them even though a screen state may show only one.
      id = R.id.subs_handled_by_apple_view;
      LinearLayout subsHandledByAppleView = ViewBindings.findChildViewById(rootView, id);
      if (subsHandledByAppleView == null) {
        break missingId;
      }

      id = R.id.subs_handled_by_milenia_view;
      LinearLayout subsHandledByMileniaView = ViewBindings.findChildViewById(rootView, id);
      if (subsHandledByMileniaView == null) {
        break missingId;
      }

      id = R.id.subs_handled_by_google_view;
      LinearLayout subsHandledByGoogleView = ViewBindings.findChildViewById(rootView, id);
      if (subsHandledByGoogleView == null) {
        break missingId;
      }

      id = R.id.subs_max_users_header_text_view;
      TextView subsMaxUsersHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (subsMaxUsersHeaderTextView == null) {
        break missingId;
      }

      id = R.id.subs_not_subscribed_view;
      LinearLayout subsNotSubscribedView = ViewBindings.findChildViewById(rootView, id);
      if (subsNotSubscribedView == null) {
        break missingId;
      }

      id = R.id.subs_owner_view;
      ScrollView subsOwnerView = ViewBindings.findChildViewById(rootView, id);
      if (subsOwnerView == null) {
        break missingId;
      }

      id = R.id.subs_type_header_text_view;
      TextView subsTypeHeaderTextView = ViewBindings.findChildViewById(rootView, id);
      if (subsTypeHeaderTextView == null) {
        break missingId;
      }

      id = R.id.terms_of_use_button;
      Button termsOfUseButton = ViewBindings.findChildViewById(rootView, id);
      if (termsOfUseButton == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view, so every argument is non-null.
      return new ActivitySubscriptionBinding((ConstraintLayout) rootView, basicActiveSubView,
          croppingActiveSubView, enterpriseActiveSubView, imageView, infoImageView, noActiveSubView,
          privacyPolicyButton, standardActiveSubView, subsAdminStandardUserView,
          subsExpiryHeaderTextView, subsHandledByAppleView, subsHandledByMileniaView,
          subsHandledByGoogleView, subsMaxUsersHeaderTextView, subsNotSubscribedView, subsOwnerView,
          subsTypeHeaderTextView, termsOfUseButton);
    }
    // getResourceName converts the numeric id into a readable package:type/name form for the
    // message, and throws Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if the inflated tree had no view with R.id.imageView, the first three lookups
    // would succeed, the fourth would break, and the message would end with the imageView resource
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
