// Stand-in for the support library's FragmentTransaction: hands on to
// android.app.FragmentTransaction.
package android.support.v4.a;

import android.app.FragmentTransaction;

public class s {
    private final FragmentTransaction transaction;

    s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Replaces the fragment in a container. */
    public s b(int containerId, i fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    /** Removes a fragment. */
    public s c(i fragment) {
        transaction.remove(fragment);
        return this;
    }

    /** Commits. */
    public int b() {
        return transaction.commit();
    }
}
