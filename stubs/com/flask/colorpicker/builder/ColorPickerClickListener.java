// Stand-in for the unserved colour picker (com.flask.colorpicker) library: only the members this app calls, done in-process.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/** Called with the chosen colour when the dialog's positive button is pressed. */
public interface ColorPickerClickListener {

    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
