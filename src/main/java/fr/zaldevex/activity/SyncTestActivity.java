/*
 * Measures a clock offset against the NTP address passed in EXTRA_NTP_ADDR, then flashes the
 * background by the estimated server time. onCreate registers for SyncEvent and starts
 * SyncManager.sync, and gotOffset reads the cached offset, shows it and starts NtpTimeRunnable.
 * That runnable reschedules itself on handler until onDestroy clears it. Without an address the
 * screen returns to MainActivity.
 */
package fr.zaldevex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import fr.zaldevex.R;
import fr.zaldevex.controller.SyncManager;
import fr.zaldevex.event.SyncEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncTestActivity extends BaseActivity {
    public static final String EXTRA_NTP_ADDR = "ntpaddr";

    protected TextView bkView;

	/**
	 * Five colors, each shown for 200 ms of server time, so the cycle repeats every second.
	 */
	protected static int[] tColors = {
		0xefff0000,
		0xefffff00,
		0xef0000ff,
		0xef00ff00,
		0xef00ffff
	};

	protected Handler handler;

	protected String addr;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_test);

		bkView = (TextView) findViewById(R.id.bk_view);

		addr = getIntent().getStringExtra(EXTRA_NTP_ADDR);

		if (addr == null || addr.isEmpty()) {
			Log.e("test sync", "no address");
			startActivity(new Intent(SyncTestActivity.this, MainActivity.class));
			finish();
		} else {
			Log.w("test sync", "start");
			bkView.setText("syncing");

			EventBus.getDefault().register(this);
			SyncManager.getInstance().sync(addr, true);

			handler = new Handler();
		}

	}

	@Override protected void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);

		// stop the color switching loop
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void gotOffset(SyncEvent e) {
		Log.w("test sync", "end - start switching colors");
		long offset = SyncManager.getInstance().getCachedOffset(addr);

		bkView.setText("offset " + offset + " ms");

		handler.post(new NtpTimeRunnable(offset));
	}

	@Override public void onBackPressed() {
		startActivity(new Intent(SyncTestActivity.this, MainActivity.class));
		super.onBackPressed();
	}

	public void changeBkColor(long offset) {
		long serverT = System.currentTimeMillis() + offset;
		Log.d("test sync", "t=" + serverT);
		// Milliseconds within the second divided by 200 give an index from 0 to 4; for example, a
		// serverT ending in 345 picks index 1.
		int i = (int)(serverT % 1000) / 200 % tColors.length;
		bkView.setBackgroundColor(tColors[i]);
	}

	class NtpTimeRunnable implements Runnable {

		long offset;

		public NtpTimeRunnable(long offset) {
			this.offset = offset;
		}

		/**
		 * Aims for a run every 5 ms: if changeBkColor took 2 ms the next run waits 3 ms, and if it
		 * took 5 ms or more it waits a full 5.
		 */
		@Override public void run() {
			long rt = SystemClock.elapsedRealtime();

			changeBkColor(offset);

			long delay = SystemClock.elapsedRealtime() - rt;
			if (delay < 5) {
				handler.postDelayed(this, 5 - delay);
			} else {
				handler.postDelayed(this, 5);
			}
		}
	}

}
