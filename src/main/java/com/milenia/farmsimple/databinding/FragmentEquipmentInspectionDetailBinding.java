package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

/**
 * A view binding class for the layout file fragment_equipment_inspection_detail.xml. This class
 * has references to views defined in the layout.
 */
public final class FragmentEquipmentInspectionDetailBinding implements ViewBinding {
  /**
   * Layout root. The same object is also exposed as pumpReadingDetailContainer.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout equipmentInspectionDetailView;

  @NonNull
  public final TextView inspectionDateTextView;

  @NonNull
  public final TextView inspectionEquipmentTextView;

  @NonNull
  public final RecyclerView inspectionItemList;

  @NonNull
  public final EditText inspectionNotesEditText;

  @NonNull
  public final TextView inspectionOperatorTextView;

  @NonNull
  public final TextView inspectionTemplateTextView;

  /**
   * Holds the very same view as rootView. bind takes it from the root, never from a child lookup,
   * so it cannot be reported missing.
   */
  @NonNull
  public final NestedScrollView pumpReadingDetailContainer;

  /**
   * Private, so only bind creates instances. Every child view passed in has passed a null check,
   * and both NestedScrollView arguments are the one root.
   */
  private FragmentEquipmentInspectionDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout equipmentInspectionDetailView,
      @NonNull TextView inspectionDateTextView, @NonNull TextView inspectionEquipmentTextView,
      @NonNull RecyclerView inspectionItemList, @NonNull EditText inspectionNotesEditText,
      @NonNull TextView inspectionOperatorTextView,
      @NonNull TextView inspectionTemplateTextView,
      @NonNull NestedScrollView pumpReadingDetailContainer) {
    this.rootView = rootView;
    this.equipmentInspectionDetailView = equipmentInspectionDetailView;
    this.inspectionDateTextView = inspectionDateTextView;
    this.inspectionEquipmentTextView = inspectionEquipmentTextView;
    this.inspectionItemList = inspectionItemList;
    this.inspectionNotesEditText = inspectionNotesEditText;
    this.inspectionOperatorTextView = inspectionOperatorTextView;
    this.inspectionTemplateTextView = inspectionTemplateTextView;
    this.pumpReadingDetailContainer = pumpReadingDetailContainer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflate a new instance of this DataBinding class, using the given LayoutInflater.
   *
   * @param inflater LayoutInflater to use for inflation
   */
  @NonNull
  public static FragmentEquipmentInspectionDetailBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static FragmentEquipmentInspectionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Attaching is done by hand below, because an attaching inflate returns the parent, and bind
    // would then cast the parent to NestedScrollView. A true attachToRoot with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.fragment_equipment_inspection_detail, parent, false);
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
  public static FragmentEquipmentInspectionDetailBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      // Lookups run in field order. The first id that finds no descendant ends the block and is
      // the one named in the error.
      id = R.id.equipment_inspection_detail_view;
      LinearLayout equipmentInspectionDetailView = ViewBindings.findChildViewById(rootView, id);
      if (equipmentInspectionDetailView == null) {
        break missingId;
      }

      id = R.id.inspection_date_text_view;
      TextView inspectionDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (inspectionDateTextView == null) {
        break missingId;
      }

      id = R.id.inspection_equipment_text_view;
      TextView inspectionEquipmentTextView = ViewBindings.findChildViewById(rootView, id);
      if (inspectionEquipmentTextView == null) {
        break missingId;
      }

      id = R.id.inspection_item_list;
      RecyclerView inspectionItemList = ViewBindings.findChildViewById(rootView, id);
      if (inspectionItemList == null) {
        break missingId;
      }

      id = R.id.inspection_notes_edit_text;
      EditText inspectionNotesEditText = ViewBindings.findChildViewById(rootView, id);
      if (inspectionNotesEditText == null) {
        break missingId;
      }

      id = R.id.inspection_operator_text_view;
      TextView inspectionOperatorTextView = ViewBindings.findChildViewById(rootView, id);
      if (inspectionOperatorTextView == null) {
        break missingId;
      }

      id = R.id.inspection_template_text_view;
      TextView inspectionTemplateTextView = ViewBindings.findChildViewById(rootView, id);
      if (inspectionTemplateTextView == null) {
        break missingId;
      }

      // No lookup and no null check here, since the root itself is the container. A root that is
      // not a NestedScrollView throws ClassCastException at this cast, before the constructor
      // call.
      NestedScrollView pumpReadingDetailContainer = (NestedScrollView) rootView;

      // Reached only after all seven child lookups found their views.
      return new FragmentEquipmentInspectionDetailBinding((NestedScrollView) rootView,
          equipmentInspectionDetailView, inspectionDateTextView, inspectionEquipmentTextView,
          inspectionItemList, inspectionNotesEditText, inspectionOperatorTextView,
          inspectionTemplateTextView, pumpReadingDetailContainer);
    }
    // The resource name carries package, type and entry, so the message points at the layout id
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
