/*
 * Hosts the alarm map fragment and passes activity events to it. The launching intent and later
 * intents go to handleIntent, activity results are forwarded, and Back shows the fragment's exit
 * dialog. onCreate also fills field b of the hy instance, then loads a request into the ad view.
 * The ad view's a, b and c methods follow resume, pause and destroy.
 */
package welberel.LocationAlarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.b.hd;
import com.google.android.gms.b.hy;
import com.google.android.gms.b.sy;

public class AlarmMap extends android.app.Activity
{

	private AdView adView;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		AlarmMapFragment fragment = (AlarmMapFragment) getFragmentManager().findFragmentById(R.id.map_container);
		fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so Back never finishes the activity directly and leaving depends on
		// the dialog.
		AlarmMapFragment fragment = (AlarmMapFragment) getFragmentManager().findFragmentById(R.id.map_container);
		fragment.showExitDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		AlarmMapFragment fragment = (AlarmMapFragment) getFragmentManager().findFragmentById(R.id.map_container);
		if	(fragment != null)
			fragment.handleIntent(getIntent());

        Context context = this.getApplicationContext();
        hy mobileAdsSettingsMgr = hy.a();
        // The check and the assignment run under the lock on hy.a, so two concurrent calls cannot
        // both see b as null and assign it. Once b is set, later onCreate calls skip this block.
        synchronized (hy.a) {
            if (mobileAdsSettingsMgr.b == null) {
                if (context == null) {
                    throw new IllegalArgumentException("Context cannot be null.");
                }
                try {
                    mobileAdsSettingsMgr.b = hd.b()
                            .a(context);
                    mobileAdsSettingsMgr.b.b();
                    mobileAdsSettingsMgr.b.a("ca-app-pub-0000000000000000~0000000000");
                } catch (RemoteException e) {
                    sy.c(
                            "Fail to initialize or set applicationCode on mobile ads setting manager", e);
                }
            }
        }

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        adView.c();
        super.onDestroy();
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replacing the stored intent keeps getIntent consistent with the intent the fragment has
		// just been given.
		setIntent(intent);
		AlarmMapFragment fragment = (AlarmMapFragment) getFragmentManager().findFragmentById(R.id.map_container);
		fragment.handleIntent(intent);
	}

    @Override
    public void onPause() {
        // Pause the AdView.
        adView.b();

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        adView.a();
    }
}
