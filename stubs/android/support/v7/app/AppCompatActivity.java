// Stand-in for the support library's AppCompatActivity: hands on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.a.n;

public class AppCompatActivity extends Activity {
    /** The fragment manager. */
    public n c() {
        return new n(getFragmentManager());
    }
}
