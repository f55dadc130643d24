// Stand-in for the support library's AppCompatActivity: hands on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.a.n;
import android.support.v7.view.ActionMode;

public class AppCompatActivity extends Activity {
    /** The fragment manager. */
    public n c() {
        return new n(getFragmentManager());
    }

    /** The delegate: action bar and action modes. */
    public Delegate d() {
        return new Delegate();
    }

    public final class Delegate {
        /** The action bar, or null when the window has none. */
        public a a() {
            android.app.ActionBar bar = getActionBar();
            return bar == null ? null : new a(bar);
        }

        /** Starts an action mode, or gives null when the window starts none. */
        public ActionMode a(ActionMode.Callback callback) {
            return ActionMode.start(AppCompatActivity.this, callback);
        }
    }
}
