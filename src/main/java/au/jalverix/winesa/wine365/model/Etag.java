/*
 * Stores one HTTP ETag string per request URI in the etag table; the URI is the primary key, so
 * the table holds at most one tag per URI.
 */
package au.jalverix.winesa.wine365.model;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import static com.google.common.base.Preconditions.checkNotNull;

@DatabaseTable(tableName = Etag.TABLE)
public class Etag {

    public static final String TABLE = "etag";
    public static final String URI = "uri";
    public static final String ETAG = "etag";

    @DatabaseField(columnName = URI, id = true)
    private Uri mUri;

    @DatabaseField(columnName = ETAG)
    private String mEtag;

    /**
     * Empty constructor that ORMLite uses when loading rows.
     */
    public Etag() {
    }

    /**
     * Throws NullPointerException if either the URI or the tag is null.
     */
    public Etag(Uri uri, String etag) {
        mUri = checkNotNull(uri);
        mEtag = checkNotNull(etag);
    }

    public Uri getUri() {
        return mUri;
    }

    public String getEtag() {
        return mEtag;
    }

    @Override
    public String toString() {
        return mEtag;
    }

}
