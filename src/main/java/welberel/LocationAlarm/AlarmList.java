/*
 * Shows the alarm list and opens alarms for editing, either beside the list or in a separate
 * AlarmEdit activity. onCreate picks the mode: if the layout contains an edit container, edit
 * fragments are swapped into it. Otherwise alarm data travels as intent extras and AlarmEdit is
 * started for a result, which onActivityResult forwards to the list fragment. Edit-fragment
 * callbacks remove the side-pane fragment. The ad view's a, b and c methods are called from
 * onResume, onPause and onDestroy.
 */
package welberel.LocationAlarm;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AlarmList extends android.app.Activity implements AlarmListFragment.AlarmListCallbacks,
		AlarmEditFragment.Callbacks
{

	/**
	 * Set only in onCreate, and every later choice between the side pane and a separate activity
	 * reads it.
	 */
	private boolean twoPane = false;

	private AdView adView;

	/**
	 * Does nothing when no fragment sits in the edit container, as in a single-pane layout where
	 * none was added there.
	 */
	private void removeEditFragment()
	{
		Fragment fragment = getFragmentManager().findFragmentById(R.id.alarm_edit_container);

		if	(fragment != null)
		{
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

	@Override
	public final void onAlarmSelected(long id)
	{
		if	(twoPane)
		{
			Bundle arguments = new Bundle();

			arguments.putBoolean("TwoPane", true);
			arguments.putLong("_id", id);

			AlarmEditFragment fragment = new AlarmEditFragment();

			fragment.setArguments(arguments);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.alarm_edit_container, fragment);
			transaction.commit();
		}
		else
		{
			Intent intent = new Intent(this, AlarmEdit.class);
			intent.putExtra("TwoPane", false);
			intent.putExtra("_id", id);
			// Uses request code 1 here and 0 in onAddCurrentLocationRequested, and either result
			// is passed to the list fragment in onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public final void onSaved()
	{
		removeEditFragment();
	}

	@Override
	public final void onDeleted()
	{
		removeEditFragment();
	}

	@Override
	public final void onClose()
	{
		removeEditFragment();
	}

	@Override
	public final void onMapRequested()
	{
		// Unlike the other callbacks, this one also finishes the list activity itself.
		removeEditFragment();
		finish();
	}

	@Override
	public final void onAlarmDeleted()
	{
		removeEditFragment();
	}

	@Override
	public final void onAddCurrentLocationRequested()
	{
		Location location = LocationCheckService.getCurrentLocation();

		if (location != null)
		{
			if (twoPane)
			{
				Bundle arguments = new Bundle();

				arguments.putBoolean("TwoPane", true);
				// Degrees are stored as integer microdegrees, truncated toward zero. For example,
				// a latitude of 51.123456789 becomes 51123456.
				arguments.putInt("geoPointLatitude", (int) (location.getLatitude() * 1E6));
				arguments.putInt("geoPointLongitude", (int) (location.getLongitude() * 1E6));

				AlarmEditFragment fragment = new AlarmEditFragment();

				fragment.setArguments(arguments);

				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				transaction.replace(R.id.alarm_edit_container, fragment);
				transaction.commit();
			}
			else
			{
				Intent intent = new Intent(this, AlarmEdit.class);
				intent.putExtra("geoPointLatitude", (int) (location.getLatitude() * 1E6));
				intent.putExtra("geoPointLongitude", (int) (location.getLongitude() * 1E6));
				intent.putExtra("TwoPane", false);
				startActivityForResult(intent, 0);
			}
		}
		else
		{
			// With no current location, nothing is opened and only a short toast is shown.
			Toast.makeText(this, R.string.current_location_invalid, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		Fragment alarmList = getFragmentManager().findFragmentById(R.id.alarm_list_container);
		alarmList.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_list);

		if	(findViewById(R.id.alarm_edit_container) != null)
		{
			twoPane = true;

			AlarmListFragment alarmList = (AlarmListFragment) getFragmentManager().findFragmentById(R.id.alarm_list_container);
			// Single-choice mode is set only in the two-pane layout.
			alarmList.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		if	(getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

        // Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adViewList);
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
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch	(item.getItemId())
		{
			case	android.R.id.home:
				// Up finishes with RESULT_OK for the activity that started this one.
				setResult(RESULT_OK);
				finish();
				return	true;
		}

		return	super.onOptionsItemSelected(item);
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
