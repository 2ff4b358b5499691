/*
 * Shows the app version, the fan's serial number and the fan's firmware revision, and runs a
 * firmware update of the fan over Bluetooth LE. Tapping the check link queries the update server
 * with current_version. If the user accepts, the firmware text is downloaded, split into lines and
 * written one line at a time to the flash program characteristic. Each notification from the flash
 * status characteristic either stops the update or, when the fan's line count matches
 * lineCountSent, sends the next line. A repeating one-second handler tick ends an update that
 * receives no status. The shared upgradeInProgress flag stops the timer and the notification
 * handling once it is cleared.
 */
package com.dalrario.DalraRio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dalrario.DalraRio.util.Messages;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ActivityInfo extends Activity {

	@Bind(R.id.textview_app_version)
	TextView textViewAppVersion;

	@Bind(R.id.textview_serial_number)
	TextView textViewSerialNumber;

	@Bind(R.id.textview_firmware_revision)
	TextView textViewFirmwareRevision;

	@Bind(R.id.tvCheckNewFirm)
	TextView tvCheckNewFirm;

	@Bind(R.id.tvProgress)
	TextView tvProgress;

	@Bind(R.id.llUpdate)
	LinearLayout llUpdate;

	@Bind(R.id.progressDownload)
	ProgressBar progressDownload;

	BluetoothGattCharacteristic xfan_flash;
	BluetoothGattService gattService;

	/**
	 * Replaced by the intent's firmware_revision when present, and URL-encoded into both server
	 * queries.
	 */
	String current_version = "1";
	/**
	 * Gates sendNextLine, check_fail_timeout and flashStatusValueChanged. It is cleared by
	 * UpdateDone, goBack and the disconnect dialog, so late ticks or notifications after that do
	 * nothing.
	 */
	boolean upgradeInProgress = false;
	/**
	 * programLineIndex picks the next line to send, and lineCountSent is compared with the fan's
	 * reported count; both advance together in sendNextLine.
	 */
	int programLineIndex = 0;
	/**
	 * Counts timer ticks since the last status notification; reset by StartUpdate_Continue and by
	 * every valid notification.
	 */
	int failCounter = 0;
	int lineCountSent = 0;

	boolean flash_status_update;
	byte flash_status;
	int flash_line_count;
	boolean UPDATE_FAIL;
	int lines_sent;

	/**
	 * Created while the activity is constructed on the main thread, so the timeout runnable runs
	 * on the main thread.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		public void run() {
			check_fail_timeout();
		}
	};

	/**
	 * A single reference is reused for the check, download and upgrade dialogs; each show replaces
	 * it, and each dismiss acts on the latest one.
	 */
	ProgressDialog loadingPg;

	int numProgramLines;

	/**
	 * The non-empty lines of the downloaded firmware; numProgramLines is their count and serves as
	 * both the progress maximum and the end bound.
	 */
	List<String> programLines;

	/**
	 * Client for the App Indexing API.
	 */
	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must come before setContentView for the window feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		// Runs after setContentView so the bound ids can be found in the inflated layout.
		ButterKnife.bind(this);

		// Serial number and firmware revision passed in the intent
		final String serial_number = getIntent().getStringExtra("serial_number");
		if (serial_number != null) {
			textViewSerialNumber.setText("Serial Number " + serial_number);
		} else {
			textViewSerialNumber.setText("Serial Number ---");
		}
		final String firmware_revision = getIntent().getStringExtra("firmware_revision");
		if (firmware_revision != null) {
			// Makes the later check and download queries use the fan's own revision instead of the
			// default "1".
			current_version = firmware_revision;
			textViewFirmwareRevision.setText("Firmware Revision " + current_version);
		} else {
			textViewFirmwareRevision.setText("Firmware Revision ---");
		}

		// Set App version
		try {
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			textViewAppVersion.setText("Android App Ver " + appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			textViewAppVersion.setText("Android App");
		}

		// The link is hidden while a check runs; CheckNewFirmWare shows it again when the user
		// declines or the request fails.
		tvCheckNewFirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkFirmware();
				tvCheckNewFirm.setVisibility(View.GONE);
			}
		});

		// The disconnect listener is set here and again in onResume and onPause, each time only if
		// a fan device is held in Globals.
		if (Globals.currentFanDevice != null) {
			processDisconnect();
		}

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

	}

	/**
	 * Watches the global fan device and reacts only when it enters DISCONNECTED.
	 */
	private void processDisconnect() {
		Globals.currentFanDevice.setListener_State(new BleDevice.StateListener() {
			@Override
			public void onEvent(StateEvent e) {
				if (e.didEnter(BleDeviceState.DISCONNECTED)) {
					disconnectFan();
				}

			}
		});

	}

	private void disconnectFan() {
		// Confirming the dialog stops the update, disconnects the fan, clears the global and
		// returns to fan selection, finishing this screen.
		Messages.showMessagesIF(this, "Bluetooth is disconnected.", new Messages.Listener() {
			@Override
			public void onClick() {
				upgradeInProgress = false;
				Globals.currentFanDevice.disconnect();
				Globals.currentFanDevice = null;
				Intent intent = new Intent(ActivityInfo.this, ActivitySelectFan.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			}
		});
	}

	/**
	 * Does nothing when current_version is empty. The loading dialog opened here is dismissed by
	 * CheckNewFirmWare.onPostExecute.
	 */
	public void checkFirmware() {
		if (!TextUtils.isEmpty(current_version)) {
			loadingPg = Messages.showProgressDialog(ActivityInfo.this, "Loading...");

			// From Honeycomb on, plain execute runs tasks serially, so the thread-pool executor is
			// chosen there. Older versions fall back to execute.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new CheckNewFirmWare().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new CheckNewFirmWare().execute();
			}
		}
	}

	@Override
	protected void onResume() {

		if (Globals.currentFanDevice != null) {
			processDisconnect();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {

		if (Globals.currentFanDevice != null) {
			processDisconnect();
		}

		super.onPause();
	}

	private void downloadNewFirmware() {
		// Replaced by DownloadNewFirmWare once the download finishes and the upgrade dialog opens.
		loadingPg = Messages.showProgressDialog(ActivityInfo.this, "Loading...");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new DownloadNewFirmWare().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new DownloadNewFirmWare().execute();
		}
	}

	private void sendNewFirmware(String newFirmWare) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new SendFirmWare().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newFirmWare);
		} else {
			new SendFirmWare().execute(newFirmWare);
		}
	}

	private class SendFirmWare extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(final String... params) {

			try {
				runOnUiThread(new Runnable() {
					public void run() {
						byte[] buffer = params[0].getBytes();
						final int bytes_to_send = buffer.length;
						int bytes_left_to_send = buffer.length;
						int offset = 0;
						while (offset < bytes_to_send) {
							int how_many;
							if (bytes_left_to_send > 20) {
								how_many = 20;
							} else {
								how_many = bytes_left_to_send;
							}
							byte[] byte_data_send = Arrays.copyOfRange(buffer, offset, offset + how_many);
							if (Globals.currentFanDevice != null) {
								Globals.currentFanDevice.write(Globals.flashProgramUUID, byte_data_send, new BleDevice.ReadWriteListener() {
									@Override
									public void onEvent(ReadWriteEvent e) {
										if (e.wasSuccess()) {
											Globals.currentFanDevice.read(Globals.flashStatusUUID, new BleDevice.ReadWriteListener() {
												@Override
												public void onEvent(ReadWriteEvent e) {
													if (e.wasSuccess()) {
														byte val0 = e.data()[0];
														byte val1 = e.data()[1];
														byte val2 = e.data()[2];

														if (val0 == 0x01) {
															UPDATE_FAIL = false;
														} else if (val0 == 0x08) {
															UPDATE_FAIL = false;
															llUpdate.setVisibility(View.VISIBLE);
															Messages.showMessagesIF(ActivityInfo.this, "Update successful. Restart fan");
														} else {
															UPDATE_FAIL = true;
														}
													}
												}
											});
										}
									}
								});
							}

							offset += how_many;
							bytes_left_to_send -= how_many;

						}

					}
				});


			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String r) {
			super.onPostExecute(r);
		}
	}

	private class DownloadNewFirmWare extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			// Stays null on any exception, which onPostExecute treats as a failed update.
			String response = null;
			try {
				String versionEncode = URLEncoder.encode(current_version, "utf-8");
				// Same query as CheckNewFirmWare plus download=true. The response body is used as
				// the firmware text.
				URL url = new URL("http://firmware.example/fan/update.ashx?version=" + versionEncode + "&download=true");
				URLConnection connection = url.openConnection();

				InputStream in = connection.getInputStream();
				StringWriter writer = new StringWriter();
				IOUtils.copy(in, writer);
				in.close();
				response = writer.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(final String r) {
			super.onPostExecute(r);

			// onPostExecute already runs on the main thread, so this runnable executes at once.
			runOnUiThread(new Runnable() {
				public void run() {
					loadingPg.dismiss();
					if (!TextUtils.isEmpty(r)) {
						// For example "A\r\nB\r\n\r\nC\r\n" splits to [A, B, "", C], since split
						// drops trailing empties. removeAll then removes the inner empty string,
						// leaving 3 lines.
						String[] firmwareStrings = r.split("\\r\\n");
						programLines = new ArrayList<String>(Arrays.asList(firmwareStrings));
						programLines.removeAll(Arrays.asList("", null));
						numProgramLines = programLines.size();
						StartUpdate_Continue();
					} else {
						// Neither ERROR_SUCCESS nor 0x20, so UpdateDone shows the generic failure
						// message.
						UpdateDone(0x40);
					}
				}

			});
		}
	}

	private class CheckNewFirmWare extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String response = null;
			try {

				String versionEncode = URLEncoder.encode(current_version, "utf-8");
				URL url = new URL("http://firmware.example/fan/update.ashx?version=" + versionEncode);
				URLConnection connection = url.openConnection();

				InputStream in = connection.getInputStream();
				StringWriter writer = new StringWriter();
				IOUtils.copy(in, writer);
				in.close();
				response = writer.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(final String r) {
			super.onPostExecute(r);

			runOnUiThread(new Runnable() {
				public void run() {

					// A non-empty body is the new version text. An empty but non-null body means
					// up to date. Null means the request threw.
					if (!TextUtils.isEmpty(r)) {

						Messages.showMessagesCFYN(ActivityInfo.this, "There is new firmware available " + r + " Would you like to install it?", new Messages.Listener() {
							@Override
							public void onClick() {
								downloadNewFirmware();
								// Makes the progress bar visible while the download and update
								// run.
								llUpdate.setVisibility(View.VISIBLE);
							}
						}, new Messages.Listener() {
							@Override
							public void onClick() {
								tvCheckNewFirm.setVisibility(View.VISIBLE);
							}
						});

					} else if (r != null) {

						Messages.showMessagesIF(ActivityInfo.this, "Firmware is up to date");

					} else {
						// No answer: the server could not be reached or answered an error
						tvCheckNewFirm.setVisibility(View.VISIBLE);
						Messages.showMessagesIF(ActivityInfo.this, "Can not check for new firmware. Please retry.");
					}
					loadingPg.dismiss();
				}

			});
		}
	}

	//=============================================================
	// UPDATE CODE
	//=============================================================

	private void start_fail_timeout() {
		// Posts a single tick; check_fail_timeout reposts it, which makes a repeating one-second
		// timer that lasts only while upgradeInProgress is set.
		handler.postDelayed(runnable, 1000);
	}

	// Gives up the update after more than 5 seconds without a flash status notification
	private void check_fail_timeout() {


		if (upgradeInProgress) {
			Log.d("Update", "CheckTimeout");

			// With no notification arriving, the sixth tick raises the counter to 6, which is
			// above 5, and calls UpdateDone(0x40), the generic failure branch.
			failCounter += 1;
			if (failCounter > 5) {
				UpdateDone(0x40);
			} else {
				start_fail_timeout();
			}
		}
	}

	/**
	 * UpdateDone shows the success message only for ERROR_SUCCESS; the other two codes fall into
	 * its generic failure branch.
	 */
	private static final int ERROR_FLASH_SCREEN1 = 0x02;
	private static final int ERROR_LINE_COUNT = 0x10;
	private static final int ERROR_SUCCESS = 0x80;

	/**
	 * Runs after a successful download. It resets the counters and starts the timer before the
	 * first line goes out, so a fan that never answers still ends the update.
	 */
	private void StartUpdate_Continue() {
		loadingPg = Messages.showProgressDialog(ActivityInfo.this, "Upgrade in progress");
		Log.d("Update", "StartUpdate");

		progressDownload.setMax(numProgramLines);

		upgradeInProgress = true;
		programLineIndex = 0;
		failCounter = 0;
		lineCountSent = 0;
		start_fail_timeout();
		// Without a fan no status comes, and the fail timeout ends the update
		if (Globals.currentFanDevice != null) {
			Globals.currentFanDevice.enableNotify(Globals.flashStatusUUID, flashStatusNotify);
			sendNextLine();
		}
	}


	private void sendNextLine() {
		if (upgradeInProgress) {
			// Running out of lines before the fan reports success is treated as a line count
			// failure.
			if (programLineIndex >= numProgramLines) {
				UpdateDone(ERROR_LINE_COUNT);
			} else {
				// Progress is set before the counters advance; for example, sending line index 3
				// shows 3 lines done.
				progressDownload.setProgress(lineCountSent);
				String line = programLines.get(programLineIndex);
				sendFanFirmware(line);
				lineCountSent += 1;
				programLineIndex += 1;
			}
		}

	}

	/**
	 * Clears the flag first so that later ticks and notifications are ignored. It then shows the
	 * check link again and picks the message: ERROR_SUCCESS, 0x20 or anything else.
	 */
	private void UpdateDone(int reason) {
		upgradeInProgress = false;
		Log.d("Update", "Update Done");
		loadingPg.dismiss();
		tvCheckNewFirm.setVisibility(View.VISIBLE);
		if (reason == ERROR_SUCCESS) {
			Log.d("Update", "Update sucessful");
			Messages.showMessagesIF(ActivityInfo.this, "Update successful. Restart fan");
		} else if (reason == 0x20) {
			Log.d("Update", "Update failed. Firmware not found");
			Messages.showMessagesIF(ActivityInfo.this, "Update failed. Firmware not found");
		} else {
			Log.d("Update", "Update failed.");
			Messages.showMessagesIF(ActivityInfo.this, "Update failed");
		}
	}

	BleDevice.ReadWriteListener flashStatusNotify = new BleDevice.ReadWriteListener() {
		@Override
		public void onEvent(ReadWriteEvent e) {
			// Ignores read and write results and accepts only notification events, matched by the
			// type's name.
			if (e.wasSuccess() && e.type().name().equals("NOTIFICATION")) {
				byte[] value = e.data();
				flashStatusValueChanged(value);
			}

		}
	};


	// Byte 0 is the flash status, bytes 1-2 the little-endian count of lines received by the fan
	void flashStatusValueChanged(byte[] value) {
		if (upgradeInProgress) {
			if (value.length >= 3) {
				Log.d("Update", "FlashStatusValueChanged");
				// Masking reads the bytes as unsigned. For example {0x01, 0x2C, 0x01} gives status
				// 1 and a count of (0x01 << 8) + 0x2C = 300.
				int status = value[0] & 0xff;
				int flashLineCount = (value[2] & 0xff) << 8;
				flashLineCount += value[1] & 0xff;

				Log.d("Update", "flashLineCount=" + flashLineCount + " flashStatus=" + status + " lineCountSent=" + lineCountSent);

				// Any notification with at least 3 bytes resets the timeout, so only silence since
				// the last status can end the update.
				failCounter = 0;

				// Status 0x80 finishes the update. Status 1 continues only if the fan's count
				// equals lineCountSent; for example, 299 against 300 gives ERROR_LINE_COUNT. Any
				// other status gives ERROR_FLASH_SCREEN1.
				if (status == 0x80) {
					UpdateDone(ERROR_SUCCESS);
				} else if (status == 1) {
					if (flashLineCount == lineCountSent) {
						sendNextLine();
					} else {
						UpdateDone(ERROR_LINE_COUNT);
					}
				} else {
					UpdateDone(ERROR_FLASH_SCREEN1);
				}
			}
		}
	}

	private void sendFanFirmware(String... params) {
		byte[] buffer = params[0].getBytes();
		final int bytes_to_send = buffer.length;
		// Zero-length lines write nothing; the download step has already removed empty lines.
		if (bytes_to_send != 0) {
			send_bytes_maybe_wait(buffer, 0);
		}
	}

	// Writes the data in 20-byte chunks, each following chunk only after the previous write succeeded
	private void send_bytes_maybe_wait(final byte[] data, final int offset) {
		// Recursive: a 45-byte line writes bytes 0-20, then 20-40 after that write succeeds, then
		// the final 40-45. If a write fails, the remaining chunks of that line are not written.
		int bytes_left_to_send = data.length - offset;

		if (bytes_left_to_send <= 20) {
			int how_many = bytes_left_to_send;
			byte[] byte_data_send = Arrays.copyOfRange(data, offset, offset + how_many);
			// The last chunk is written without a listener; the fan's status notification drives
			// the next step.
			Globals.currentFanDevice.write(Globals.flashProgramUUID, byte_data_send);
		} else {
			int how_many = 20;
			byte[] byte_data_send = Arrays.copyOfRange(data, offset, offset + how_many);
			Globals.currentFanDevice.write(Globals.flashProgramUUID, byte_data_send, new BleDevice.ReadWriteListener() {
				@Override
				public void onEvent(ReadWriteEvent e) {
					if (e.wasSuccess()) {
						send_bytes_maybe_wait(data, offset + 20);
					}
				}
			});


		}

	}

	/**
	 * Takes a View argument, the form used for a click handler named in a layout.
	 */
	public void onBack(View view) {
		goBack();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Clearing the flag stops pending timer ticks and notifications from acting before the control
	 * page opens and this screen finishes.
	 */
	private void goBack() {
		upgradeInProgress = false;
		Intent i = new Intent(ActivityInfo.this, ActivityControlPage.class);
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.keep, R.anim.slide_out_to_bottom);
	}

//=============================================================
// END UPDATE CODE
//=============================================================

public Action getIndexApiAction() {
	// Describes this page as a completed VIEW action for the App Indexing API.
	Thing object = new Thing.Builder()
			.setName("ActivityInfo Page")
			.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
			.build();
	return new Action.Builder(Action.TYPE_VIEW)
			.setObject(object)
			.setActionStatus(Action.STATUS_TYPE_COMPLETED)
			.build();
}

@Override
public void onStart() {
	super.onStart();

	// Starts the indexed view after connecting the client; onStop ends the same action before
	// disconnecting.
	client.connect();
	AppIndex.AppIndexApi.start(client, getIndexApiAction());
}

@Override
protected void onStop() {
	super.onStop();

	AppIndex.AppIndexApi.end(client, getIndexApiAction());
	client.disconnect();
}

@Override
protected void onDestroy() {
	super.onDestroy();
}

}
