package com.dorvora.android.acmobileandroidzebra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dorvora.android.acmobileandroidzebra.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

public class FileProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String pathWithoutLastSegment = FileUtil.getPathWithoutLastSegment(uri);
		String path = "";
		if (pathWithoutLastSegment != null && !"".equals(pathWithoutLastSegment)) {
			// The last segment is encoded before it is inserted, so a name with a space, for
			// example, stays valid inside a URI.
			path = "file://" + getContext().getFilesDir().getPath() + "/" + pathWithoutLastSegment + "/" + Uri.encode(uri.getLastPathSegment());
		} else {
			// With no leading segments, the file sits directly in the files directory.
			path = "file://" + getContext().getFilesDir().getPath() + "/" + Uri.encode(uri.getLastPathSegment());
		}

		// File(URI) decodes the escapes again, so a last segment "a b.txt", encoded as
		// "a%20b.txt", resolves to the file "a b.txt".
		File f = new File(URI.create(path));
		if (!isWithin(getContext().getFilesDir(), f)) {
			// A path outside the files directory returns 0, the same result as a failed delete,
			// instead of throwing.
			return 0;
		}
		if (f.delete()) {
			return 1;
		}
		return 0;
	}

	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links before the comparison. The added
			// separator means the files directory itself fails, and a sibling that only shares its
			// name prefix does not match. An IOException counts as outside.
			return file.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String pathWithoutLastSegment = FileUtil.getPathWithoutLastSegment(uri);
		String path = "";
		if (pathWithoutLastSegment != null && !"".equals(pathWithoutLastSegment)) {
			path = "file://" + getContext().getFilesDir().getPath() + "/" + pathWithoutLastSegment + "/" + Uri.encode(uri.getLastPathSegment());
		} else {
			path = "file://" + getContext().getFilesDir().getPath() + "/" + Uri.encode(uri.getLastPathSegment());
		}
		File f = new File(URI.create(path));
		if (!isWithin(getContext().getFilesDir(), f)) {
			// Unlike delete, openFile throws FileNotFoundException when the path is outside the
			// files directory.
			throw new FileNotFoundException("Contents not found >> " + uri.toString());
		}
		// Always opened read-only regardless of mode; a missing file makes
		// ParcelFileDescriptor.open throw FileNotFoundException.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
