/*
 * Holds typed references to every view of the induction detail layout, so callers work with fields
 * instead of repeated id lookups. A caller either inflates the layout through inflate, which hands
 * the new root to bind, or passes an already inflated root straight to bind. bind looks up each
 * required child by id in a fixed order and builds the binding only when all are found. The first
 * absent id ends the lookup and is reported by resource name in a NullPointerException. The root
 * must be a NestedScrollView; it is kept twice, as rootView and as pumpReadingDetailContainer.
 */
package com.milenia.farmsimple.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.milenia.farmsimple.R;

public final class FragmentInductionDetailBinding implements ViewBinding {
    /**
     * Root of the bound hierarchy, returned by getRoot; every public field refers to this root or
     * to one of its descendants.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final TextView addFile;

    @NonNull
    public final ProgressBar addFileProgressBar;

    @NonNull
    public final SwitchCompat canAttachFilesSwitch;

    @NonNull
    public final SwitchCompat canMakeNotesSwitch;

    @NonNull
    public final Button completeInductionButton;

    @NonNull
    public final LinearLayout completeInductionLayout;

    @NonNull
    public final TextView completedDateTextView;

    @NonNull
    public final LinearLayout inductionDetailView;

    @NonNull
    public final LinearLayout inductionFilesLayout;

    @NonNull
    public final RecyclerView inductionFilesList;

    @NonNull
    public final LinearLayout inductionIncludeSwitchesLayout;

    @NonNull
    public final RecyclerView inductionItemList;

    @NonNull
    public final EditText inductionNotesEditText;

    @NonNull
    public final LinearLayout inductionNotesLayout;

    @NonNull
    public final TextView inductionOperatorTextView;

    @NonNull
    public final LinearLayout inductionTemplateLayout;

    @NonNull
    public final TextView inductionTemplateTextView;

    /**
     * Not looked up by id: bind casts the root itself into this field, so it is the same object as
     * rootView.
     */
    @NonNull
    public final NestedScrollView pumpReadingDetailContainer;

    @NonNull
    public final LinearLayout sentDateLayout;

    @NonNull
    public final TextView sentDateTextView;

    /**
     * Private, so instances come only from bind, which has already rejected every null view before
     * calling; the constructor stores the references as given.
     */
    private FragmentInductionDetailBinding(@NonNull NestedScrollView rootView, @NonNull TextView addFile,
            @NonNull ProgressBar addFileProgressBar, @NonNull SwitchCompat canAttachFilesSwitch,
            @NonNull SwitchCompat canMakeNotesSwitch, @NonNull Button completeInductionButton,
            @NonNull LinearLayout completeInductionLayout, @NonNull TextView completedDateTextView,
            @NonNull LinearLayout inductionDetailView, @NonNull LinearLayout inductionFilesLayout,
            @NonNull RecyclerView inductionFilesList, @NonNull LinearLayout inductionIncludeSwitchesLayout,
            @NonNull RecyclerView inductionItemList, @NonNull EditText inductionNotesEditText,
            @NonNull LinearLayout inductionNotesLayout, @NonNull TextView inductionOperatorTextView,
            @NonNull LinearLayout inductionTemplateLayout, @NonNull TextView inductionTemplateTextView,
            @NonNull NestedScrollView pumpReadingDetailContainer, @NonNull LinearLayout sentDateLayout,
            @NonNull TextView sentDateTextView) {
        this.rootView = rootView;
        this.addFile = addFile;
        this.addFileProgressBar = addFileProgressBar;
        this.canAttachFilesSwitch = canAttachFilesSwitch;
        this.canMakeNotesSwitch = canMakeNotesSwitch;
        this.completeInductionButton = completeInductionButton;
        this.completeInductionLayout = completeInductionLayout;
        this.completedDateTextView = completedDateTextView;
        this.inductionDetailView = inductionDetailView;
        this.inductionFilesLayout = inductionFilesLayout;
        this.inductionFilesList = inductionFilesList;
        this.inductionIncludeSwitchesLayout = inductionIncludeSwitchesLayout;
        this.inductionItemList = inductionItemList;
        this.inductionNotesEditText = inductionNotesEditText;
        this.inductionNotesLayout = inductionNotesLayout;
        this.inductionOperatorTextView = inductionOperatorTextView;
        this.inductionTemplateLayout = inductionTemplateLayout;
        this.inductionTemplateTextView = inductionTemplateTextView;
        this.pumpReadingDetailContainer = pumpReadingDetailContainer;
        this.sentDateLayout = sentDateLayout;
        this.sentDateTextView = sentDateTextView;
    }

    /**
     * Narrows the ViewBinding return type to NestedScrollView, so callers need no cast to use
     * scroll-specific methods.
     */
    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the inflater has no container to build the root's layout
     * parameters from; the caller places the returned root itself.
     */
    @NonNull
    public static FragmentInductionDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, so it returns the layout's own root rather than
     * the parent, which is what bind needs; parent, when given, still supplies layout parameters.
     */
    @NonNull
    public static FragmentInductionDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_induction_detail, parent, false);
        // The root is added by hand after inflation; with attachToParent true, parent must be
        // non-null, or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts any view already inflated from this layout. Each lookup searches the root's
     * descendants and yields null when no view has the id, and every null ends the labeled block
     * below.
     */
    @NonNull
    public static FragmentInductionDetailBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // Breaking out of the block jumps straight to the error code with id still set; reaching
        // the return inside the block means every lookup succeeded.
        missingId: {
            // id is assigned before each lookup, so on a break it names exactly the view not
            // found. The checks run in field order, so if both addFile and sent_date_text_view are
            // missing, only addFile is reported.
            id = R.id.addFile;
            // The lookup's result type is inferred from the variable; a view with this id but of
            // another class makes the assignment throw ClassCastException instead of being
            // reported as missing.
            TextView addFile = ViewBindings.findChildViewById(rootView, id);
            if (addFile == null) {
                break missingId;
            }

            id = R.id.add_file_progress_bar;
            ProgressBar addFileProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (addFileProgressBar == null) {
                break missingId;
            }

            id = R.id.can_attach_files_switch;
            SwitchCompat canAttachFilesSwitch = ViewBindings.findChildViewById(rootView, id);
            if (canAttachFilesSwitch == null) {
                break missingId;
            }

            id = R.id.can_make_notes_switch;
            SwitchCompat canMakeNotesSwitch = ViewBindings.findChildViewById(rootView, id);
            if (canMakeNotesSwitch == null) {
                break missingId;
            }

            id = R.id.complete_induction_button;
            Button completeInductionButton = ViewBindings.findChildViewById(rootView, id);
            if (completeInductionButton == null) {
                break missingId;
            }

            id = R.id.complete_induction_layout;
            LinearLayout completeInductionLayout = ViewBindings.findChildViewById(rootView, id);
            if (completeInductionLayout == null) {
                break missingId;
            }

            id = R.id.completed_date_text_view;
            TextView completedDateTextView = ViewBindings.findChildViewById(rootView, id);
            if (completedDateTextView == null) {
                break missingId;
            }

            id = R.id.induction_detail_view;
            LinearLayout inductionDetailView = ViewBindings.findChildViewById(rootView, id);
            if (inductionDetailView == null) {
                break missingId;
            }

            id = R.id.induction_files_layout;
            LinearLayout inductionFilesLayout = ViewBindings.findChildViewById(rootView, id);
            if (inductionFilesLayout == null) {
                break missingId;
            }

            id = R.id.induction_files_list;
            RecyclerView inductionFilesList = ViewBindings.findChildViewById(rootView, id);
            if (inductionFilesList == null) {
                break missingId;
            }

            id = R.id.induction_include_switches_layout;
            LinearLayout inductionIncludeSwitchesLayout = ViewBindings.findChildViewById(rootView, id);
            if (inductionIncludeSwitchesLayout == null) {
                break missingId;
            }

            id = R.id.induction_item_list;
            RecyclerView inductionItemList = ViewBindings.findChildViewById(rootView, id);
            if (inductionItemList == null) {
                break missingId;
            }

            id = R.id.induction_notes_edit_text;
            EditText inductionNotesEditText = ViewBindings.findChildViewById(rootView, id);
            if (inductionNotesEditText == null) {
                break missingId;
            }

            id = R.id.induction_notes_layout;
            LinearLayout inductionNotesLayout = ViewBindings.findChildViewById(rootView, id);
            if (inductionNotesLayout == null) {
                break missingId;
            }

            id = R.id.induction_operator_text_view;
            TextView inductionOperatorTextView = ViewBindings.findChildViewById(rootView, id);
            if (inductionOperatorTextView == null) {
                break missingId;
            }

            id = R.id.induction_template_layout;
            LinearLayout inductionTemplateLayout = ViewBindings.findChildViewById(rootView, id);
            if (inductionTemplateLayout == null) {
                break missingId;
            }

            id = R.id.induction_template_text_view;
            TextView inductionTemplateTextView = ViewBindings.findChildViewById(rootView, id);
            if (inductionTemplateTextView == null) {
                break missingId;
            }

            // The root cast follows seventeen lookups and precedes the last two. A missing early
            // child is reported as a NullPointerException first, but a root that is not a
            // NestedScrollView throws ClassCastException here even if sent_date_layout or
            // sent_date_text_view is also absent.
            NestedScrollView pumpReadingDetailContainer = (NestedScrollView) rootView;

            id = R.id.sent_date_layout;
            LinearLayout sentDateLayout = ViewBindings.findChildViewById(rootView, id);
            if (sentDateLayout == null) {
                break missingId;
            }

            id = R.id.sent_date_text_view;
            TextView sentDateTextView = ViewBindings.findChildViewById(rootView, id);
            if (sentDateTextView == null) {
                break missingId;
            }

            // rootView is cast a second time; the cast into pumpReadingDetailContainer has already
            // succeeded, so both fields hold the same object.
            return new FragmentInductionDetailBinding((NestedScrollView) rootView, addFile, addFileProgressBar,
                    canAttachFilesSwitch, canMakeNotesSwitch, completeInductionButton, completeInductionLayout,
                    completedDateTextView, inductionDetailView, inductionFilesLayout, inductionFilesList,
                    inductionIncludeSwitchesLayout, inductionItemList, inductionNotesEditText, inductionNotesLayout,
                    inductionOperatorTextView, inductionTemplateLayout, inductionTemplateTextView,
                    pumpReadingDetailContainer, sentDateLayout, sentDateTextView);
        }
        // getResourceName turns the numeric id into its full name, package:type/entry, so the
        // message names the layout id rather than a number; it throws Resources.NotFoundException
        // if these resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding is ever returned, so a binding that exists never holds a null view
        // field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
