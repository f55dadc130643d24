/*
 * Hosts the alarm edit fragment in its own activity and passes the launching intent's extras on as
 * the fragment's arguments. It finishes when the fragment reports save, delete, close or a map
 * request, with RESULT_OK after save or delete and RESULT_CANCELED for a map request.
 */
package welberel.LocationAlarm;

import android.os.Bundle;
import android.view.MenuItem;

public class AlarmEdit extends android.app.Activity implements AlarmEditFragment.Callbacks
{

	@Override
	public final void onSaved()
	{
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public final void onDeleted()
	{
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public final void onClose()
	{
		finish();
	}

	@Override
	public final void onMapRequested()
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_edit);
		if	(getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the existing one, and adding again would place a second fragment in the
		// container.
		if	(savedInstanceState == null)
		{
			AlarmEditFragment fragment = new AlarmEditFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().replace(R.id.alarm_edit_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch	(item.getItemId())
		{
			case	android.R.id.home:
				finish();
				return	true;
		}

		return	super.onOptionsItemSelected(item);
	}
}
