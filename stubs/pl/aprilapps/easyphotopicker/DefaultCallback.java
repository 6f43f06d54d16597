// Stand-in for the unserved EasyImage (easyphotopicker) library: only the members this app calls, done in-process.
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

/** Receives the outcome of EasyImage.handleActivityResult. */
public abstract class DefaultCallback {

    public abstract void onImagePickerError(Exception e, EasyImage.ImageSource source, int type);

    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);
}
