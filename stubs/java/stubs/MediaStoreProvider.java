// Stand-in for the device's media provider (authority "media"), which Robolectric lacks: it answers
// the MediaStore queries that ExifUtils makes, for images given by their path, and opens those images.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final Pattern MINI_THUMBNAIL = Pattern.compile("image_id = (\\d+) AND kind = 1");
    // an image's id is its place in this list, plus one
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"_id", "_data"});
        String path = uri.getPath();
        // Any existing file asked for by path gets an id here, unlike Android's media provider,
        // which lists only files it has scanned.
        if (path.equals("/external/images/media") && "_data=?".equals(selection)) {
            String image = selectionArgs[0];
            if (new File(image).isFile()) {
                int index = paths.indexOf(image);
                if (index < 0) {
                    index = paths.size();
                    paths.add(image);
                }
                addRow(cursor, index + 1, image);
            }
        } else if (path.startsWith("/external/images/media/")) {
            int id = Integer.parseInt(uri.getLastPathSegment());
            if (id >= 1 && id <= paths.size()) {
                addRow(cursor, id, paths.get(id - 1));
            }
        } else if (path.equals("/external/images/thumbnails") && selection != null) {
            // Only this exact selection text is understood, whereas Android's provider takes any
            // SQL selection.
            Matcher matcher = MINI_THUMBNAIL.matcher(selection);
            int id = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
            if (id >= 1 && id <= paths.size()) {
                String thumbnail = miniThumbnail(id, paths.get(id - 1));
                if (thumbnail != null) {
                    addRow(cursor, id, thumbnail);
                }
            }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, int id, String data) {
        cursor.newRow().add("_id", id).add("_data", data);
    }

    // the image scaled to fit 512x384, made once as a JPEG in the provider's cache folder
    private String miniThumbnail(int id, String image) {
        File thumbnail = new File(getContext().getCacheDir(), "thumbnails/" + id + ".jpg");
        if (thumbnail.isFile()) {
            return thumbnail.getAbsolutePath();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(image);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min(512f / bitmap.getWidth(), 384f / bitmap.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        thumbnail.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            small.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return null;
        }
        return thumbnail.getAbsolutePath();
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().startsWith("/external/images/media/") ? "image/jpeg" : null;
    }

    // an image by its id, which Thumbnails.getThumbnail reads and scales down
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int id = uri.getPath().startsWith("/external/images/media/") ? Integer.parseInt(uri.getLastPathSegment()) : 0;
        if (id < 1 || id > paths.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(paths.get(id - 1)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Insert adds nothing and gives null, and delete and update below change nothing and give 0,
     * unlike Android's provider, which changes its rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
