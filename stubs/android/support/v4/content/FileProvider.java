// Stand-in for the support library's FileProvider: maps files under the roots named in the
// android.support.FILE_PROVIDER_PATHS meta-data to content URIs and serves them read-only.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider
{
    /** Reads the path roots (name -> canonical directory) from the provider's meta-data xml. */
    private static Map<String, File> roots(Context context, String authority)
    {
        Map<String, File> roots = new HashMap<String, File>();
        PackageManager pm = context.getPackageManager();
        // The meta-data is parsed again on every call, while the library's FileProvider caches the
        // roots per authority.
        XmlResourceParser xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
        try
        {
            int type;
            while((type = xml.next()) != XmlPullParser.END_DOCUMENT)
            {
                if(type != XmlPullParser.START_TAG)
                    continue;
                String tag = xml.getName();
                File base = null;
                if(tag.equals("root-path"))
                    base = new File("/");
                else if(tag.equals("files-path"))
                    base = context.getFilesDir();
                else if(tag.equals("cache-path"))
                    base = context.getCacheDir();
                else if(tag.equals("external-path"))
                    base = Environment.getExternalStorageDirectory();
                if(base != null)
                    roots.put(xml.getAttributeValue(null, "name"), new File(base, xml.getAttributeValue(null, "path")).getCanonicalFile());
            }
        }
        catch(Exception e)
        {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        finally
        {
            xml.close();
        }
        return roots;
    }

    /** A root's path with one trailing separator, so "/data/pkgX" does not match the root "/data/pkg". */
    private static String prefix(File root)
    {
        return root.getPath().endsWith("/") ? root.getPath() : root.getPath() + "/";
    }

    /** content://authority/root name/path below that root, using the most specific root. */
    public static Uri getUriForFile(Context context, String authority, File file)
    {
        String path;
        try
        {
            path = file.getCanonicalPath();
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Map.Entry<String, File> best = null;
        for(Map.Entry<String, File> root : roots(context, authority).entrySet())
        {
            if(path.startsWith(prefix(root.getValue()))
                    && (best == null || prefix(root.getValue()).length() > prefix(best.getValue()).length()))
                best = root;
        }
        if(best == null)
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        String relative = path.substring(prefix(best.getValue()).length());
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + "/" + Uri.encode(relative, "/")).build();
    }

    /** The file a content URI of this provider stands for; it must lie inside its root. */
    private File fileFor(Uri uri)
    {
        String encoded = uri.getEncodedPath();
        int split = encoded.indexOf('/', 1);
        File root = roots(getContext(), uri.getAuthority()).get(Uri.decode(encoded.substring(1, split)));
        if(root == null)
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        try
        {
            File file = new File(root, Uri.decode(encoded.substring(split + 1))).getCanonicalFile();
            if(!file.getPath().startsWith(prefix(root)))
                throw new SecurityException("Resolved path jumped beyond configured root");
            return file;
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
    }

    /**
     * The library's FileProvider checks in attachInfo that the provider is not exported and grants
     * URI permissions, and otherwise throws SecurityException; this stub makes no such check.
     */
    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // The mode is ignored and the file always opens read-only, while the library maps the mode
        // string to ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        String name = fileFor(uri).getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The library answers queries with display name and size columns; this stub throws.
        throw new UnsupportedOperationException("No queries");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // The library deletes the file and returns 1 or 0; this stub throws.
        throw new UnsupportedOperationException("No external deletes");
    }
}
