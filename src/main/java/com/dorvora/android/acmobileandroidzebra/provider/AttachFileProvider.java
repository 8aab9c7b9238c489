/*
 * Serves and deletes files kept under the app's files/attach_files directory by mapping a content
 * URI onto a file path. delete and openFile build that path the same way. The URI path minus its
 * last segment becomes subdirectories, and the last segment is URL-encoded with '+' turned into
 * %20 so URI.create accepts it. isWithin then rejects any file whose canonical path lies outside
 * attach_files. Query, insert, update and getType do nothing and return null or 0.
 */
package com.dorvora.android.acmobileandroidzebra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class AttachFileProvider extends ContentProvider {
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String pathWithoutLastSegment = FileUtil.getPathWithoutLastSegment(uri);
		String path = "";
		// With no leading segments, the file sits directly inside attach_files.
		if (pathWithoutLastSegment != null && !"".equals(pathWithoutLastSegment)) {
			try {
				// For a last segment "my file.pdf", URLEncoder gives "my+file.pdf", the replace
				// gives "my%20file.pdf", and File(URI) decodes it back to "my file.pdf".
				path = "file://" + getContext().getFilesDir().getPath() + "/" + "attach_files/" + pathWithoutLastSegment + "/" + URLEncoder.encode( uri.getLastPathSegment(), "UTF-8" ).replaceAll("\\+", "%20");
			} catch (UnsupportedEncodingException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			}
		} else {
			try {
				path = "file://" + getContext().getFilesDir().getPath() + "/" + "attach_files/" + URLEncoder.encode( uri.getLastPathSegment(), "UTF-8" ).replaceAll("\\+", "%20");
			} catch (UnsupportedEncodingException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			}
		}

		File f = new File(URI.create(path));
		// A path outside attach_files returns 0, the same result as a failed delete, instead of
		// throwing.
		if (!isWithin(new File(getContext().getFilesDir(), "attach_files"), f)) {
			return 0;
		}
		// Returns 1 when the file was removed and 0 when File.delete fails, for example because
		// the file does not exist.
		if (f.delete()) {
			return 1;
		}
		return 0;
	}

	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links before the comparison. Appending the
			// separator means the base directory itself fails, and a sibling such as attach_files2
			// does not match "attach_files/". An IOException counts as outside.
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
			try {
				path = "file://" + getContext().getFilesDir().getPath() + "/" + "attach_files/" + pathWithoutLastSegment + "/" + URLEncoder.encode( uri.getLastPathSegment(), "UTF-8" ).replaceAll("\\+", "%20");
			} catch (UnsupportedEncodingException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			}
		} else {
			try {
				path = "file://" + getContext().getFilesDir().getPath() + "/" + "attach_files/" + URLEncoder.encode( uri.getLastPathSegment(), "UTF-8" ).replaceAll("\\+", "%20");
			} catch (UnsupportedEncodingException e) {
				AppLog.errorThrowable(e.getMessage(), e);
			}
		}
		File f = new File(URI.create(path));
		if (!isWithin(new File(getContext().getFilesDir(), "attach_files"), f)) {
			// Unlike delete, openFile throws FileNotFoundException for a path outside
			// attach_files.
			throw new FileNotFoundException("Contents not found >> " + uri.toString());
		}
		String fileName = uri.getLastPathSegment();
		// Always opened read-only, whatever mode is requested; a missing file makes
		// ParcelFileDescriptor.open throw FileNotFoundException.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
