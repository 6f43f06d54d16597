/*
 * Wraps the main drawer layout in typed references: the DrawerLayout root, a NavigationView, three
 * text views and a nested AppBarMainBinding for the app bar. bind resolves each child by id and
 * builds the nested binding from the app bar view before calling the private constructor. If any
 * id is missing, it throws instead.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;
import com.google.android.material.navigation.NavigationView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * A nested binding rather than a raw view, so the app bar's own children are reached through it.
   */
  @NonNull
  public final AppBarMainBinding appBarMain;

  /**
   * The same object as the root: bind fills it by casting rootView, so it needs no id lookup and
   * can never be reported missing.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final TextView navFooterVersion;

  @NonNull
  public final TextView navMadeInAustralia;

  @NonNull
  public final TextView navStartupImage;

  @NonNull
  public final NavigationView navView;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarMainBinding appBarMain,
      @NonNull DrawerLayout drawerLayout, @NonNull TextView navFooterVersion,
      @NonNull TextView navMadeInAustralia, @NonNull TextView navStartupImage,
      @NonNull NavigationView navView) {
    this.rootView = rootView;
    this.appBarMain = appBarMain;
    this.drawerLayout = drawerLayout;
    this.navFooterVersion = navFooterVersion;
    this.navMadeInAustralia = navMadeInAustralia;
    this.navStartupImage = navStartupImage;
    this.navView = navView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is done by addView after inflation, and only when requested. Requesting it with a
   * null parent throws a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.app_bar_main;
      View appBarMain = ViewBindings.findChildViewById(rootView, id);
      if (appBarMain == null) {
        break missingId;
      }
      // Lookups inside the app bar are left to AppBarMainBinding.bind; this method only checks
      // that the app_bar_main view itself exists.
      AppBarMainBinding binding_appBarMain = AppBarMainBinding.bind(appBarMain);

      // A root that is not a DrawerLayout fails here with ClassCastException, before the remaining
      // lookups run.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nav_footer_version;
      TextView navFooterVersion = ViewBindings.findChildViewById(rootView, id);
      if (navFooterVersion == null) {
        break missingId;
      }

      id = R.id.nav_made_in_australia;
      TextView navMadeInAustralia = ViewBindings.findChildViewById(rootView, id);
      if (navMadeInAustralia == null) {
        break missingId;
      }

      id = R.id.nav_startup_image;
      TextView navStartupImage = ViewBindings.findChildViewById(rootView, id);
      if (navStartupImage == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, binding_appBarMain, drawerLayout,
          navFooterVersion, navMadeInAustralia, navStartupImage, navView);
    }
    // id holds the last lookup attempted. For example, it is R.id.nav_view if only the navigation
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
