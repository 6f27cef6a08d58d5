// Replacement for androidx.core's FileProvider, written for this project: content:// URIs for
// files under the roots named in the provider's FILE_PROVIDER_PATHS meta-data (files-path and
// external-path), and the provider that opens them.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

	private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		Map.Entry<String, File> best = null;
		for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
			String rp = root.getValue().getPath();
			if (within(path, rp) && (best == null || rp.length() > best.getValue().getPath().length())) {
				best = root;
			}
		}
		if (best == null) throw new IllegalArgumentException("Failed to find configured root that contains " + path);
		String rel = path.substring(best.getValue().getPath().length());
		if (rel.startsWith("/")) rel = rel.substring(1);
		return new Uri.Builder().scheme("content").authority(authority)
				.encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(rel, "/")).build();
	}

	private static boolean within(String path, String rootPath) {
		return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
	}

	/** The roots of one authority, from the provider's meta-data (name -> folder). */
	private static HashMap<String, File> roots(Context context, String authority) {
		HashMap<String, File> roots = new HashMap<>();
		PackageManager pm = context.getPackageManager();
		// The roots are parsed again on every call, while androidx caches them per authority.
		ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		try (XmlResourceParser in = info.loadXmlMetaData(pm, META_DATA)) {
			if (in == null) throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
			for (int type; (type = in.next()) != XmlPullParser.END_DOCUMENT; ) {
				if (type != XmlPullParser.START_TAG) continue;
				File base = null;
				// Only files-path and external-path roots are read here; androidx also maps
				// cache-path, external-files-path, external-cache-path and its other root
				// elements, which this stub skips.
				if ("files-path".equals(in.getName())) base = context.getFilesDir();
				else if ("external-path".equals(in.getName())) base = Environment.getExternalStorageDirectory();
				if (base == null) continue;
				String name = in.getAttributeValue(null, "name");
				String sub = in.getAttributeValue(null, "path");
				roots.put(name, new File(base, sub == null ? "" : sub).getCanonicalFile());
			}
		} catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
		}
		return roots;
	}

	private File fileForUri(Uri uri) throws FileNotFoundException {
		String path = uri.getEncodedPath();
		int split = path.indexOf('/', 1);
		if (split < 0) throw new FileNotFoundException("No file in " + uri);
		File root = roots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(1, split)));
		if (root == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
		File file = new File(root, Uri.decode(path.substring(split + 1)));
		try {
			file = file.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
		}
		if (!within(file.getPath(), root.getPath())) throw new SecurityException("Resolved path jumped beyond configured root");
		return file;
	}

	/**
	 * Unlike androidx, whose attachInfo rejects an exported provider or one without
	 * grantUriPermissions, this stub checks neither.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (dot >= 0) {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
			if (mime != null) return mime;
		}
		return "application/octet-stream";
	}

	/** The display name and size of the file. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = fileForUri(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor c = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		// Requested columns other than the display name and size stay in the cursor with null
		// values, while androidx drops them.
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
			else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
		}
		c.addRow(row);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	/**
	 * Deletes are refused here, while androidx deletes the file and returns 1 or 0.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external deletes");
	}
}
