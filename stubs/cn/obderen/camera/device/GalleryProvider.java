/*
 * Stand-in for the device's media provider (authority "media"). Each inserted image becomes a
 * real file under the folder named by the system property "gallery" (default target/gallery), at
 * RELATIVE_PATH/DISPLAY_NAME. As on a device, a row inserted with IS_PENDING=1 is written to a
 * hidden ".pending-" file, which is renamed to its display name when IS_PENDING is cleared.
 */
package cn.obderen.camera.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class GalleryProvider extends ContentProvider {

    private static final String PENDING = ".pending-";

    private final Map<Long, File> files = new HashMap<>();
    private File root;
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        root = new File(System.getProperty("gallery", "target/gallery"));
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        long id = nextId++;
        files.put(id, new File(dir, pending != null && pending == 1 ? PENDING + name : name));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        File file = files.get(id);
        Integer pending = values.getAsInteger(MediaStore.MediaColumns.IS_PENDING);
        if (file == null || pending == null || pending != 0
                || !file.getName().startsWith(PENDING)) {
            return 0;
        }
        File published = new File(file.getParentFile(), file.getName().substring(PENDING.length()));
        if (!file.renameTo(published)) return 0;
        files.put(id, published);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = files.remove(ContentUris.parseId(uri));
        if (file == null) return 0;
        file.delete();
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Always returns null, unlike the device's media provider, which returns a cursor over the
        // matching rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device's provider reports the MIME type of a stored item.
        return null;
    }
}
