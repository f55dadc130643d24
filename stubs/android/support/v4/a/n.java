// Stand-in for the support library's FragmentManager: hands on to android.app.FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class n {
    private final FragmentManager manager;

    public n(FragmentManager manager) {
        this.manager = manager;
    }

    /** Finds a fragment by its id. */
    public i a(int id) {
        return (i) manager.findFragmentById(id);
    }

    /** Begins a transaction. */
    public s a() {
        return new s(manager.beginTransaction());
    }
}
