// Stand-in for the support library's CursorLoader: hands on to android.content.CursorLoader.
package android.support.v4.b;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class d extends f<Cursor> {
    public d(Context context, Uri uri, String[] projection, String selection) {
        super(context, uri, projection, selection);
    }
}
