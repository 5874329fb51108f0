/*
 * Rows are the files passed to add, numbered from 1 in order. Unlike Android's media store, a
 * query ignores selection, arguments and sort order, and fills only the DATA column, leaving every
 * other column null. A query for a whole table gives an empty cursor rather than the table's rows.
 */
package standin;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric does not have: the
 * files Host put on the phone, each under a content URI (images under the images table), with its
 * path in the DATA column, and opened for reading as the file itself.
 */
public class MediaStoreStandIn extends ContentProvider {
	private final List<File> files = new ArrayList<>();

	/** Indexes the file as the phone's media scanner would; returns its content URI. */
	Uri add(File file) {
		files.add(file);
		Uri table = type(file).startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
		return ContentUris.withAppendedId(table, files.size());
	}

	/** The file of a row's URI; null for a table (e.g. the images the gallery is asked to pick from). */
	private File file(Uri uri) {
		String id = uri.getLastPathSegment();
		int row = id != null && id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
		return row >= 1 && row <= files.size() ? files.get(row - 1) : null;
	}

	private static String type(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		File file = file(uri);
		if (file == null) return cursor;
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++)
			row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? file.getPath() : null;
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		File file = file(uri);
		return file == null ? null : type(file);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = file(uri);
		if (file == null) throw new FileNotFoundException(uri.toString());
		// The file is always opened read-only, whatever mode the caller asks for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the app adds nothing to the media store");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app removes nothing from the media store");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app changes nothing in the media store");
	}
}
