/*
 * Gives callers each view of the R.layout.activity_user_detail layout as a typed, non-null field,
 * so they need no id lookups of their own. Both inflate overloads build the view tree and pass its
 * root to bind. bind resolves twenty-five child ids in a fixed order and hands them, with the
 * root, to the private constructor. bind can also wrap a tree inflated elsewhere. It throws if any
 * child is absent, so an instance exists only when every view was found.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * The constructor is private, so instances come only from bind, and a caller holding one can read
 * every public view field without null checks.
 */
public final class ActivityUserDetailBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot. bind casts it to ConstraintLayout only after all
   * child lookups pass, so a root of another type fails there with ClassCastException and no
   * instance is built.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and set once by the constructor. bind passes only lookups that
   * returned non-null, which is what the NonNull annotations on these fields rely on.
   */
  @NonNull
  public final RelativeLayout addUserProgressLayout;

  @NonNull
  public final Button changePasswordButton;

  @NonNull
  public final Button editPermissionsButton;

  @NonNull
  public final Button farmPermissionsButton;

  @NonNull
  public final LinearLayout individualPermissionsLayout;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final LinearLayout qualificationsHeader;

  @NonNull
  public final ProgressBar qualificationsProgressBar;

  @NonNull
  public final EditText userCountryEditText;

  @NonNull
  public final EditText userEmailEditText;

  @NonNull
  public final TextView userEmailInfoTextView;

  @NonNull
  public final EditText userFirstNameEditText;

  @NonNull
  public final EditText userLastNameEditText;

  @NonNull
  public final TextView userNoQualificationsTextView;

  @NonNull
  public final LinearLayout userPermissionsLayout;

  @NonNull
  public final EditText userPhoneEditText;

  @NonNull
  public final EditText userPostcodeEditText;

  @NonNull
  public final RecyclerView userQualificationsList;

  @NonNull
  public final EditText userStateEditText;

  @NonNull
  public final EditText userStreetLine1EditText;

  @NonNull
  public final EditText userStreetLine2EditText;

  @NonNull
  public final EditText userSuburbEditText;

  @NonNull
  public final Button userTypeIconButton;

  @NonNull
  public final ImageButton userTypeIconImageButton;

  @NonNull
  public final Button viewPermissionsButton;

  /**
   * Arguments are positional and many share a type (ten are EditText, five are Button). A call
   * whose order differs from this list would still compile but wire fields to the wrong views, so
   * keep this list, the assignments and bind's call in the same order.
   */
  private ActivityUserDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout addUserProgressLayout, @NonNull Button changePasswordButton,
      @NonNull Button editPermissionsButton, @NonNull Button farmPermissionsButton,
      @NonNull LinearLayout individualPermissionsLayout,
      @NonNull NestedScrollView nestedScrollView,
      @NonNull LinearLayout qualificationsHeader,
      @NonNull ProgressBar qualificationsProgressBar, @NonNull EditText userCountryEditText,
      @NonNull EditText userEmailEditText, @NonNull TextView userEmailInfoTextView,
      @NonNull EditText userFirstNameEditText, @NonNull EditText userLastNameEditText,
      @NonNull TextView userNoQualificationsTextView,
      @NonNull LinearLayout userPermissionsLayout, @NonNull EditText userPhoneEditText,
      @NonNull EditText userPostcodeEditText, @NonNull RecyclerView userQualificationsList,
      @NonNull EditText userStateEditText, @NonNull EditText userStreetLine1EditText,
      @NonNull EditText userStreetLine2EditText, @NonNull EditText userSuburbEditText,
      @NonNull Button userTypeIconButton, @NonNull ImageButton userTypeIconImageButton,
      @NonNull Button viewPermissionsButton) {
    this.rootView = rootView;
    this.addUserProgressLayout = addUserProgressLayout;
    this.changePasswordButton = changePasswordButton;
    this.editPermissionsButton = editPermissionsButton;
    this.farmPermissionsButton = farmPermissionsButton;
    this.individualPermissionsLayout = individualPermissionsLayout;
    this.nestedScrollView = nestedScrollView;
    this.qualificationsHeader = qualificationsHeader;
    this.qualificationsProgressBar = qualificationsProgressBar;
    this.userCountryEditText = userCountryEditText;
    this.userEmailEditText = userEmailEditText;
    this.userEmailInfoTextView = userEmailInfoTextView;
    this.userFirstNameEditText = userFirstNameEditText;
    this.userLastNameEditText = userLastNameEditText;
    this.userNoQualificationsTextView = userNoQualificationsTextView;
    this.userPermissionsLayout = userPermissionsLayout;
    this.userPhoneEditText = userPhoneEditText;
    this.userPostcodeEditText = userPostcodeEditText;
    this.userQualificationsList = userQualificationsList;
    this.userStateEditText = userStateEditText;
    this.userStreetLine1EditText = userStreetLine1EditText;
    this.userStreetLine2EditText = userStreetLine2EditText;
    this.userSuburbEditText = userSuburbEditText;
    this.userTypeIconButton = userTypeIconButton;
    this.userTypeIconImageButton = userTypeIconImageButton;
    this.viewPermissionsButton = viewPermissionsButton;
  }

  /**
   * Returns the same root that bind received, typed as ConstraintLayout rather than View, so no
   * cast is needed to use it as the concrete layout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false. The returned root is detached, and layout parameters from the
   * layout's root tag are not applied because there is no parent to generate them.
   */
  @NonNull
  public static ActivityUserDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false, so the parent only supplies layout parameters for
   * the root; inflating with attach set to true would return the parent instead of the layout's
   * root, and bind needs that root. Attaching, when asked, is done afterwards by parent.addView,
   * so a true flag needs a non-null parent.
   */
  @NonNull
  public static ActivityUserDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_user_detail, parent, false);
    // Adding happens before bind, so if a lookup in bind then throws, the root is already attached
    // to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks only among the views under rootView. rootView itself is never matched by id, only cast
   * at the end. Each lookup must return non-null before the next id is tried, and the instance is
   * built only after all twenty-five succeed.
   */
  @NonNull
  public static ActivityUserDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing one leaves the block
    // with its id so the error can name it.
    int id;
    missingId: {
      // id is overwritten before each lookup, so after a break it still holds the id that failed.
      // For example, if user_email_edit_text is absent, the nine lookups before it succeed, id
      // keeps R.id.user_email_edit_text, and the fifteen after it are never tried.
      id = R.id.add_user_progress_layout;
      // The generic result is cast to the local's declared type on assignment. A view with this id
      // that is not a RelativeLayout therefore throws ClassCastException rather than breaking to
      // the missing-view error.
      RelativeLayout addUserProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (addUserProgressLayout == null) {
        break missingId;
      }

      id = R.id.change_password_button;
      Button changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.edit_permissions_button;
      Button editPermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (editPermissionsButton == null) {
        break missingId;
      }

      id = R.id.farm_permissions_button;
      Button farmPermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (farmPermissionsButton == null) {
        break missingId;
      }

      id = R.id.individual_permissions_layout;
      LinearLayout individualPermissionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (individualPermissionsLayout == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.qualifications_header;
      LinearLayout qualificationsHeader = ViewBindings.findChildViewById(rootView, id);
      if (qualificationsHeader == null) {
        break missingId;
      }

      id = R.id.qualifications_progress_bar;
      ProgressBar qualificationsProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (qualificationsProgressBar == null) {
        break missingId;
      }

      id = R.id.user_country_edit_text;
      EditText userCountryEditText = ViewBindings.findChildViewById(rootView, id);
      if (userCountryEditText == null) {
        break missingId;
      }

      id = R.id.user_email_edit_text;
      EditText userEmailEditText = ViewBindings.findChildViewById(rootView, id);
      if (userEmailEditText == null) {
        break missingId;
      }

      id = R.id.user_email_info_text_view;
      TextView userEmailInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (userEmailInfoTextView == null) {
        break missingId;
      }

      id = R.id.user_first_name_edit_text;
      EditText userFirstNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (userFirstNameEditText == null) {
        break missingId;
      }

      id = R.id.user_last_name_edit_text;
      EditText userLastNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (userLastNameEditText == null) {
        break missingId;
      }

      id = R.id.user_no_qualifications_text_view;
      TextView userNoQualificationsTextView = ViewBindings.findChildViewById(rootView, id);
      if (userNoQualificationsTextView == null) {
        break missingId;
      }

      id = R.id.user_permissions_layout;
      LinearLayout userPermissionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (userPermissionsLayout == null) {
        break missingId;
      }

      id = R.id.user_phone_edit_text;
      EditText userPhoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (userPhoneEditText == null) {
        break missingId;
      }

      id = R.id.user_postcode_edit_text;
      EditText userPostcodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (userPostcodeEditText == null) {
        break missingId;
      }

      id = R.id.user_qualifications_list;
      RecyclerView userQualificationsList = ViewBindings.findChildViewById(rootView, id);
      if (userQualificationsList == null) {
        break missingId;
      }

      id = R.id.user_state_edit_text;
      EditText userStateEditText = ViewBindings.findChildViewById(rootView, id);
      if (userStateEditText == null) {
        break missingId;
      }

      id = R.id.user_street_line1_edit_text;
      EditText userStreetLine1EditText = ViewBindings.findChildViewById(rootView, id);
      if (userStreetLine1EditText == null) {
        break missingId;
      }

      id = R.id.user_street_line2_edit_text;
      EditText userStreetLine2EditText = ViewBindings.findChildViewById(rootView, id);
      if (userStreetLine2EditText == null) {
        break missingId;
      }

      id = R.id.user_suburb_edit_text;
      EditText userSuburbEditText = ViewBindings.findChildViewById(rootView, id);
      if (userSuburbEditText == null) {
        break missingId;
      }

      id = R.id.user_type_icon_button;
      Button userTypeIconButton = ViewBindings.findChildViewById(rootView, id);
      if (userTypeIconButton == null) {
        break missingId;
      }

      // userTypeIconButton and this ImageButton use separate ids, so each can be missing or found
      // independently. A view of the wrong class under either id fails at the assignment cast.
      id = R.id.user_type_icon_image_button;
      ImageButton userTypeIconImageButton = ViewBindings.findChildViewById(rootView, id);
      if (userTypeIconImageButton == null) {
        break missingId;
      }

      id = R.id.view_permissions_button;
      Button viewPermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (viewPermissionsButton == null) {
        break missingId;
      }

      // Reached only when every lookup passed. The cast to ConstraintLayout is the only check
      // applied to rootView itself.
      return new ActivityUserDetailBinding((ConstraintLayout) rootView, addUserProgressLayout,
          changePasswordButton, editPermissionsButton, farmPermissionsButton,
          individualPermissionsLayout, nestedScrollView, qualificationsHeader,
          qualificationsProgressBar, userCountryEditText, userEmailEditText, userEmailInfoTextView,
          userFirstNameEditText, userLastNameEditText, userNoQualificationsTextView,
          userPermissionsLayout, userPhoneEditText, userPostcodeEditText, userQualificationsList,
          userStateEditText, userStreetLine1EditText, userStreetLine2EditText, userSuburbEditText,
          userTypeIconButton, userTypeIconImageButton, viewPermissionsButton);
    }
    // Control reaches this line only through a break, and each break follows an assignment of an
    // R.id constant. getResourceName therefore receives a declared id and returns its full
    // package, type and entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound instance. When
    // several ids are missing, only the first in lookup order is reported.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
