// Stand-in for the support library's ActionMode: hands on to android.view.ActionMode.
package android.support.v7.view;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class ActionMode {
    /** The tag. */
    public Object b;
    private android.view.ActionMode mode;

    public static ActionMode start(Activity activity, final Callback callback) {
        final ActionMode support = new ActionMode();
        support.mode = activity.startActionMode(new android.view.ActionMode.Callback() {
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                support.mode = m;
                return callback.a(support, menu);
            }

            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                return callback.b(support, menu);
            }

            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.a(support, item);
            }

            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.a(support);
            }
        });
        return support.mode == null ? null : support;
    }

    /** The menu inflater. */
    public MenuInflater a() {
        return mode.getMenuInflater();
    }

    /** Finishes the mode. */
    public void c() {
        mode.finish();
    }

    public interface Callback {
        /** Created. */
        boolean a(ActionMode mode, Menu menu);

        /** Prepared. */
        boolean b(ActionMode mode, Menu menu);

        /** An item clicked. */
        boolean a(ActionMode mode, MenuItem item);

        /** Destroyed. */
        void a(ActionMode mode);
    }
}
