// Stand-in for the support library's Fragment: hands on to android.app.Fragment, whose lifecycle
// calls reach the shrunk hooks below.
package android.support.v4.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class i extends Fragment {
    /** The arguments, as they stand when c(Bundle) runs. */
    public Bundle p_2;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        p_2 = getArguments();
        c(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        q();
    }

    @Override
    public final void onPause() {
        super.onPause();
        r();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        s();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        a();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        d(outState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    public void a(Context context) {
    }

    public void a(Bundle savedInstanceState) {
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void a(View view, Bundle savedInstanceState) {
    }

    public void c(Bundle savedInstanceState) {
    }

    public void q() {
    }

    public void r() {
    }

    public void s() {
    }

    public void a() {
    }

    public void d(Bundle outState) {
    }

    public void a(int requestCode, int resultCode, Intent data) {
    }

    public void a(Menu menu, MenuInflater inflater) {
    }

    public boolean a(MenuItem item) {
        return false;
    }

    /** The activity. */
    public final Activity h() {
        return getActivity();
    }

    /** The context. */
    public final Context g() {
        return getContext();
    }

    /** The resources. */
    public final Resources i() {
        return getResources();
    }

    /** A string. */
    public final String a(int resId) {
        return getString(resId);
    }

    /** Starts an activity. */
    public final void a(Intent intent) {
        startActivity(intent);
    }

    /** Has an options menu. */
    public final void l() {
        setHasOptionsMenu(true);
    }

    /** Sets the arguments. */
    public final void e(Bundle arguments) {
        setArguments(arguments);
    }
}
