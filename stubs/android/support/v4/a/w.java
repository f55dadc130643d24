// Stand-in for the support library's LoaderManager: hands on to android.app.LoaderManager.
package android.support.v4.a;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.b.f;

public class w {
    private final LoaderManager manager;

    w(LoaderManager manager) {
        this.manager = manager;
    }

    /** The loader with this id, or null. */
    public f a(int id) {
        return (f) manager.getLoader(id);
    }

    /** Starts the loader, or keeps the one with this id. */
    public void a(int id, a callbacks) {
        manager.initLoader(id, null, bridge(callbacks));
    }

    /** Starts the loader anew. */
    public void b(int id, a callbacks) {
        manager.restartLoader(id, null, bridge(callbacks));
    }

    private static LoaderManager.LoaderCallbacks<Object> bridge(final a callbacks) {
        return new LoaderManager.LoaderCallbacks<Object>() {
            public Loader<Object> onCreateLoader(int id, Bundle args) {
                f loader = callbacks.a_(id);
                loader.n = id;
                return loader;
            }

            public void onLoadFinished(Loader<Object> loader, Object data) {
                callbacks.a((f) loader, data);
            }

            public void onLoaderReset(Loader<Object> loader) {
                callbacks.h_();
            }
        };
    }

    public interface a {
        /** Creates the loader. */
        f a_(int id);

        /** The load finished. */
        void a(f loader, Object data);

        /** The loader was reset. */
        void h_();
    }
}
