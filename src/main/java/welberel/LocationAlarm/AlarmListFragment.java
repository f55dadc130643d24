/*
 * Shows the stored location alarms in a single-choice list fed by a cursor loader, and lets the
 * user pick, toggle, delete or locate an alarm, or export the whole alarm table as a CSV or XML
 * file. The host activity must implement AlarmListCallbacks, which the fragment calls for
 * selection, deletion and add-current-location requests. A long click opens a contextual action
 * bar whose tag carries the clicked row id, read back when a menu item is picked. Export builds
 * the text in memory on a background AsyncTask, writes it under an app-named folder on external
 * storage, then offers the file through a share chooser.
 */
package welberel.LocationAlarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * List fragment that is its own loader callback; the loader is created lazily by restartLoader,
 * which onResume calls, so the list is re-queried each time the fragment comes back to the
 * foreground.
 */
public class AlarmListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Single loader id shared by getLoader, initLoader and restartLoader, so all three refer to
	 * the same cursor loader.
	 */
	private static final int LOADER_ID = 0;

	/**
	 * Contextual action mode currently shown, or null; onDestroyActionMode resets it so the next
	 * long click starts a new one.
	 */
	private ActionMode actionMode;
	/**
	 * Checked list row, kept across configuration changes via onSaveInstanceState and
	 * onViewCreated.
	 */
	private int activePosition = ListView.INVALID_POSITION;
	private AlarmCursorAdapter cursorAdapter;

	/**
	 * Do-nothing callbacks used before attach and after detach, so calls made while no activity is
	 * attached are silently dropped instead of failing on a null reference.
	 */
	private static AlarmListCallbacks noopCallbacks = new AlarmListCallbacks() {
		@Override
		public final void onAlarmSelected(long alarmId) {
		}

		@Override
		public final void onAlarmDeleted() {
		}

		@Override
		public final void onAddCurrentLocationRequested() {
		}
	};

	private AlarmListCallbacks callbacks = noopCallbacks;

	interface AlarmListCallbacks {

		void onAlarmSelected(long alarmId);

		void onAlarmDeleted();

		void onAddCurrentLocationRequested();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		return inflater.inflate(R.layout.alarm_list_fragment, container, false);
	}

	@Override
	public final void onDetach() {

		super.onDetach();

		// Drop the reference to the departing activity; later callback calls go to the no-op
		// instance.
		callbacks = noopCallbacks;
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK refreshes the list; any other result, including a cancel, closes the host
		// activity.
		if (resultCode == Activity.RESULT_OK) {
			restartLoader();
		} else {
			getActivity().finish();
		}
	}

	@Override
	public final void onAttach(final Context context) {

		super.onAttach(context);

		// Fails fast on attach so a host without the callbacks is caught at once rather than at
		// the first click.
		if (!(context instanceof AlarmListCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (AlarmListCallbacks) context;
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Makes sure the export folder, named after the app, exists on external storage; the
		// export writers check again before writing.
		File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		setHasOptionsMenu(true);
	}

	@Override
	public final void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {

		cursorAdapter.swapCursor(cursor);
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.alarm_list, menu);
	}

	@Override
	public final void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Restores the row checked before a configuration change, saved under the same key in
		// onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState.getInt("activated_position"));
		}
	}

	@Override
	public final void onListItemClick(final ListView list, final View view, final int position, final long id) {

		super.onListItemClick(list, view, position, id);

		setActivatedPosition(position);
		callbacks.onAlarmSelected(id);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_add_current_location_from_list:
				callbacks.onAddCurrentLocationRequested();
				break;
			case R.id.menu_export_list:
				// Export is offered only while external storage is mounted; otherwise a toast
				// explains why nothing happens.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					Context context = getActivity();
					// The flag is true when write permission is missing, so the dialog path below
					// runs only when it has been granted.
					boolean isWriteNotGranted = context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
							context.getPackageName()) != PackageManager.PERMISSION_GRANTED;
					if (!isWriteNotGranted) {
						// One-element list used as a mutable holder the anonymous listeners can
						// change; it starts at 0 to match the item checked by default, which is
						// the first file type.
						final ArrayList<Integer> selection = new ArrayList<>();
						selection.add(0);

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.file_type);
						builder.setSingleChoiceItems(getResources().getStringArray(R.array.file_type_array), 0,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										selection.clear();
										selection.add(which);
									}
								});
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Builds a timestamp suffix: year*10000 + month*100 + day gives
								// yyyymmdd, and hour*100 + minute padded to four digits gives
								// hhmm, e.g. 9:05 becomes 0905. MONTH is zero-based, hence the +1.
								Calendar calendar = Calendar.getInstance();
								int year = calendar.get(Calendar.YEAR);
								int month = calendar.get(Calendar.MONTH) + 1;
								int day = calendar.get(Calendar.DAY_OF_MONTH);
								int hour = calendar.get(Calendar.HOUR_OF_DAY);
								int minute = calendar.get(Calendar.MINUTE);
								DecimalFormat dformat = new DecimalFormat("0000");
								String fileName_datetime = String.valueOf(year * 10000 + month * 100 + day) + "_" +
										dformat.format(minute + hour * 100);

								// Choice 0 exports CSV and any other choice exports XML; each task
								// reads only its second argument, used as the base file name.
								if (selection.get(0) == 0) {
									CsvExportTask exportTask = new CsvExportTask();
									exportTask.execute("locationAlarm_db", getString(R.string.app_name) + " " + fileName_datetime);
								} else {
									XmlExportTask exportTask = new XmlExportTask();
									exportTask.execute("locationAlarm_db", getString(R.string.app_name) + " " + fileName_datetime);
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
						builder.show();
					} else {
						AlarmSettings.showSettingsDialog(getActivity(), R.string.no_external_storage_write_permission);
					}
				} else {
					Toast.makeText(getActivity(), R.string.no_external_storage, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

		// Creates a new cursor loader
		Uri queryUri = DBAdapter.contentUri;
		String[] projection = DBAdapter.allColumns;
		String selection = null; // here we can set a where clause
		return new CursorLoader(getActivity(), queryUri, projection, selection, null, null);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// bindView is overridden and reads the title, enabled and _id columns by name itself, so
		// row contents come from that method rather than from the column-to-view mapping given
		// here.
		cursorAdapter = new AlarmCursorAdapter(getActivity(),
				new String[] { "title", "enabled", "_id" },
				new int[] { R.id.toggleButtonEnabled, R.id.textViewTitle });
		setListAdapter(cursorAdapter);

		// Single choice list; a long click starts the contextual action mode
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// Called when the user long-clicks on item
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

				// A second long click on the row that already owns the action bar is ignored; a
				// long click on another row closes the old action bar before opening a new one.
				if (actionMode != null) {
					if (activePosition == position) {
						return false;
					} else {
						actionMode.finish();
						actionMode = null;
					}
				}
				actionMode = getActivity().startActionMode(actionModeCallback);
				if (actionMode != null) {
					// The row id is stored on the action mode so onActionItemClicked knows which
					// alarm the chosen item applies to.
					actionMode.setTag(id);
				}

				view.setSelected(true);
				setActivatedPosition(position);
				return true;
			}
		});
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);

		// Nothing is saved when no row is checked, so a restore leaves the list unchecked.
		if (activePosition != ListView.INVALID_POSITION) {
			outState.putInt("activated_position", activePosition);
		}
	}

	@Override
	public final void onLoaderReset(final Loader<Cursor> loader) {

		// Releases the old cursor so the adapter stops reading from it once the loader is reset.
		cursorAdapter.swapCursor(null);
	}

	@Override
	public final void onResume() {

		super.onResume();

		restartLoader();
	}

	private void setActivatedPosition(int position) {

		// INVALID_POSITION clears the check on the previously active row instead of checking a
		// row.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activePosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		activePosition = position;
	}

	private void restartLoader() {

		// The first call creates the loader with initLoader; later calls use restartLoader so the
		// query runs again and the list shows changes such as a deletion.
		Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
		if (loader == null) {
			//create
			getLoaderManager().initLoader(LOADER_ID, null, this);
		} else {
			//restart
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.alarm_list_context, menu);
			return true;
		}

		// Called each time the action mode is shown
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed after creation.
			return false;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			boolean result = true;
			// Reads back the row id tagged in the long-click listener; it is captured as a final
			// local so the delete dialog can still use it after the action bar has closed.
			final long alarmId = (Long) mode.getTag();
			switch (item.getItemId()) {
				case R.id.menu_update:
					callbacks.onAlarmSelected(alarmId);
					// Action picked, so close the CAB
					mode.finish();
					break;
				case R.id.menu_delete:
					// Confirm delete
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setMessage(R.string.confirm_to_delete);
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Removes the database row, drops the alarm from location checking,
							// reloads the list, then tells the host that a deletion happened.
							DBAdapter.deleteAlarm(getActivity(), alarmId);
							LocationCheckService.removeAlarmCheck(alarmId);
							restartLoader();
							dialog.dismiss();
							callbacks.onAlarmDeleted();
						}
					});
					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}
					});
					builder.show();
					// Action picked, so close the CAB
					mode.finish();
					break;
				case R.id.menu_check:
				{
					// locate to target location point
					Cursor cursor = DBAdapter.queryAlarm(alarmId);
					int latitude = cursor.getInt(cursor.getColumnIndexOrThrow("geoPointLatitude"));
					int longitude = cursor.getInt(cursor.getColumnIndexOrThrow("geoPointLongitude"));
					cursor.close();

					LatLng geoPoint = new LatLng(((double) latitude) / 1000000, ((double) longitude) / 1000000);
					// After centring the map on the alarm's point, the list activity is closed.
					AlarmMapFragment.moveCamera(geoPoint, false);
					// Action picked, so close the CAB
					mode.finish();
					// Close the alarm list
					getActivity().finish();
					break;
				}
				default:
					result = false;
					break;
			}

			return result;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Clearing the field lets the next long click open a fresh action bar.
			actionMode = null;
		}
	};

	/**
	 * Cursor adapter that inflates its own row layout and binds the toggle and title by hand,
	 * caching row views in a ViewHolder stored as the view's tag.
	 */
	private final class AlarmCursorAdapter extends SimpleCursorAdapter {

		private int layoutId = R.layout.alarm_item;

		AlarmCursorAdapter(Context context, String[] from, int[] to) {

			// Passes layout 0 and no cursor; newView inflates layoutId itself, and the cursor
			// arrives later through swapCursor in onLoadFinished.
			super(context, 0, null, from, to, 0);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(layoutId, null);
			// The holder only stores the root here; bindView looks up and caches the child views
			// on first bind.
			ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);
			return view;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {

			// Rows are recycled, so each bind looks up the cached views and overwrites state and
			// listener for the current row.
			ViewHolder holder = (ViewHolder) view.getTag();

			// Sets the alarm enabled Switch toggle button
			if (holder.toggleButton == null) {
				holder.toggleButton = (ToggleButton) holder.root.findViewById(R.id.toggleButtonEnabled);
			}
			ToggleButton toggleButton = holder.toggleButton;
			if (toggleButton != null) {
				// A new listener is set on every bind so the captured id always matches the row
				// now shown in a recycled view.
				final int alarmId = cursor.getInt(cursor.getColumnIndex("_id"));
				toggleButton.setChecked(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
				toggleButton.setOnClickListener(new View.OnClickListener() {

					// Switch alarm checking on/off
					@Override
					public void onClick(View v) {

						// Updates the stored enabled flag first, then adds or removes this alarm's
						// check.
						if (((ToggleButton) v).isChecked()) {//turn on
							DBAdapter.updateEnabled(AlarmListFragment.this.getActivity(), alarmId, true);
							LocationCheckService.addAlarm(AlarmListFragment.this.getActivity(), alarmId);
						} else {//turn off
							DBAdapter.updateEnabled(AlarmListFragment.this.getActivity(), alarmId, false);
							LocationCheckService.removeAlarmCheck(alarmId);
						}
						// Starts the location service with false when no alarm remains enabled and
						// with true otherwise, so its state follows the enabled count after every
						// toggle.
						if (DBAdapter.countEnabledAlarms() == 0) {
							LocationCheckService.startService(AlarmListFragment.this.getActivity(), false);
						} else {
							LocationCheckService.startService(AlarmListFragment.this.getActivity(), true);
						}
					}
				});
			}

			// Sets the alarm title TextView
			if (holder.titleView == null) {
				holder.titleView = (TextView) holder.root.findViewById(R.id.textViewTitle);
			}
			TextView textViewTitle = holder.titleView;
			if (textViewTitle != null) {
				textViewTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
			}
		}


		/**
		 * Per-row cache of child views, filled lazily so each findViewById runs at most once per
		 * inflated row.
		 */
		final class ViewHolder {

			private View root;
			private ToggleButton toggleButton = null;
			private TextView titleView = null;

			ViewHolder(View root) {
				this.root = root;
			}
		}
	}


	/**
	 * Runs the CSV export off the UI thread; the result string is null on success or the
	 * IOException message on failure.
	 */
	private final class CsvExportTask extends AsyncTask<String, Object, String> {

		/**
		 * The progress dialog is created when the task is constructed, so the task must be built
		 * while the fragment is attached to an activity.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(getActivity());
		private String exportName;

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.exporting_list));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return exportToCsv(params);

		}

		private String exportToCsv(String... params) {
			CsvExport transporter = new CsvExport(DBAdapter.getDb());
			String error = null;

			try {
				// Only the second argument is used, as the base file name without extension.
				exportName = params[1];
				transporter.exportToCsv(exportName);
			} catch (IOException e) {
				error = e.getMessage();
			}
			return error;
		}

		@Override
		protected void onPostExecute(String error) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A null error means no IOException was thrown, so exportName was set and the file
			// exists; it is then offered through a share chooser.
			if (error == null) {
				Toast.makeText(getActivity(), R.string.export_list_succeed, Toast.LENGTH_LONG).show();
				try {
					File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
					String fileName = exportName + ".csv";
					// The file path rebuilt here must match the folder and .csv suffix used by
					// CsvExport.exportToCsv.
					Uri uri = Uri.fromFile(new File(dir, fileName));
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("*/*");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + "CSV");
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(emailIntent, getString(R.string.export_list)));

				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.export_list_failed) + "\n" + error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Same flow as CsvExportTask, but writes XML and shares the file with the .xml suffix.
	 */
	private final class XmlExportTask extends AsyncTask<String, Object, String> {

		private ProgressDialog progressDialog = new ProgressDialog(getActivity());
		private String exportName;

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.exporting_list));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return exportToXml(params);

		}

		private String exportToXml(String... params) {
			XmlExport transporter = new XmlExport(DBAdapter.getDb());
			String error = null;

			try {
				// Only the second argument is used, as the base file name without extension.
				exportName = params[1];
				transporter.exportToXml(exportName);
			} catch (IOException e) {
				error = e.getMessage();
			}
			return error;
		}

		@Override
		protected void onPostExecute(String error) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (error == null) {
				Toast.makeText(getActivity(), R.string.export_list_succeed, Toast.LENGTH_LONG).show();
				try {
					File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
					// Must match the folder and .xml suffix used by XmlExport.exportToXml.
					String fileName = exportName + ".xml";
					Uri uri = Uri.fromFile(new File(dir, fileName));
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("*/*");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + "XML");
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(emailIntent, getString(R.string.export_list)));

				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.export_list_failed) + "\n" + error, Toast.LENGTH_LONG).show();
			}
		}
	}


	/**
	 * Builds a CSV of the t_alarm table, with a title line, a header row and one row per alarm,
	 * and writes it to the app folder on external storage.
	 */
	private final class CsvExport {

		private SQLiteDatabase database;
		private CsvWriter builder;

		CsvExport(SQLiteDatabase database) {

			this.database = database;
		}

		private void exportToCsv(String fileName) throws IOException {

			builder = new CsvWriter();

			// Lists schema entries and exports only the one named t_alarm; if that table is
			// missing, the file holds no data.
			Cursor cursor = database.rawQuery("select * from sqlite_master", new String[0]);
			if (cursor.moveToFirst()) {
				do {
					String tableName = cursor.getString(cursor.getColumnIndex("name"));
					if (tableName.equals("t_alarm")) {
						builder.buffer.append(getString(R.string.alarm) + " \n");
						Cursor tcurcor = database.rawQuery("select * from t_alarm", new String[0]);

						builder.appendCell(getString(R.string.title));
						builder.appendCell(getString(R.string.comment));
						builder.appendCell(getString(R.string.enabled));
						builder.appendCell(getString(R.string.repeat_days));
						builder.appendCell(getString(R.string.start_time));
						builder.appendCell(getString(R.string.end_time));
						builder.appendCell(getString(R.string.check_range));
						builder.appendCell(getString(R.string.alarm_sms));
						builder.appendCell(getString(R.string.sms_number));
						builder.appendCell(getString(R.string.sms_text));
						builder.appendCell(getString(R.string.exit_after_triggered));
						builder.appendCell(getString(R.string.latitude));
						builder.appendCell(getString(R.string.longitude));

						// Header column with no source column; each data row fills it with an
						// empty cell so both rows have 14 cells.
						builder.appendCell(getString(R.string.location_point));

						builder.appendLineBreak();

						if (tcurcor.moveToFirst()) {
							do {
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("title")));
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("comment")));
								// Integer flags equal to 1 are written as Y and any other value as
								// N.
								builder.appendCell(tcurcor.getInt(tcurcor.getColumnIndex("enabled")) == 1 ? "Y" : "N");
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("enabledDays")));
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("enabledTimeSlotStart")));
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("enabledTimeSlotEnd")));
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("checkRange")));

								builder.appendCell(tcurcor.getInt(tcurcor.getColumnIndex("smsEnabled")) == 1 ? "Y" : "N");
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("smsNumber")));
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("smsText")));
								builder.appendCell(tcurcor.getInt(tcurcor.getColumnIndex("exit")) == 1 ? "Y" : "N");
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("geoPointLatitude")));
								builder.appendCell(tcurcor.getString(tcurcor.getColumnIndex("geoPointLongitude")));

								builder.appendCell("");

								builder.appendLineBreak();
							} while (tcurcor.moveToNext());
						}
						tcurcor.close();

						//add 2 line breakers at the end of each table
						builder.buffer.append("\n \n");
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Write the export file
			String str = builder.buffer.toString();
			// The .csv suffix is added here, so the caller passes a name without extension.
			fileName = fileName + ".csv";
			File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File saveFile = new File(dir, fileName);
			// createNewFile leaves an existing file alone, but FileOutputStream then truncates it,
			// so an export with the same name replaces the old file.
			saveFile.createNewFile();
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			ByteBuffer buff = ByteBuffer.wrap(str.getBytes());

			FileOutputStream fos = new FileOutputStream(saveFile);
			FileChannel fc = fos.getChannel();
			// The finally block closes channel and stream even when the write throws; the
			// IOException still reaches the task as its error.
			try {
				fc.write(buff);
			} finally {
				fc.close();
				fos.close();
			}
		}


		/**
		 * Accumulates CSV text in memory; the finished buffer is read by exportToCsv and written
		 * in one go.
		 */
		final class CsvWriter {

			private StringBuilder buffer = new StringBuilder();

			void appendLineBreak() {

				// Row terminator is a space followed by a newline, placed after the trailing comma
				// of the last cell.
				buffer.append(" \n");
			}

			void appendCell(final String element) {

				// Every cell ends with a comma, including the last one in a row. A value holding a
				// comma, quote or line break is quoted, its quotes doubled, so it stays one cell.
				String cell = String.valueOf(element);
				if (cell.contains(",") || cell.contains("\"") || cell.contains("\n") || cell.contains("\r"))
					cell = "\"" + cell.replace("\"", "\"\"") + "\"";
				buffer.append(cell + ",");
			}
		}
	}

	/**
	 * Builds an XML document with an AlarmList root and one Alarm element per t_alarm row, written
	 * to the app folder on external storage.
	 */
	private final class XmlExport {

		private SQLiteDatabase database;
		private XmlWriter builder;

		XmlExport(SQLiteDatabase database) {

			this.database = database;
		}

		private void exportToXml(String fileName) throws IOException {

			builder = new XmlWriter();

			// The declaration names utf-8, which matches the default charset used by getBytes
			// below on Android.
			builder.xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AlarmList>\n");

			Cursor cursor = database.rawQuery("select * from sqlite_master", new String[0]);
			if (cursor.moveToFirst()) {
				do {
					String tableName = cursor.getString(cursor.getColumnIndex("name"));
					if (tableName.equals("t_alarm")) {

						Cursor tcurcor = database.rawQuery("select * from t_alarm", new String[0]);
						if (tcurcor.moveToFirst()) {
							do {
								builder.startElement("Alarm");

								builder.writeElement("Title", tcurcor.getString(tcurcor.getColumnIndex("title")));
								builder.writeElement("Comment", tcurcor.getString(tcurcor.getColumnIndex("comment")));
								builder.writeElement("Enabled", tcurcor.getInt(tcurcor.getColumnIndex("enabled")) == 1 ? "Y" : "N");
								builder.writeElement("RepeatDays", tcurcor.getString(tcurcor.getColumnIndex("enabledDays")));
								builder.writeElement("EnabledTimeStart", tcurcor.getString(tcurcor.getColumnIndex("enabledTimeSlotStart")));
								builder.writeElement("EnabledTimeEnd", tcurcor.getString(tcurcor.getColumnIndex("enabledTimeSlotEnd")));
								builder.writeElement("Range", tcurcor.getString(tcurcor.getColumnIndex("checkRange")));
								builder.writeElement("SMSEnabled", tcurcor.getInt(tcurcor.getColumnIndex("smsEnabled")) == 1 ? "Y" : "N");
								builder.writeElement("SMSNumber", tcurcor.getString(tcurcor.getColumnIndex("smsNumber")));
								builder.writeElement("SMSText", tcurcor.getString(tcurcor.getColumnIndex("smsText")));
								// Unlike the CSV export, the exit flag is written as its stored
								// value, not as Y or N.
								builder.writeElement("ExitAfterTriggered", tcurcor.getString(tcurcor.getColumnIndex("exit")));
								builder.writeElement("Latitude", tcurcor.getString(tcurcor.getColumnIndex("geoPointLatitude")));
								builder.writeElement("Longitude", tcurcor.getString(tcurcor.getColumnIndex("geoPointLongitude")));

								builder.endElement("Alarm");
							} while (tcurcor.moveToNext());
						}
						tcurcor.close();
					}
				} while (cursor.moveToNext());
			}

			// The root element is closed once the table scan ends, so the document is well formed
			// even when no rows exist.
			builder.xml.append("</AlarmList>");
			String str = builder.xml.toString();
			cursor.close();

			// Write the export file
			String fileName_xml = fileName + ".xml";
			File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File saveFile = new File(dir, fileName_xml);
			saveFile.createNewFile();
			ByteBuffer buff = ByteBuffer.wrap(str.getBytes());

			FileOutputStream fos = new FileOutputStream(saveFile);
			FileChannel fc = fos.getChannel();
			try {
				fc.write(buff);
			} finally {
				fc.close();
				fos.close();
			}
		}


		final class XmlWriter {

			/**
			 * Holds the whole document in memory until exportToXml writes it out.
			 */
			private StringBuilder xml = new StringBuilder();

			void startElement(final String name) {

				xml.append("<" + name + ">\n");
			}

			/**
			 * For example, A<B & C is written as A&lt;B &amp; C; a null value is written as the
			 * text null.
			 */
			void writeElement(final String name, final String value) {

				// Escape markup characters so user text cannot break the document
				String text = value == null ? null
						: value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				// & is replaced before < and >, so the &lt; and &gt; entities are not escaped a
				// second time.
				xml.append("<" + name + ">" + text + "</" + name + ">\n");
			}

			void endElement(final String name) {

				xml.append("</" + name + ">\n");
			}
		}
	}
}
