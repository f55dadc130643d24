// Stand-in for the support library's action bar: hands on to android.app.ActionBar.
package android.support.v7.app;

public class a {
    private final android.app.ActionBar bar;

    a(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows home as up. */
    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }
}
