// Stand-in for the unserved EasyImage (easyphotopicker) library: only the members this app calls, done in-process.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the system gallery or camera for a picture and turns the result into files in the app's
 * cache. Settings and the pending camera file live in SharedPreferences, so a result still
 * resolves after the process was recreated while the camera was open.
 */
public final class EasyImage {

    /**
     * The real library's ImageSource also has DOCUMENTS and CAMERA_VIDEO; this stub never reports
     * them.
     */
    public enum ImageSource { GALLERY, CAMERA_IMAGE }

    // Fragment request codes must fit in 16 bits.
    private static final int REQ_GALLERY = 0x3E61;
    private static final int REQ_CHOOSER = 0x3E62;

    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_FOLDER = "folder";
    private static final String KEY_COPY_TO_GALLERY = "copyToGallery";
    private static final String KEY_MULTIPLE = "allowMultiple";
    private static final String KEY_CAMERA_FILE = "cameraFile";
    private static final String KEY_TYPE = "type";

    private EasyImage() {
    }

    public static Configuration configuration(Context context) {
        return new Configuration(prefs(context));
    }

    /** Chained settings; each call is saved at once. */
    public static final class Configuration {
        private final SharedPreferences prefs;

        Configuration(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public Configuration setImagesFolderName(String folderName) {
            prefs.edit().putString(KEY_FOLDER, folderName).apply();
            return this;
        }

        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) {
            prefs.edit().putBoolean(KEY_COPY_TO_GALLERY, copy).apply();
            return this;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            prefs.edit().putBoolean(KEY_MULTIPLE, allow).apply();
            return this;
        }
    }

    public static void openGallery(Fragment fragment, int type) {
        Context context = fragment.requireContext();
        prefs(context).edit().putInt(KEY_TYPE, type).remove(KEY_CAMERA_FILE).apply();
        fragment.startActivityForResult(galleryIntent(context), REQ_GALLERY);
    }

    /** Offers the gallery plus the camera, which writes into a new file in the cache folder. */
    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        Context context = fragment.requireContext();
        File photo = new File(folder(context), "photo_" + System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        camera.setClipData(ClipData.newRawUri("", output));
        Intent chooser = Intent.createChooser(galleryIntent(context), chooserTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        prefs(context).edit().putInt(KEY_TYPE, type).putString(KEY_CAMERA_FILE, photo.getPath()).apply();
        fragment.startActivityForResult(chooser, REQ_CHOOSER);
    }

    /** Does nothing for request codes it did not start; a cancelled pick calls nothing. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
            Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQ_GALLERY && requestCode != REQ_CHOOSER) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        String cameraPath = prefs.getString(KEY_CAMERA_FILE, null);
        prefs.edit().remove(KEY_CAMERA_FILE).apply();
        File cameraFile = requestCode == REQ_CHOOSER && cameraPath != null ? new File(cameraPath) : null;
        boolean fromCamera = cameraFile != null && cameraFile.length() > 0;
        // Unlike the real library, which reports this through the callback's onCanceled with the
        // source and type, the stub only deletes the unused camera file and returns.
        if (resultCode != Activity.RESULT_OK) {
            if (cameraFile != null) cameraFile.delete();
            return;
        }
        ImageSource source = fromCamera ? ImageSource.CAMERA_IMAGE : ImageSource.GALLERY;
        try {
            List<File> files;
            if (fromCamera) {
                if (prefs.getBoolean(KEY_COPY_TO_GALLERY, false)) {
                    copyToPublicGallery(activity, cameraFile, prefs.getString(KEY_FOLDER, "EasyImage"));
                }
                files = Collections.singletonList(cameraFile);
            } else {
                files = new ArrayList<>();
                ClipData clip = data == null ? null : data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        files.add(copyToCache(activity, clip.getItemAt(i).getUri()));
                    }
                } else if (data != null && data.getData() != null) {
                    files.add(copyToCache(activity, data.getData()));
                } else {
                    throw new IOException("No image was returned");
                }
            }
            callbacks.onImagesPicked(files, source, type);
        } catch (IOException | SecurityException e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static Intent galleryIntent(Context context) {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prefs(context).getBoolean(KEY_MULTIPLE, false));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File folder(Context context) {
        File dir = new File(context.getCacheDir(), prefs(context).getString(KEY_FOLDER, "EasyImage"));
        dir.mkdirs();
        return dir;
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = new File(folder(context), "picked_" + System.nanoTime() + "." + (extension != null ? extension : "jpg"));
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
        return file;
    }

    /**
     * Saves a taken photo to Pictures/folderName. A failure (e.g. no storage permission) only
     * skips the public copy; the photo is still returned.
     */
    private static void copyToPublicGallery(Context context, File photo, String folderName) {
        try (InputStream in = new FileInputStream(photo)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return;
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    if (out != null) copy(in, out);
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
                dir.mkdirs();
                File target = new File(dir, photo.getName());
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                MediaScannerConnection.scanFile(context, new String[] { target.getPath() }, null, null);
            }
        } catch (IOException | SecurityException | IllegalArgumentException ignored) {
            // The picked photo does not depend on the public copy.
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
