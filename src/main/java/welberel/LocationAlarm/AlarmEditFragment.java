/*
 * Edits one location alarm in a form. The alarm is either new or an existing one loaded by id
 * through a cursor loader. onActivityCreated reads the arguments, binds every widget and its
 * listeners from the host activity, and starts the loader when an id is present. onLoadFinished
 * copies the row into alarmData and calls showAlarm, while onResume fills in defaults for a new
 * alarm. The OK button checks the SMS settings, packs the widgets into an AlarmData, inserts or
 * updates it through DBAdapter, and adds the alarm to or removes it from LocationCheckService. The
 * host activity gets delete, save, close and map events through Callbacks, which it must
 * implement.
 */
package welberel.LocationAlarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;

public final class AlarmEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Set from the "TwoPane" argument; when true, the close image is shown and wired to
	 * callbacks.onClose.
	 */
	private boolean twoPane = false;
	/**
	 * Null means a new alarm that will be inserted on save; otherwise it is the row id that is
	 * loaded, updated or deleted.
	 */
	private Long alarmId;
	private EditText titleEdit, commentEdit;
	private CheckBox enabledCheckBox, smsCheckBox, exitCheckBox;
	private CheckBox mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox, fridayCheckBox, saturdayCheckBox, sundayCheckBox;
	private EditText smsNumberEdit, smsTextEdit;
	private ToggleButton repeatToggle, enabledTimeToggle;
	private SeekBar checkRangeSeekBar;
	private TextView checkRangeText, latitudeText, longitudeText;
	private Button deleteButton, checkInMapButton;
	private TableRow mondayRow, tuesdayRow, wednesdayRow, thursdayRow, fridayRow, saturdayRow, sundayRow;
	private TableRow enabledTimeStartRow, enabledTimeStartRow2, enabledTimeEndRow, enabledTimeEndRow2;
	private TimePicker startTimePicker, endTimePicker;
	private AlarmData alarmData;
	/**
	 * Guards onResume so a new alarm's defaults are applied only once; onLoadFinished also sets
	 * it.
	 */
	private boolean dataLoaded;
	private int geoLatitude, geoLongitude; // 10^-6 degree
	private AdView adView;
	
	/**
	 * Starts as the no-op implementation and falls back to it on detach, so the listeners can call
	 * callbacks without a null check.
	 */
	private Callbacks callbacks = sDummyCallbacks;
	
	/**
	 * Must be implemented by the host activity; onAttach throws IllegalStateException otherwise.
	 */
	interface Callbacks {
		void onDeleted();
		void onSaved();
		void onClose();
		void onMapRequested();
	}
	
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onDeleted(){
		}
		@Override
		public void onSaved(){
		}
		@Override
		public void onClose() {
		}
		@Override
		public void onMapRequested() {
		}
	};
	
	/**
	 * Maps value linearly from [fromMin, fromMax] onto [toMin, toMax]. The float result is cast to
	 * int, which truncates toward zero: interpolate(150, 100, 200, 100, 300) gives 0.5 * 200 + 100
	 * = 200.
	 */
	private static int interpolate(int value, int fromMin, int fromMax, int toMin, int toMax) {
		return (int)((float)(value - fromMin) / (fromMax - fromMin) * (toMax - toMin) + toMin);
	}
	
	/**
	 * Turns a seek bar position into a range in meters along a piecewise linear scale. Each block
	 * of 100 steps covers a wider span, so short ranges get fine steps. For example, 250 gives 300
	 * + 0.5 * 200 = 400 m, and anything above 900 is held at 50000 m.
	 */
	private static int progressToDistance(int progress) {
		if (progress <= 100) {
			return interpolate(progress, 0, 100, 10, 100);
		} else if (progress <= 200) {
			return interpolate(progress, 100, 200, 100, 300);
        } else if (progress <= 300) {
        	return interpolate(progress, 200, 300, 300, 500);
        } else if (progress <= 400) {
        	return interpolate(progress, 300, 400, 500, 1000);
        } else if (progress <= 500) {
        	return interpolate(progress, 400, 500, 1000, 2000);
        } else if (progress <= 600) {
        	return interpolate(progress, 500, 600, 2000, 5000);
        } else if (progress <= 700) {
        	return interpolate(progress, 600, 700, 5000, 10000);
        } else if (progress <= 800) {
        	return interpolate(progress, 700, 800, 10000, 25000);
        } else if (progress <= 900) {
        	return interpolate(progress, 800, 900, 25000, 50000);
        } else {
        	return 50000;
        }
	}
	
	/**
	 * Inverse of progressToDistance over the same breakpoints, used to place the seek bar for a
	 * stored range. Example: 400 m falls in (300, 500] and gives 200 + 0.5 * 100 = 250. Values at
	 * or below 10 give 0, and values above 50000 give 900.
	 */
	private static int distanceToProgress(int distance) {
		if (distance <= 10) {
			return 0;
		} else if (distance <= 100) {
			return interpolate(distance, 10, 100, 0, 100);
		} else if (distance <= 300) {
			return interpolate(distance, 100, 300, 100, 200);
        } else if (distance <= 500) {
        	return interpolate(distance, 300, 500, 200, 300);
        } else if (distance <= 1000) {
        	return interpolate(distance, 500, 1000, 300, 400);
        } else if (distance <= 2000) {
        	return interpolate(distance, 1000, 2000, 400, 500);
        } else if (distance <= 5000) {
        	return interpolate(distance, 2000, 5000, 500, 600);
        } else if (distance <= 10000) {
        	return interpolate(distance, 5000, 10000, 600, 700);
        } else if (distance <= 25000) {
        	return interpolate(distance, 10000, 25000, 700, 800);
        } else if (distance <= 50000) {
        	return interpolate(distance, 25000, 50000, 800, 900);
        } else {
        	return 900;
        }
	}
	
	/**
	 * Values over 1000 m are shown in kilometers with two decimals, so 1500 gives "1.50" plus the
	 * kilometer string. Exactly 1000 still shows as 1000 meters, and meters are truncated to a
	 * whole number.
	 */
	private void updateCheckRangeText(float distance) {
		String checkRangeString;
		if (distance > 1000.0f) { // km
			DecimalFormat f = new DecimalFormat("0.00");
			checkRangeString = f.format(distance / 1000.0f) + " " + getActivity().getString(R.string.kilometer);
		} else { // m
			checkRangeString = (int)distance + " " + getActivity().getString(R.string.meters);
		}
		checkRangeText.setText(checkRangeString);
	}
	
	/**
	 * With an alarmId, copies every field of alarm into the widgets and the coordinate fields.
	 * Without one, it only hides delete and map and sets a 500 m default range. Both paths then
	 * sync row visibility and the coordinate labels.
	 */
	private void showAlarm(AlarmData alarm) {
		if (alarmId != null) {
			deleteButton.setVisibility(View.VISIBLE);
			checkInMapButton.setVisibility(View.VISIBLE);
			titleEdit.setText(alarm.title);
			commentEdit.setText(alarm.comment);
			enabledCheckBox.setChecked(alarm.enabled);
			// Bits 0x01 to 0x40 are Sunday to Saturday. Bit 0x80 marks a non-repeating alarm. The
			// int is narrowed to a byte, but the & with an int mask still tests the same bits.
			byte enabledDays = (byte)alarm.enabledDays;
			sundayCheckBox.setChecked((enabledDays & 0x01) == 0 ? false : true);
			mondayCheckBox.setChecked((enabledDays & 0x02) == 0 ? false : true);
			tuesdayCheckBox.setChecked((enabledDays & 0x04) == 0 ? false : true);
			wednesdayCheckBox.setChecked((enabledDays & 0x08) == 0 ? false : true);
			thursdayCheckBox.setChecked((enabledDays & 0x10) == 0 ? false : true);
			fridayCheckBox.setChecked((enabledDays & 0x20) == 0 ? false : true);
			saturdayCheckBox.setChecked((enabledDays & 0x40) == 0 ? false : true);
			// Inverted: the repeat toggle is on when the 0x80 "no repeat" bit is clear.
			repeatToggle.setChecked((enabledDays & 0x80) == 0 ? true : false);
			
			// Times are stored as HHMMSS integers: 73000 gives hour 7, and 73000 / 100 % 100 gives
			// minute 30.
			int hour = alarm.enabledTimeStart / 10000;
			if (hour == 24) { 
				// TimePicker should not display 24:00, but 0:00
				hour = 0;
			}
			startTimePicker.setCurrentHour(hour);
			startTimePicker.setCurrentMinute(alarm.enabledTimeStart / 100 % 100);
			
			hour = alarm.enabledTimeEnd / 10000;
			if (hour == 24) {
				// TimePicker should not display 24:00, but 0:00
				hour = 0;
			}
			endTimePicker.setCurrentHour(hour);
			endTimePicker.setCurrentMinute(alarm.enabledTimeEnd / 100 % 100);
			// The toggle is on only for the full-day window 0 to 240000, the same pair the OK
			// handler saves when the toggle is on.
			enabledTimeToggle.setChecked((alarm.enabledTimeStart == 0 && alarm.enabledTimeEnd == 240000) ? true : false);
			
			int progress = distanceToProgress(alarm.checkRange);
			updateCheckRangeText(alarm.checkRange);
			// The label is set from the stored range before the seek bar moves. The seek bar
			// listener only updates the label for user changes, so this programmatic setProgress
			// does not overwrite it.
			checkRangeSeekBar.setProgress(progress);

			smsCheckBox.setChecked(alarm.smsEnabled);
			smsNumberEdit.setText(alarm.smsNumber);
			smsTextEdit.setText(alarm.smsText);
			exitCheckBox.setChecked(alarm.exitTrigger);
			geoLatitude = alarm.geoLatitude;
			geoLongitude = alarm.geoLongitude;
		} else {
			deleteButton.setVisibility(View.GONE);
			checkInMapButton.setVisibility(View.GONE);
			int distance = 500; // [m]
			int progress = distanceToProgress(distance);
			updateCheckRangeText(distance);
			checkRangeSeekBar.setProgress(progress);
		}
		
		setRepeatRowsVisible(repeatToggle.isChecked());
		// Inverted: the start/end time rows are shown only while the full-day toggle is off.
		setEnabledTimeRowsVisible(enabledTimeToggle.isChecked() ? false : true);
		
		// Coordinates are kept in millionths of a degree, so 47500000 shows as 47.5.
		String latitudeStr = "" + geoLatitude / 1e6;
		latitudeText.setText(latitudeStr);
		String longitudeStr = "" + geoLongitude / 1e6;
		longitudeText.setText(longitudeStr);
	}
	
	private void setRepeatRowsVisible(boolean visible) {
		if (visible) {
			mondayRow.setVisibility(View.VISIBLE);
			tuesdayRow.setVisibility(View.VISIBLE);
			wednesdayRow.setVisibility(View.VISIBLE);
			thursdayRow.setVisibility(View.VISIBLE);
			fridayRow.setVisibility(View.VISIBLE);
			saturdayRow.setVisibility(View.VISIBLE);
			sundayRow.setVisibility(View.VISIBLE);
		} else {
			mondayRow.setVisibility(View.GONE);
			tuesdayRow.setVisibility(View.GONE);
			wednesdayRow.setVisibility(View.GONE);
			thursdayRow.setVisibility(View.GONE);
			fridayRow.setVisibility(View.GONE);
			saturdayRow.setVisibility(View.GONE);
			sundayRow.setVisibility(View.GONE);
		}
	}
	
	private void setEnabledTimeRowsVisible(boolean visible) {
		if (visible) {
			enabledTimeStartRow.setVisibility(View.VISIBLE);
			enabledTimeStartRow2.setVisibility(View.VISIBLE);
			enabledTimeEndRow.setVisibility(View.VISIBLE);
			enabledTimeEndRow2.setVisibility(View.VISIBLE);
		} else {
			enabledTimeStartRow.setVisibility(View.GONE);
			enabledTimeStartRow2.setVisibility(View.GONE);
			enabledTimeEndRow.setVisibility(View.GONE);
			enabledTimeEndRow2.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout; the widgets are looked up later, in onActivityCreated, once
		// the view is attached to the activity.
		return inflater.inflate(R.layout.alarm_edit_fragment, container, false);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the detached activity so later listener calls become no-ops.
		callbacks = sDummyCallbacks;
	}

	@Override
	public void onAttach(Context activity){
		super.onAttach(activity);
		
		//判断宿主活动是否实现了回调接口
	    if (!(activity instanceof Callbacks)){
	        throw new IllegalStateException("Activity must implement fragment's callbacks.");
	    }
	    // The host activity becomes the receiver of all four Callbacks events.
	    callbacks = (Callbacks)activity;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor alarmCursor) {
		// This is set even when no row matches.
		dataLoaded = true;
		// Fields are filled and shown only when the query returned a row; otherwise the widgets
		// keep their current content.
		if (alarmCursor.getCount() > 0) {
			alarmData.title = alarmCursor.getString(alarmCursor.getColumnIndex("title"));
			alarmData.comment = alarmCursor.getString(alarmCursor.getColumnIndex("comment"));
			alarmData.enabled = alarmCursor.getInt(alarmCursor.getColumnIndex("enabled")) == 1 ? true : false;
			alarmData.enabledDays = alarmCursor.getInt(alarmCursor.getColumnIndex("enabledDays"));
			alarmData.enabledTimeStart = alarmCursor.getInt(alarmCursor.getColumnIndex("enabledTimeSlotStart"));
			alarmData.enabledTimeEnd = alarmCursor.getInt(alarmCursor.getColumnIndex("enabledTimeSlotEnd"));
			alarmData.checkRange = alarmCursor.getInt(alarmCursor.getColumnIndex("checkRange"));
			alarmData.geoLatitude = alarmCursor.getInt(alarmCursor.getColumnIndex("geoPointLatitude"));
			alarmData.geoLongitude = alarmCursor.getInt(alarmCursor.getColumnIndex("geoPointLongitude"));
			alarmData.smsEnabled = alarmCursor.getInt(alarmCursor.getColumnIndex("smsEnabled")) == 1 ? true : false;
			alarmData.smsNumber = alarmCursor.getString(alarmCursor.getColumnIndex("smsNumber"));
			alarmData.smsText = alarmCursor.getString(alarmCursor.getColumnIndex("smsText"));
			alarmData.exitTrigger = alarmCursor.getInt(alarmCursor.getColumnIndex("exit")) == 1 ? true : false;
			// The boolean columns map to true only when their stored value is exactly 1.
			showAlarm(alarmData);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects the single row whose _id equals alarmId; the loader is started only when alarmId
		// is not null.
		String whereClause = "_id=" + alarmId;
		return new CursorLoader(getActivity(), DBAdapter.contentUri, DBAdapter.allColumns, whereClause, null, null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	// init
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments may be absent, in which case the fragment edits a new alarm.
		Bundle arguments = getArguments();
		Activity activity = getActivity();
		
		if (arguments != null) {
			// passed from caller Activity
			twoPane = arguments.getBoolean("TwoPane");
			// getLong returns 0 when "_id" is missing, which the check below treats as a new
			// alarm. The coordinates default to 0 the same way.
			alarmId = arguments.getLong("_id"); 
			geoLatitude = arguments.getInt("geoPointLatitude"); 
			geoLongitude = arguments.getInt("geoPointLongitude"); 
			if (alarmId == 0) {
				// no alarm id given: new alarm
				alarmId = null;
			}
		} else {
			alarmId = null;
		}
		// A fresh, empty holder: it receives loaded columns for an existing alarm, or is shown
		// as-is by onResume for a new one.
		alarmData = new AlarmData(); 
		dataLoaded = false;
		
		// Initialize widgets
		titleEdit = (EditText)activity.findViewById(R.id.editTextTitle);
		commentEdit = (EditText)activity.findViewById(R.id.editTextComment);
		enabledCheckBox = (CheckBox)activity.findViewById(R.id.checkboxEnabled);
		mondayCheckBox = (CheckBox)activity.findViewById(R.id.checkboxMonday);
		tuesdayCheckBox = (CheckBox)activity.findViewById(R.id.checkboxTuesday);
		wednesdayCheckBox = (CheckBox)activity.findViewById(R.id.checkboxWednesday);
		thursdayCheckBox = (CheckBox)activity.findViewById(R.id.checkboxThursday);
		fridayCheckBox = (CheckBox)activity.findViewById(R.id.checkboxFriday);
		saturdayCheckBox = (CheckBox)activity.findViewById(R.id.checkboxSaturday);
		sundayCheckBox = (CheckBox)activity.findViewById(R.id.checkboxSunday);
		checkRangeText = (TextView)activity.findViewById(R.id.textViewCheckRange);
		latitudeText = (TextView)activity.findViewById(R.id.textViewLatitude);
		longitudeText = (TextView)activity.findViewById(R.id.textViewlongitude);
		mondayRow = (TableRow)activity.findViewById(R.id.tableRowMonday);
		tuesdayRow = (TableRow)activity.findViewById(R.id.tableRowTuesday);
		wednesdayRow = (TableRow)activity.findViewById(R.id.tableRowWednesday);
		thursdayRow = (TableRow)activity.findViewById(R.id.tableRowThursday);
		fridayRow = (TableRow)activity.findViewById(R.id.tableRowFriday);
		saturdayRow = (TableRow)activity.findViewById(R.id.tableRowSaturday);
		sundayRow = (TableRow)activity.findViewById(R.id.tableRowSunday);
		enabledTimeStartRow = (TableRow)activity.findViewById(R.id.tableRowEnabledTimeStart);
		enabledTimeStartRow2 = (TableRow)activity.findViewById(R.id.tableRowEnabledTimeStart2);
		enabledTimeEndRow = (TableRow)activity.findViewById(R.id.tableRowEnabledTimeEnd);
		enabledTimeEndRow2 = (TableRow)activity.findViewById(R.id.tableRowEnabledTimeEnd2);
		startTimePicker = (TimePicker)activity.findViewById(R.id.timePickerStart);
		endTimePicker = (TimePicker)activity.findViewById(R.id.timePickerEnd);
		smsCheckBox = (CheckBox)activity.findViewById(R.id.checkboxSMS);
		smsNumberEdit = (EditText)activity.findViewById(R.id.editTextSMSNumber);
		smsTextEdit = (EditText)activity.findViewById(R.id.editTextSMSText);
		
		repeatToggle = (ToggleButton)activity.findViewById(R.id.toggleButtonRepeat);
		// Reads the toggle state inside the click handler, after the click has already flipped it.
		repeatToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRepeatRowsVisible(repeatToggle.isChecked());
			}
		});
		enabledTimeToggle = (ToggleButton)activity.findViewById(R.id.toggleButtonEnabledTime);
		enabledTimeToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEnabledTimeRowsVisible(enabledTimeToggle.isChecked() ? false : true);
			}
		});
		checkRangeSeekBar = (SeekBar)activity.findViewById(R.id.seekBarCheckRange);
		checkRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        // Ignores programmatic changes such as showAlarm's setProgress, so the label
		        // reflects a stored range until the user drags.
		        if (fromUser) {
        			int distance = progressToDistance(progress);
        			updateCheckRangeText(distance);
		        }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		exitCheckBox = (CheckBox)activity.findViewById(R.id.checkboxExit);
		exitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked == true) {
					Toast toast = Toast.makeText(getActivity(), R.string.exit_after_triggered_reminder, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		deleteButton = (Button)activity.findViewById(R.id.buttonDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The dialog is built on the activity captured when onActivityCreated ran.
			    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			    alert.setTitle(android.R.string.dialog_alert_title);
			    alert.setMessage(R.string.confirm_to_delete);

			    alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Deletes first, then dismisses the dialog, then notifies the host, so the
			        	// host sees the row already gone.
			        	DBAdapter.deleteAlarm(activity, alarmId);
			        	dialog.dismiss();
						callbacks.onDeleted();
			        }
			    });
			    alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
			            dialog.cancel();
			        }
			    });
			    alert.show();
			}
		});

		checkInMapButton = (Button)activity.findViewById(R.id.buttonCheckInMap);
		checkInMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Converts the stored micro-degree coordinates back to degrees before moving the
				// map camera, then asks the host to show the map.
				LatLng latLng = new LatLng(geoLatitude / 1e6, geoLongitude / 1e6);
				AlarmMapFragment.moveCamera(latLng, false);
				callbacks.onMapRequested();
			}
		});
		
		Button okButton = (Button)activity.findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Verify SMS permission and number
				String smsNumber = smsNumberEdit.getText().toString().trim();
				
				// SMS checks run only when SMS is enabled. Each failure unchecks the box and
				// returns before anything is saved, so the user must press OK again.
				if (smsCheckBox.isChecked()) {
					// Asks the package manager whether this package holds SEND_SMS; if not, a
					// settings dialog is opened instead of saving.
					int hasSMSPermission = getActivity().getPackageManager().checkPermission(
					  Manifest.permission.SEND_SMS, getActivity().getPackageName());
					if (hasSMSPermission != PackageManager.PERMISSION_GRANTED) {
						smsCheckBox.setChecked(false);
						AlarmSettings.showSettingsDialog(getActivity(), R.string.no_send_sms_permission);
						return;
					}
		
					if (smsNumber.equals("")) {
						smsCheckBox.setChecked(false);
						Toast toast = Toast.makeText(getActivity(), R.string.invalid_sms_number, Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
				}
				
				// A blank title is replaced with the default alarm string before the values are
				// read below.
				if (titleEdit.getText().toString().trim().equals("")) {
					titleEdit.setText(R.string.alarm);
				}
				if (commentEdit.getText().toString().trim().equals("")) {
					commentEdit.setText(" ");
				}
				if (smsTextEdit.getText().toString().trim().equals("")) {
					smsTextEdit.setText("");
				}
				
				try {
					AlarmData newData = new AlarmData();
					newData.title = titleEdit.getText().toString().trim();
					newData.comment = commentEdit.getText().toString().trim();
					newData.enabled = enabledCheckBox.isChecked();
					newData.smsEnabled = smsCheckBox.isChecked();
					newData.smsNumber = smsNumberEdit.getText().toString().trim();
					newData.smsText = smsTextEdit.getText().toString().trim();
					newData.exitTrigger = exitCheckBox.isChecked();
					// Saving always resets the alerted state to 0, for new and updated alarms
					// alike.
					newData.alerted = 0;
					if (repeatToggle.isChecked()) {
						// Packs the day checkboxes into the same bit layout showAlarm reads. With
						// repeat off, 0x80 alone is stored.
						newData.enabledDays = (byte) ((sundayCheckBox.isChecked() ? 1 : 0)
							| (mondayCheckBox.isChecked() ? 2 : 0)
							| (tuesdayCheckBox.isChecked() ? 4 : 0)
							| (wednesdayCheckBox.isChecked() ? 8 : 0)
							| (thursdayCheckBox.isChecked() ? 16 : 0)
							| (fridayCheckBox.isChecked() ? 32 : 0)
							| (saturdayCheckBox.isChecked() ? 64 : 0)
							);
					} else {
						newData.enabledDays = 0x80;
					}
					// Defaults to the full-day window; the pickers are read only when the full-day
					// toggle is off. For example, 8:15 gives 81500.
					newData.enabledTimeStart = 0;
					newData.enabledTimeEnd = 240000;
					if (!enabledTimeToggle.isChecked()) {
						newData.enabledTimeStart = startTimePicker.getCurrentHour() * 10000 + startTimePicker.getCurrentMinute() * 100;
						newData.enabledTimeEnd = endTimePicker.getCurrentHour() * 10000 + endTimePicker.getCurrentMinute() * 100;
					}
					
					newData.geoLatitude = geoLatitude; 
					newData.geoLongitude = geoLongitude;
					// The range comes from the seek bar position, not the label. A stored range
					// therefore comes back through distanceToProgress then progressToDistance, and
					// truncation can shift it slightly.
					newData.checkRange = progressToDistance(checkRangeSeekBar.getProgress());
					long newAlarmId;
					if (alarmId == null) {
						// For a new alarm the id is parsed from the Uri returned by the insert, so
						// the service step below gets a real id.
						Uri newUri = DBAdapter.insertAlarm(getActivity(), newData);
						newAlarmId = ContentUris.parseId(newUri);						
					} else {
						newAlarmId = alarmId;
						DBAdapter.updateAlarm(getActivity(), alarmId, newData);
					}
					// Enabled alarms are handed to LocationCheckService by id; disabled ones have
					// their check removed.
					if (newData.enabled) {
						LocationCheckService.addAlarm(getActivity(), newAlarmId);
					} else {
						LocationCheckService.removeAlarmCheck(newAlarmId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try block whether or not it completed, so the host is told the
				// form was saved either way.
				callbacks.onSaved();
			}
		});

		ImageView closeImage = (ImageView)activity.findViewById(R.id.imageViewClose);
		// The close control exists only in the two-pane layout; in single-pane mode it is hidden
		// and gets no listener.
		if (twoPane) {
			closeImage.setVisibility(View.VISIBLE);
			closeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callbacks.onClose();
				}
			});
		} else {
			closeImage.setVisibility(View.GONE);
		}
		if (alarmId != null) {
			// load existing alarm data
			if (getLoaderManager().getLoader(0) == null) {
				getLoaderManager().initLoader(0, null, this);
			} else {
				getLoaderManager().restartLoader(0, null, this);
			}
		}
		
		// The ad view is assigned here, which onResume, onPause and onDestroy rely on, since
		// onActivityCreated runs before them.
		this.adView = (AdView) activity.findViewById(R.id.adViewEdit);
		AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Called on the ad view right after super.onResume, before the form is filled.
        this.adView.a();

        // A new alarm's widgets are filled here on the first resume only, so a later resume keeps
        // the user's edits. The loader callback fills an existing alarm's widgets.
        if (!this.dataLoaded && this.alarmId == null) {
        	// new alarm
        	this.dataLoaded = true;
        	this.showAlarm(this.alarmData);
        }
    }

    @Override
    public void onPause() {
        // Called on the ad view before super.onPause.
        this.adView.b();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
      	// Called on the ad view before super.onDestroy.
      	this.adView.c();
        super.onDestroy();  
    }
	
}
