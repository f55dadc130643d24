// Stand-in for the support library's SimpleCursorAdapter: hands on to
// android.widget.SimpleCursorAdapter.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public abstract class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter {
    public SimpleCursorAdapter(Context context, String[] from, int[] to) {
        super(context, 0, null, from, to, 0);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return a(context, cursor, parent);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        a(view, cursor);
    }

    /** A new row view. */
    public abstract View a(Context context, Cursor cursor, ViewGroup parent);

    /** Binds a row. */
    public abstract void a(View view, Cursor cursor);

    /** Swaps the cursor. */
    public void b(Cursor cursor) {
        swapCursor(cursor);
    }
}
