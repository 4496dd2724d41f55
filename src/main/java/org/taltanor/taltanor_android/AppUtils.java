package org.taltanor.taltanor_android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.method.KeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers for resolving file paths, building and saving bitmaps, keyboard handling and
 * background prefetching of Parse files.
 */
public class AppUtils {

    /**
     * Parses a fully qualified path from a URI
     *
     * @param context - the calling context
     * @param uri - a Uri representing a file
     * @return the fully qualified path of the file based on the Uri or null
     */
    public static String getPathFromUri(Context context, Uri uri){
        String filePath = null;
        // Document URIs exist only from KitKat on; other URIs, and all URIs on older releases,
        // fall through to the plain content and file scheme checks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)){
            // Document Provider
            if(isExternalStorageDocument(uri)){
                // ExternalStorageProvider
                String docId = DocumentsContract.getDocumentId(uri);
                // Document ids have the form "volume:relative/path". For example,
                // "primary:DCIM/a.jpg" becomes <external storage>/DCIM/a.jpg. Volumes other than
                // primary leave the result null.
                String[] split = docId.split(":");
                String type = split[0];
                if("primary".equalsIgnoreCase(type)){
                    filePath = Environment.getExternalStorageDirectory()+"/"+ split[1];
                }
            }
            else if( isDownloadsDocument(uri)){
                // DownloadsProvider
                String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a number, so a non-numeric id throws
                // NumberFormatException out of this method.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                filePath = getDataColumn(context, contentUri, null, null);
            }
            else if( isMediaDocument(uri) ){
                // MediaProvider
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = null;
                if("image".equals(type)){
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if("video".equals(type)){
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if("audio".equals(type)){
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // Selects the single media row whose _id is the part after the colon. For example,
                // "image:42" selects _id 42.
                String selection = "_id=?";
                String[] selectionArgs = new String[]{ split[1] };

                filePath = getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }//end of kit kat check if statement
        else if("content".equalsIgnoreCase(uri.getScheme())){
            filePath = getDataColumn(context, uri, null, null);
        }
        else if("file".equalsIgnoreCase(uri.getScheme())){
            filePath = uri.getPath();
        }
        return filePath;
    }


    /**
     * get the value of the data column for this Uri.
     *
     * @param context - the calling context
     * @param uri - a Uri representing a file
     * @param selection - an (optional) filter to constrain information that is returned.
     *                  Can include nullable arguments
     * @param selectionArgs - If the where clause contains value placeholders ("?"), the elements of this array will be
     *                      substituted in order in place of the '?'s when executing the statement
     * @return path of the file on the local file structure or null
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs){

        // Only the first row's DATA column is read. The finally block closes the cursor on every
        // path, including the early returns.
        Cursor cursor = null;
        String[] projection = new String[] { MediaStore.Images.Media.DATA };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // A null cursor yields a null path instead of an exception.
            if( cursor == null ){
                return null;
            }
            if( cursor.moveToFirst() ){
                int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
                return cursor.getString( column_index );
            }
        } finally {
            if( cursor != null ){
                cursor.close();
            }
        }
        return null;

    }

    /**
     * @param uri - a Uri to check for external file storage
     * @return whether or not the uri's authority is the external storage provider
     */
    public static boolean isExternalStorageDocument(Uri uri){
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri - a Uri to check for downloads storage
     * @return whether or not the uri's authority is the downloads storage provider
     */
    public static boolean isDownloadsDocument(Uri uri){
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri - a Uri to check for media storage
     * @return whether or not the uri's authority is the media storage provider
     */
    public static boolean isMediaDocument(Uri uri){
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * render 2 bitmaps into one.
     *
     * @param background - base bitmap
     * @param foreground - the bitmap to be drawn on top of the background
     * @return a bitmap representing the rendered changes
     */
    public static Bitmap mergeBitmaps(Bitmap background, Bitmap foreground) {
        // The output takes the background's size and config. The foreground is drawn at the
        // origin, and any part past the background's edges is clipped.
        Bitmap output = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(output);

        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(foreground, 0, 0, null);
        return output;
    }

    /**
     *
     * @param bitmap - a bitmap to be saved to local storage.
     * @return the Uri of the saved bitmap
     */
    public static Uri saveBitmapToFile(Bitmap bitmap) {
        // Images are saved to a "Taltanor" folder on primary external storage and named by the
        // current time in milliseconds. A save in the same millisecond reuses the name and
        // replaces the earlier file.
        String path = Environment.getExternalStorageDirectory().toString();
        File dir = new File(path + "/Taltanor");
        dir.mkdirs();
        Uri savedImageURI = null;
        String fname = "Image-" + System.currentTimeMillis()+".jpg";
        File file = new File(dir, fname);
        if (file.exists ()) {
            file.delete ();
        }
        // The stream is closed however the write ends.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the JPEG maximum. JPEG has no alpha channel, so transparency in the
            // bitmap is not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            savedImageURI = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return savedImageURI;
    }

    public static Bitmap getThumbnail(Context context, Uri uri, int width, int height) {
        // decodeFile returns null when the path cannot be resolved or decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(getPathFromUri(context, uri));

        // OPTIONS_RECYCLE_INPUT recycles the full-size decoded bitmap, so only the thumbnail stays
        // in memory.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Builds an image picker (ACTION_GET_CONTENT) with every installed camera activity added as an
     * extra entry. Each camera entry writes its photo to tempURI.
     */
    public static Intent createImageChooserIntent(Context context, Uri tempURI) {
        List<Intent> takePhotoIntents = new ArrayList<Intent>();
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(takePhotoIntent, 0);
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(takePhotoIntent);
            // One explicit intent per camera activity, so each one appears as its own entry in the
            // chooser.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempURI);
            takePhotoIntents.add(intent);
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent pickPhotoIntent = Intent.createChooser(intent, "Select Source");

        // Activities given in EXTRA_INITIAL_INTENTS are listed ahead of the chooser's own targets.
        pickPhotoIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, takePhotoIntents.toArray(new Parcelable[takePhotoIntents.size()]));

        return pickPhotoIntent;
    }

    /**
     * Modify editable status of an EditText
     * @param editable affects focus, enabled, and clickable states of the EditText
     * @param editText the EditText to modify
     */
    public static void setEditTextEditable(boolean editable, EditText editText, KeyListener originalKeyListener, Activity activity) {
        // Disabling sets the key listener to null. Enabling restores only the listener passed in,
        // so callers must keep the EditText's original KeyListener and pass it back.
        if (editable) {
            editText.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
            editText.setFocusable(true);
            editText.setEnabled(true);
            editText.setClickable(true);
            editText.setFocusableInTouchMode(true);
            editText.setKeyListener(originalKeyListener);
            editText.requestFocus();
        } else {
            editText.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            editText.setFocusable(false);
            editText.setClickable(false);
            editText.setFocusableInTouchMode(false);
            editText.setEnabled(false);
            editText.setKeyListener(null);
            editText.clearFocus();
        }
    }

    public static void showKeyboard(Activity activity, final EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a weak request, and the input method may decline to show the keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        // nothing to hide from when no view has focus
        if (focusedView == null) {
            return;
        }
        // The focused view's window token identifies the window whose keyboard is closed.
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed;
            // that case is turned into false.
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps EXIF orientation tags to clockwise rotation: 6 → 90, 3 → 180, 8 → 270. Tag 1, the
     * mirrored tags (2, 4, 5, 7) and unknown values all give 0, so flips are ignored.
     */
    public static int exifToDegrees(int exifOrientation) {
        int rotation;
        switch(exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
        }
        return rotation;
    }

    public static Bitmap createShadow(Bitmap src, final float radius) {

        // ARGB_8888 keeps the shadow's alpha. The destination is cleared to fully transparent
        // before drawing.
        final Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // setup canvas for painting
        Canvas canvas = new Canvas(dest);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // setup the paint with the blur style and additional params
        final Paint paint = new Paint();
        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));

        // useful to paint the shadow to a separate canvas first and paint
        // the image onto it at last
        final int[] offset = new int[2];
        // With a blur mask, extractAlpha returns an alpha-only bitmap larger than src. offset
        // receives the position to draw it at so the blur stays centred. dest has src's size, so
        // blur spreading past the edges is clipped.
        final Bitmap shadow = src.extractAlpha(paint, offset);
        final Paint shadowPaint = new Paint();
        // An alpha-only bitmap is drawn in the paint's colour. Here that colour is black at alpha
        // 0x96, which is 150 of 255, about 59% opacity.
        shadowPaint.setColor(Color.parseColor("#96000000"));
        canvas.drawBitmap(shadow, offset[0], offset[1], shadowPaint);
        // The intermediate alpha bitmap is freed at once; only dest leaves this method.
        shadow.recycle();

        return dest;
    }

    /**
     * Fire-and-forget prefetch of each sticker's svg and png data, ahead of the blocking getFile
     * calls made when stickers are built.
     */
    public static void preloadStickers() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Sticker");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> stickerList, com.parse.ParseException e) {
                // the query failed, there is nothing to preload
                if (stickerList == null) {
                    return;
                }
                for (int i = 0; i < stickerList.size(); i++) {
                    ParseObject stickerObject = stickerList.get(i);
                    ParseFile svgParseFile = stickerObject.getParseFile("svgFile");
                    if (svgParseFile != null) {
                        svgParseFile.getDataInBackground();
                    }
                    ParseFile pngParseFile = stickerObject.getParseFile("pngFile");
                    if (pngParseFile != null) {
                        pngParseFile.getDataInBackground();
                    }
                }
            }
        });
    }

    public static void loadFilters() {

        HashMap<String, Object> params = new HashMap<>();

        ParseCloud.callFunctionInBackground("getFilters", params, new FunctionCallback<ArrayList<ParseObject>>() {

            @Override
            public void done(ArrayList<ParseObject> filterObjectList, com.parse.ParseException parseException) {
                processFilters(filterObjectList, parseException);
            }

            public void processFilters(ArrayList<ParseObject> filterObjectList, com.parse.ParseException parseException) {
                // Errors are dropped silently. On success the list is used without a null check.
                if (parseException == null) {
                    for (int i = 0; i < filterObjectList.size(); i++) {

                        ParseObject filterObject = filterObjectList.get(i);
                        // Textures are numbered 2 to 6, and the scan stops at the first missing
                        // one. For example, with textures 2 and 4 only texture 2 is fetched.
                        for (int inputNumber = 2; inputNumber <= 6; inputNumber++) {
                            ParseFile textureFile = filterObject.getParseFile("inputImageTexture" + inputNumber);
                            if (textureFile == null) {
                                break;
                            } else {
                                textureFile.getDataInBackground();
                            }
                        }
                    }
                }
            }

        });
    }

}
