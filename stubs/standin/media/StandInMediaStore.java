package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media provider (authority "media", MediaStore), which Robolectric does
 * not serve: insert adds a row (display name, MIME type) whose content is a file of that name in
 * the app's files dir under "MediaStore" (a name already taken gets " (n)" before its extension,
 * as on a device); openFile opens it, getType answers its MIME type and query lists the rows of
 * the collection asked for. Register it with
 * Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY).
 */
public final class StandInMediaStore extends ContentProvider {
    static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};
    final List<Uri> rows = new ArrayList<>();
    final List<ContentValues> values = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The directory that holds the files of the rows. */
    File directory() {
        File dir = new File(getContext().getFilesDir(), "MediaStore");
        dir.mkdirs();
        return dir;
    }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues row) {
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        String unique = name;
        for (int n = 1; new File(directory(), unique).exists(); n++) {
            unique = name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
        }
        ContentValues stored = new ContentValues(row);
        stored.put(MediaStore.MediaColumns.DISPLAY_NAME, unique);
        try {
            new File(directory(), unique).createNewFile();
        } catch (java.io.IOException e) {
            return null;
        }
        Uri uri = ContentUris.withAppendedId(collection, rows.size() + 1);
        rows.add(uri);
        values.add(stored);
        return uri;
    }

    synchronized int row(Uri uri) throws FileNotFoundException {
        int index = rows.indexOf(uri);
        if (index < 0) {
            throw new FileNotFoundException(uri.toString());
        }
        return index;
    }

    File file(int row) {
        return new File(directory(), values.get(row).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(row(uri));
        if (!mode.contains("w") && !file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized String getType(Uri uri) {
        int index = rows.indexOf(uri);
        return index < 0 ? null : values.get(index).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, its arguments and sort order are ignored: every matching row
        // comes back with all four columns in insertion order, whereas the platform provider
        // applies them.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = 0; i < rows.size(); i++) {
            Uri row = rows.get(i);
            if (row.equals(uri) || row.toString().startsWith(uri + "/")) {
                ContentValues v = values.get(i);
                cursor.addRow(new Object[]{ContentUris.parseId(row), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                        v.getAsString(MediaStore.MediaColumns.MIME_TYPE), file(i).length()});
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues row, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, where the platform provider updates the matching rows and
        // returns their count.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and returns 0, where the platform provider deletes the matching rows and
        // returns their count.
        return 0;
    }
}
