/*
 * Checks the ExifUtils module on JPEGs that the tests draw themselves. Each test writes a real
 * image, calls one module method through HostTest's answer, then reads the result back with
 * ExifInterface or with getImageSize. Expected GPS strings are built with GPS.convert, so they
 * match the module's own conversion rather than fixed text. The thumbnail tests register a media
 * provider under the authority media, which answers the module's MediaStore lookups for files
 * given by path.
 */
package com.bradarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import stubs.MediaStoreProvider;

public class ExifUtilsTest extends HostTest {

    /**
     * Fills a bitmap of the given size with red and stores it as a quality-90 JPEG, so each test
     * works on a decodable image of known pixel size.
     */
    private File jpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    // GPS.convert's rationals, as ExifInterface keeps them (without the trailing comma)
    private static String rationals(double value) {
        // Only one comma at the very end is removed, leaving the rest of the string as GPS.convert
        // gave it.
        return GPS.convert(value).replaceAll(",$", "");
    }

    @Test
    public void saveLatLongWritesPositionAndRefs() throws Exception {
        // getFileStreamPath puts 3.jpg in the app's files folder, where saveLatLong is expected to
        // find the image by the id "3".
        File file = jpeg(activity.getFileStreamPath("3.jpg"), 40, 30);
        ExifUtilsModule exif = module("ExifUtils");
        assertArrayEquals(new Object[]{true}, answer(c -> exif.saveLatLong("3", -33.9, -151.25, c)));
        ExifInterface saved = new ExifInterface(file.getAbsolutePath());
        // Both sides go through GPS.convert with the same signed value, so this checks the stored
        // string, not how the sign is handled; the hemisphere shows in the refs checked next.
        assertEquals(rationals(-33.9), saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("S", saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals(rationals(-151.25), saved.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals("W", saved.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        // An id with no file is expected to answer false rather than throw.
        assertArrayEquals(new Object[]{false}, answer(c -> exif.saveLatLong("missing", 1, 2, c)));
    }

    @Test
    public void saveFullLatLongWritesAltitudeItsRefAndDop() throws Exception {
        File file = jpeg(activity.getFileStreamPath("4.jpg"), 40, 30);
        ExifUtilsModule exif = module("ExifUtils");
        // The trailing numbers are precision 8.5 and altitude 120.5, as the DOP and altitude
        // asserts below show.
        assertArrayEquals(new Object[]{true}, answer(c -> exif.saveFullLatLong("4", 52.5, 13.4, 8.5, 120.5, c)));
        ExifInterface saved = new ExifInterface(file.getAbsolutePath());
        assertEquals(rationals(52.5), saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        // Longitude 13.4 is east of zero, so the ref is E.
        assertEquals("E", saved.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals(rationals(120.5), saved.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
        // Under the EXIF standard, altitude ref 0 means above sea level.
        assertEquals("0", saved.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        assertEquals(rationals(8.5), saved.getAttribute(ExifInterface.TAG_GPS_DOP));

        answer(c -> exif.saveFullLatLong("4", 31.5, 35.5, 3, -430, c));
        // The negative altitude -430 is expected to turn the ref of the same file from 0 to 1,
        // below sea level.
        assertEquals("1", new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
    }

    @Test
    public void getDateFormatsDateTimeOriginal() throws Exception {
        File file = jpeg(new File(activity.getCacheDir(), "dated.jpg"), 40, 30);
        ExifInterface exifOut = new ExifInterface(file.getAbsolutePath());
        // EXIF dates use colons in the date part; saveAttributes rewrites the file so the module
        // reads this value.
        exifOut.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:17 14:03:09");
        exifOut.saveAttributes();
        // The EXIF time is read as UTC and shown in the JVM's zone. For example, 2024:05:17
        // 14:03:09 in a UTC+2 zone gives 05/17/2024 16:03:09, so the test holds in any zone only
        // if getDate converts the same way.
        String expected = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss").withZone(ZoneId.systemDefault())
                .format(Instant.parse("2024-05-17T14:03:09Z"));
        ExifUtilsModule exif = module("ExifUtils");
        assertArrayEquals(new Object[]{expected}, answer(c -> exif.getDate(file.getAbsolutePath(), c)));
        // A missing file is expected to give an empty string, not an error.
        assertArrayEquals(new Object[]{""}, answer(c -> exif.getDate("/no/such.jpg", c)));
    }

    @Test
    public void getImageSizeGivesWidthAndHeight() throws Exception {
        File file = jpeg(new File(activity.getCacheDir(), "sized.jpg"), 300, 200);
        File text = new File(activity.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "no image".getBytes());
        ExifUtilsModule exif = module("ExifUtils");
        // The size comes as one string: width, a comma, then height.
        assertArrayEquals(new Object[]{"300,200"}, answer(c -> exif.getImageSize(file.getAbsolutePath(), c)));
        // A file that holds no image also gives an empty string instead of a size.
        assertArrayEquals(new Object[]{""}, answer(c -> exif.getImageSize(text.getAbsolutePath(), c)));
    }

    @Test
    public void saveInfoWritesJpegWithInfoCommentGpsAndDate() throws Exception {
        File input = jpeg(new File(activity.getCacheDir(), "in.jpg"), 300, 200);
        ExifInterface exifIn = new ExifInterface(input.getAbsolutePath());
        // These tags are set on the input before saveInfo, so the asserts below show which of them
        // the copy keeps.
        exifIn.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exifIn.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:17 14:03:09");
        // Latitude 52 degrees 30 minutes; the copy is expected to carry this rational string
        // exactly as written.
        exifIn.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "52/1,30/1,0/1");
        exifIn.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exifIn.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "1/1,15/1,0/1");
        exifIn.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exifIn.saveAttributes();
        ExifUtilsModule exif = module("ExifUtils");
        Object[] path = answer(c -> exif.saveInfo(input.getAbsolutePath(), "5", "a description", "a comment", c));
        // The copy is named after the id, 5.jpg in the app's files folder, and its path is the
        // answer.
        assertArrayEquals(new Object[]{activity.getFileStreamPath("5.jpg").getAbsolutePath()}, path);
        // The copy is expected to keep the 300x200 pixel size of the input.
        assertArrayEquals(new Object[]{"300,200"}, answer(c -> exif.getImageSize((String) path[0], c)));
        ExifInterface saved = new ExifInterface((String) path[0]);
        assertEquals("Maker", saved.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("a description", saved.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        assertEquals("a comment", saved.getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertEquals("52/1,30/1,0/1", saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("W", saved.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals("2024:05:17 14:03:09", saved.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    }

    @Test
    public void getThumbAndGetThumbnailPathGiveTheMiniThumbnail() throws Exception {
        // MediaStoreProvider gives ids in the order images are first looked up by path, so this
        // photo becomes id 1.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File photo = jpeg(new File(activity.getCacheDir(), "photo.jpg"), 1024, 768);
        ExifUtilsModule exif = module("ExifUtils");
        Object[] thumb = answer(c -> exif.getThumb(photo.getAbsolutePath(), promise(c)));
        // 1024x768 fitted into 512x384 gives scale min(0.5, 0.5) = 0.5, so the thumbnail is
        // 512x384.
        assertArrayEquals(new Object[]{"512,384"}, answer(c -> exif.getImageSize((String) thumb[0], c)));

        // The photo was the first image the provider was asked about, so its media URI ends in /1.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        assertEquals(thumb[0], exif.getThumbnailPath(uri));
    }

    /** A media store that lists no thumbnails, so that ExifUtils writes its own. */
    public static class NoThumbnailRows extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the thumbnails table answers with an empty cursor; the media table still goes
            // to the parent, so the image keeps an id but has no listed thumbnail.
            return uri.getPath().endsWith("/thumbnails") ? new MatrixCursor(new String[]{"_data"})
                    : super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void getThumbWritesItsOwnThumbnailUnderDcimWhenTheStoreListsNone() throws Exception {
        // Registering this subclass under the same authority makes every thumbnail lookup in this
        // test come back empty.
        Robolectric.setupContentProvider(NoThumbnailRows.class, "media");
        File photo = jpeg(new File(activity.getCacheDir(), "photo.jpg"), 1024, 768);
        ExifUtilsModule exif = module("ExifUtils");
        Object[] thumb = answer(c -> exif.getThumb(photo.getAbsolutePath(), promise(c)));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The expected name is ExifUtilsModule.md5 of the photo's absolute path plus .jpg, under
        // DCIM/.thumbnails on external storage.
        assertEquals(new File(dcim, ".thumbnails/" + ExifUtilsModule.md5(photo.getAbsolutePath()) + ".jpg").getPath(), thumb[0]);
        // The written thumbnail is expected at the same 512x384 as the one the store lists in the
        // previous test.
        assertArrayEquals(new Object[]{"512,384"}, answer(c -> exif.getImageSize((String) thumb[0], c)));
        // an image that the store does not hold has no thumbnail
        assertNull(answer(c -> exif.getThumb("/no/such.jpg", promise(c)))[0]);
    }
}
