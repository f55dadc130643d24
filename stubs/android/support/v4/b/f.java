// Stand-in for the support library's Loader: an android.content.CursorLoader, which loads again
// when the provider reports a change.
package android.support.v4.b;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

public class f<D> extends CursorLoader {
    /** The loader's id. */
    public int n;

    f(Context context, Uri uri, String[] projection, String selection) {
        super(context, uri, projection, selection, null, null);
    }
}
