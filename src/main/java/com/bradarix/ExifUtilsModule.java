/*
 * Reads and writes JPEG EXIF data for the "ExifUtils" JavaScript module and looks up MediaStore
 * thumbnails. saveInfo re-encodes a source image into the activity's private files directory as
 * index.jpg and carries its EXIF tags over. saveLatLong and saveFullLatLong later add GPS tags to
 * that same index.jpg, so they need saveInfo to have run first; otherwise the file is missing and
 * they report false. Each @ReactMethod except getThumb does its work in an AsyncTask and invokes
 * the callback on the main thread. Failures come back as false, an empty string or null rather
 * than as errors. The static sFormatter is shared state and parses EXIF date text for getDate.
 */
package com.bradarix;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.CursorLoader;

import com.ai.exif.ExifInterfaceEx;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ExifUtilsModule extends ReactContextBaseJavaModule {

    public ExifUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
    }

    @Override
    public String getName() {
        //Return the name of this native module. We will reference this name later
        // in our JavaScript
        return "ExifUtils";
    }

    /**
     * EXIF date layout, set to UTC in the static block so parsed capture times are read as UTC
     * instants.
     */
    private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    static {
        sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Rewrites the EXIF block of the file at path through a temporary copy at path + ".t". The
     * library writes the original plus the new EXIF into the copy, and the copy is then renamed
     * over the original. A null exif returns at once and leaves the file untouched.
     */
    public static void writeExif(ExifInterfaceEx exif, String path) throws IOException {
        if (exif == null) {
            return;
        }

        File file = new File(path);

        File tempFile = new File(path + ".t");
        // Removes a leftover temporary file so the write starts from nothing.
        tempFile.delete();

        try {
            exif.writeExif(file.getAbsolutePath(), tempFile.getAbsolutePath());
            // The rename replaces the original with the rewritten copy; both paths are in the same
            // directory.
            tempFile.renameTo(file);

        } finally {
            // After a successful rename the temporary file no longer exists, so this only removes
            // a partial copy left by a failed write.
            tempFile.delete();
        }
    }

    @ReactMethod
    public void saveLatLong(final String index, final double latitude, final double longitude, final Callback callback) {
        // Writes the latitude and longitude into index.jpg in the private files directory and
        // reports true or false to the callback.
        AsyncTask task = new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params){

                try {
                    // getFileStreamPath resolves index + ".jpg" in the same directory that
                    // saveInfo's openFileOutput writes to.
                    ExifInterface exif = new ExifInterface(getCurrentActivity()
                      .getFileStreamPath(index + ".jpg")
                      .getAbsolutePath());

                    // convert drops the sign, so -33.5 becomes "33/1,30/1,0/1000,"; the hemisphere
                    // is stored separately by the ref tags below.
                    String latitudeStr = GPS.convert(latitude);
                    String longitudeStr = GPS.convert(longitude);

                    // long
                    exif.setAttribute(
                      ExifInterface.TAG_GPS_LONGITUDE,
                      longitudeStr
                    );
                    // lat
                    exif.setAttribute(
                      ExifInterface.TAG_GPS_LATITUDE,
                      latitudeStr
                    );
                    // Hemisphere letters restore the sign that convert removed: -33.5 latitude
                    // gives "S", and a longitude of 0 or more gives "E".
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(longitude));
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(latitude));
                    // saveAttributes rewrites the JPEG in place; any IOException from opening or
                    // saving turns into a false result.
                    exif.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result){
                // Runs on the main thread with true only when every tag was written and saved.
                callback.invoke(result);
            }

        }.execute();
    }

    @ReactMethod
    public void saveFullLatLong(final String index, final double latitude, final double longitude, final double accuracy, final double altitude, final Callback callback) {
        // Same flow as saveLatLong, but also stores altitude and accuracy, each converted with the
        // same degree, minute and second split.
        AsyncTask task = new AsyncTask<Boolean, Boolean, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Boolean... params){

                try {
                    ExifInterface exif = new ExifInterface(getCurrentActivity()
                      .getFileStreamPath(index + ".jpg")
                      .getAbsolutePath());

                    String longitudeStr = GPS.convert(longitude);
                    String latitudeStr = GPS.convert(latitude);
                    // Altitude and accuracy also pass through convert, so 120.5 becomes
                    // "120/1,30/1,0/1000,", with the sign dropped as with the coordinates.
                    String altitudeStr = GPS.convert(altitude);
                    String accuracyStr = GPS.convert(accuracy);

                    // long
                    exif.setAttribute(
                      ExifInterface.TAG_GPS_LONGITUDE,
                      longitudeStr
                    );

                    // lat
                    exif.setAttribute(
                      ExifInterface.TAG_GPS_LATITUDE,
                      latitudeStr
                    );

                    // alt
                    exif.setAttribute(
                      ExifInterface.TAG_GPS_ALTITUDE,
                      altitudeStr
                    );

                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(longitude));
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(latitude));
                    // The altitude sign goes in the ref tag: "0" for 0 or above, "1" below, so -12
                    // is stored as "12/1,0/1,0/1000," with ref "1".
                    exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, (altitude >= 0 ? "0" : "1"));

                    // accuracy
                    exif.setAttribute(
                      ExifInterface.TAG_GPS_DOP,
                      accuracyStr
                    );

                    exif.saveAttributes();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result){
                callback.invoke(result);
            }

        }.execute();
    }

    @ReactMethod
    public void getDate(final String fileNameWithPath, final Callback callback) {
        // Reads DateTimeOriginal from fileNameWithPath and returns it as "MM/dd/yyyy HH:mm:ss"
        // text.
        AsyncTask task = new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... params){
                String date = "";
                try {
                    ExifInterface exif = new ExifInterface(fileNameWithPath);
                    // Returns null when the tag is absent; the callback then receives null, while
                    // any exception below yields an empty string.
                    date = exif.getAttribute("DateTimeOriginal");
                    if (date != null) {
                        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        // sFormatter reads the text as UTC, and outputFormat prints it in the
                        // device's default zone, so the shown time is shifted by that zone's
                        // offset from UTC.
                        date = outputFormat.format(sFormatter.parse(date));
                    }
                } catch (Exception ex) {
                    date = "";
                }
                return date;
            }

            @Override
            protected void onPostExecute(String result){
                callback.invoke(result);
            }

        }.execute();
    }

    /**
     * Copies the input to the output in 4096-byte chunks until read returns -1 and returns the
     * byte count. A 10000-byte file is read as 4096, 4096 and 1808 bytes, giving 10000. Neither
     * stream is closed here.
     */
    private static long copyLarge(FileInputStream fileInputStream, FileOutputStream fileOutputStream) throws IOException {
        byte[] bits = new byte[4096];
        long result = 0;

        while (true) {
            int bytesRead = fileInputStream.read(bits);

            if (-1 == bytesRead) {
                break;
            } else {
                fileOutputStream.write(bits, 0, bytesRead);

                result = result + bytesRead;
            }
        }

        return result;
    }

    /**
     * Largest width or height, in pixels, that decodeFile keeps before it starts subsampling.
     */
    private static final int IMAGE_MAX_SIZE = 5000;
    /**
     * Decodes the image in two passes: first only its bounds, then the pixels with a power-of-two
     * inSampleSize chosen so the longer side ends up at or under IMAGE_MAX_SIZE.
     */
    private Bitmap decodeFile(File file) throws IOException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory.
        o.inJustDecodeBounds = true;

        FileInputStream fileInputStream = new FileInputStream(file);

        BitmapFactory.decodeStream(fileInputStream, null, o);

        fileInputStream.close();

        int scale = 1;
        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
            // Scale is 2 raised to the ceiling of log base 0.5 of (5000 / longer side). For a
            // 12000 px side, 5000/12000 ≈ 0.417 gives an exponent of ceil(1.26) = 2 and scale 4,
            // or 3000 px. A 6000 px side gives scale 2, and 5000 px or less keeps scale 1.
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();

        o2.inSampleSize = scale;

        // A new stream is opened because the bounds pass has already consumed the first one.
        fileInputStream = new FileInputStream(file);

        // May return null when the file cannot be decoded; saveInfo then fails on compress, and
        // its outer catch handles that.
        Bitmap b = BitmapFactory.decodeStream(fileInputStream, null, o2);

        fileInputStream.close();

        return b;
    }

    @ReactMethod
    public void getImageSize(final String fileNameWithPath, final Callback callback) {
        AsyncTask task = new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... params){
                String size = "";
                try {
                    File f = new File(fileNameWithPath);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    // Only the bounds are decoded; the size is read from the options
                    FileInputStream in = new FileInputStream(f);
                    BitmapFactory.decodeStream(
                      in, null, o
                    );
                    in.close();
                    // When decoding fails, the bounds stay unset or non-positive, so nothing is
                    // written and the empty string is returned.
                    if (o.outWidth > 0 && o.outHeight > 0) {
                        size = o.outWidth + "," + o.outHeight;
                    }
                } catch (Exception ex) {
                    size = "";
                }
                return size;
            }

            @Override
            protected void onPostExecute(String result){
                callback.invoke(result);
            }

        }.execute();
    }
    /**
     * Streams src into dstFile in 1024-byte chunks. The nested finally closes the input even when
     * closing the output throws. Both streams are closed on return, including the caller's output
     * stream.
     */
    public static void copy(File src, FileOutputStream dstFile) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                dstFile.write(buf, 0, len);
            }
        } finally {
            try {
                dstFile.close();
            } finally {
                in.close();
            }
        }
    }

    @ReactMethod
    public void saveInfo(final String fileNameWithPath, final String index, final String info, final String comment, final Callback callback) {

        try {
            comment.getBytes("utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AsyncTask task = new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... params){
                String fileSavedTo = "";

                try {
                    File input = new File(fileNameWithPath);
                    // decodeFile subsamples large images, so the saved copy can be a half or a
                    // quarter of the source size.
                    Bitmap inputBitmap = decodeFile(input);
                    // MODE_PRIVATE replaces any earlier index.jpg with the same index.
                    FileOutputStream out = getCurrentActivity().openFileOutput(index + ".jpg", Context.MODE_PRIVATE);
                    // Compressing to JPEG at quality 90 writes no metadata, which is why the EXIF
                    // copy below is needed.
                    inputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    inputBitmap.recycle();
                    // From here on the path is set, so the callback gets it even if a later EXIF
                    // step fails; an empty string means the image itself was not saved.
                    fileSavedTo = getCurrentActivity().getFileStreamPath(index + ".jpg").getAbsolutePath();
                    try {
                        ExifInterfaceEx exInput = new ExifInterfaceEx();
                        exInput.readExif(fileNameWithPath);
                        // Copies the source's whole EXIF block into the new file; a failure is
                        // only printed, and the file keeps going without those tags.
                        writeExif(exInput, fileSavedTo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ExifInterface exOutput = new ExifInterface(fileSavedTo);

                    exOutput.setAttribute( ExifInterface.TAG_IMAGE_DESCRIPTION, info);
                    exOutput.setAttribute(ExifInterface.TAG_USER_COMMENT, comment );
                    // This first save writes the description and comment before the GPS copy
                    // below, so they persist even if that copy throws early.
                    exOutput.saveAttributes();

                    try {
                        // Individual GPS, date and orientation tags are copied again from the
                        // source; the final save at the end writes whatever was set before any
                        // exception here.
                        ExifInterface tmpExifInput = new ExifInterface(fileNameWithPath);
                        exOutput.setAttribute(
                          ExifInterface.TAG_GPS_LATITUDE,
                          tmpExifInput.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_GPS_LONGITUDE,
                          tmpExifInput.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_GPS_LATITUDE_REF,
                          tmpExifInput.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_GPS_LONGITUDE_REF,
                          tmpExifInput.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_DATETIME_ORIGINAL,
                          tmpExifInput.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_GPS_ALTITUDE,
                          tmpExifInput.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_GPS_ALTITUDE_REF,
                          tmpExifInput.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_GPS_DOP,
                          tmpExifInput.getAttribute(ExifInterface.TAG_GPS_DOP)
                        );
                        exOutput.setAttribute(
                          ExifInterface.TAG_ORIENTATION,
                          tmpExifInput.getAttribute(ExifInterface.TAG_ORIENTATION)
                        );

                    } catch (Exception e) {
                        // do nothing
                    }
                    // This second save stores the tags copied just above into the new file.
                    exOutput.saveAttributes();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return fileSavedTo;
            }

            @Override
            protected void onPostExecute(String result){
                callback.invoke(result);
            }

        }.execute();
    }

    /**
     * 写入EXIF信息
     * @param mediaFilePath - 文件路径
     * @param tag - EXIF标签
     * @param data - 标签值
     */
    private void saveExif(String mediaFilePath, String tag, String data) {
        // IOException is printed and swallowed, so callers cannot tell whether the tag was
        // written.
        try {
            ExifInterface exifInterface = new ExifInterface( mediaFilePath );
            exifInterface.setAttribute( tag, data);
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getThumb(final String uri, final Promise promise) {
        // Runs synchronously on the calling bridge thread and resolves with a thumbnail path, or
        // null when none could be found or made.
        promise.resolve(getThumbnailPath(getCurrentActivity(), uri));
    }

    /**
     * Finds a thumbnail for a file path in three stages. First it looks up the image's MediaStore
     * _ID by its DATA path and queries its mini thumbnail. If there is none, it asks MediaStore to
     * generate one and queries again. If that also fails, it writes its own PNG under
     * DCIM/.thumbnails, named by the MD5 of the path.
     */
    public static String getThumbnailPath(Context context, String path) {
        String[] projection = {MediaStore.Images.Media._ID};

        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {path};

        final Cursor cursor = context.getContentResolver().
          query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null);

        // Stays -1 when no MediaStore row matches the path; the thumbnail lookups below then run
        // with that id.
        long id = -1;
        if (cursor != null && cursor.moveToFirst()) {
            final int columnIndexId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            id = cursor.getInt(columnIndexId);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        String thumbImagePath = null;

        ContentResolver crThumb = context.getContentResolver();
        // Each cursor is closed on both branches, whether or not it had a row.
        Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(crThumb, id, MediaStore.Images.Thumbnails.MINI_KIND, null);

        if (thumbCursor != null && thumbCursor.getCount() > 0) {
            thumbCursor.moveToFirst();
            thumbImagePath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            thumbCursor.close();
        } else if (thumbCursor != null) {
            thumbCursor.close();
        }
        if (null == thumbImagePath) {
            // Asking for the thumbnail bitmap makes MediaStore generate and record it, so the next
            // query can find its path.
            MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            Cursor thumbCursor2 = MediaStore.Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (thumbCursor2 != null && thumbCursor2.getCount() > 0) {
                thumbCursor2.moveToFirst();
                thumbImagePath = thumbCursor2.getString(thumbCursor2.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                thumbCursor2.close();
            } else if (thumbCursor2 != null) {
                thumbCursor2.close();
            }
        }
        if (null == thumbImagePath) {
            // Naming the file by md5(path) keeps it stable per source path, so later calls for the
            // same path reuse the existing file.
            String thumbFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/.thumbnails/" + md5(path) + ".jpg";
            File file = new File(thumbFilePath);
            // An existing file is returned as it is, without regenerating or checking its
            // contents.
            if (!file.exists()) {
                try {
                    File dir = file.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(new File(thumbFilePath));

                    Bitmap thumbImage = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                      id,
                      MediaStore.Images.Thumbnails.MINI_KIND,
                      null);
                    // No bitmap was produced, so the empty file is deleted and null is returned.
                    if (thumbImage == null) {
                        out.close();
                        file.delete();
                        return thumbImagePath;
                    }
                    // PNG is lossless, so the quality value 80 has no effect on the output.
                    thumbImage.compress(Bitmap.CompressFormat.PNG, 80, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return thumbImagePath;
                } catch (IOException e) {
                    e.printStackTrace();
                    return thumbImagePath;
                }

            }
            thumbImagePath = thumbFilePath;
        }
        return thumbImagePath;
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * digits, or an empty string when MD5 is unavailable.
     */
    public static String md5(String string) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer MD5Hash = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF removes the sign extension, so byte -1 becomes 255 and formats
                // as "ff" instead of a negative value.
                int v = messageDigest[i] & 0xFF;
                MD5Hash.append(String.format("%02x", v));
            }
            result = MD5Hash.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves a content Uri to its MediaStore _ID and returns the mini thumbnail path, or an
     * empty string when none is recorded, unlike the null of the static overload.
     */
    public String getThumbnailPath(Uri uri) {
        String[] proj = {MediaStore.Images.Media._ID};

        CursorLoader loader = new CursorLoader(getCurrentActivity(), uri, proj, null, null, null);

        // loadInBackground runs the query synchronously on the calling thread.
        Cursor cursor = loader.loadInBackground();

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

        cursor.moveToFirst();

        long imageId = cursor.getLong(column_index);
        cursor.close();

        String thumbnailPath = "";

        Cursor thumbnailCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(getCurrentActivity().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

        if (thumbnailCursor != null && thumbnailCursor.getCount() > 0) {
            thumbnailCursor.moveToFirst();
            thumbnailPath = thumbnailCursor.getString(thumbnailCursor
              .getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            thumbnailCursor.close();
        } else if (thumbnailCursor != null) {
            thumbnailCursor.close();
        }

        return thumbnailPath;
    }
}
