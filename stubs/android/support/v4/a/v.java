// Stand-in for the support library's ListFragment: a fragment whose layout holds the ListView
// @android:id/list.
package android.support.v4.a;

import android.widget.ListAdapter;
import android.widget.ListView;

public class v extends i {
    /** The list view. */
    public final ListView b() {
        return (ListView) getView().findViewById(android.R.id.list);
    }

    /** Sets the adapter, and sends item clicks to a(ListView, View, int, long). */
    public final void a(ListAdapter adapter) {
        final ListView list = b();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> a(list, view, position, id));
    }

    public void a(ListView list, android.view.View view, int position, long id) {
    }
}
