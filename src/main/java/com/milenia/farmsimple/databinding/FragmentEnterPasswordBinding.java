package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * A view binding class for the layout file fragment_enter_password.xml. This class
 * has references to views defined in the layout.
 */
public final class FragmentEnterPasswordBinding implements ViewBinding {
  /**
   * Layout root. Its type must match the cast in bind or binding throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText enterPasswordEditText;

  @NonNull
  public final LinearLayout passwordEntryLayout;

  @NonNull
  public final RelativeLayout passwordProgressLayout;

  @NonNull
  public final TextView textView11;

  /**
   * Private, so only bind creates instances, and all four views have passed their null checks
   * before they get here.
   */
  private FragmentEnterPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull EditText enterPasswordEditText, @NonNull LinearLayout passwordEntryLayout,
      @NonNull RelativeLayout passwordProgressLayout, @NonNull TextView textView11) {
    this.rootView = rootView;
    this.enterPasswordEditText = enterPasswordEditText;
    this.passwordEntryLayout = passwordEntryLayout;
    this.passwordProgressLayout = passwordProgressLayout;
    this.textView11 = textView11;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflate a new instance of this DataBinding class, using the given LayoutInflater.
   *
   * @param inflater LayoutInflater to use for inflation
   */
  @NonNull
  public static FragmentEnterPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into layout params. The caller's
    // later addView decides the sizing.
    return inflate(inflater, null, false);
  }

  /**
   * Inflate a new instance of this DataBinding class. For fragments, ListFragment, or
   * RecyclerView adapters, set attachToRoot to false. For non-RecyclerView item layouts, set parent
   * to null and attachToRoot to false.
   *
   * @param inflater LayoutInflater to use for inflation
   * @param parent View to link to the DataBinding as its parent
   * @param attachToRoot if true, parent is to be the parent of this DataBinding
   */
  @NonNull
  public static FragmentEnterPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Attaching is done by hand below, because an attaching inflate returns the parent rather than
    // the LinearLayout root that bind needs. A true attachToRoot with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.fragment_enter_password, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Bind views of this DataBinding class. This is mostly used if the View is already inflated. You
   * probably want {@link #inflate(LayoutInflater)} instead.
   *
   * @param rootView Already inflated view
   */
  @NonNull
  public static FragmentEnterPasswordBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      // Each lookup searches the descendants of rootView. The first id with no match ends the
      // block and is the one reported.
      id = R.id.enter_password_edit_text;
      EditText enterPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (enterPasswordEditText == null) {
        break missingId;
      }

      id = R.id.password_entry_layout;
      LinearLayout passwordEntryLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordEntryLayout == null) {
        break missingId;
      }

      id = R.id.password_progress_layout;
      RelativeLayout passwordProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordProgressLayout == null) {
        break missingId;
      }

      id = R.id.textView11;
      TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed, so a wrong root type shows up as
      // ClassCastException, not as a missing id.
      return new FragmentEnterPasswordBinding((LinearLayout) rootView, enterPasswordEditText,
          passwordEntryLayout, passwordProgressLayout, textView11);
    }
    // The resource name carries package, type and entry, which gives a readable message instead of
    // a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
