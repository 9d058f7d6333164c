/*
 * Sends a heartbeat for one checked-out feature on a background java.util.Timer, and after
 * repeated consecutive failures hands control back to the owner through a supplied checkin
 * callback. The static factory builds the task and a dedicated timer, with the first run 30
 * seconds after creation and later runs every 2 minutes. The caller keeps the returned timer so it
 * can cancel it.
 */
package com.syvilia.licmgmt.core.lm.lmx;

import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxFeatureInfo;
import com.syvilia.licmgmt.core.LoggingHelper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

class HeartbeatTask extends TimerTask {

	private static long HEARTBEAT_PERIOD_MS = TimeUnit.MINUTES.toMillis(2);
	private static long HEARTBEAT_INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(30);
	private static int HEARTBEAT_FAILURE_COUNT = 2;
	private Lmx lmx;
	private LmxFeatureInfo featureInfo;
	private Runnable checkinRunnable;

	static Timer create(Lmx lmx, LmxFeatureInfo featureInfo, Runnable checkinRunnable) {
		TimerTask task = new HeartbeatTask(lmx, featureInfo, checkinRunnable);
		Timer timer = new Timer();
		timer.schedule(task, HEARTBEAT_INITIAL_DELAY_MS, HEARTBEAT_PERIOD_MS);

		return timer;
	}

	/**
	 * Counts consecutive failed heartbeats and is reset only by a success. With a threshold of 2,
	 * the first failure is tolerated and the second runs the callback. Each later failure runs it
	 * again while the timer keeps going.
	 */
	private int failures = 0;

	private HeartbeatTask(Lmx lmx, LmxFeatureInfo featureInfo, Runnable checkinRunnable) {
		this.lmx = lmx;
		this.featureInfo = featureInfo;
		this.checkinRunnable = checkinRunnable;
	}

	@Override
	public void run() {
		try {
			LoggingHelper.trace("Sending heartbeat to LM-X license server.");
			lmx.heartbeat(featureInfo.getFeatureName());
			failures = 0;
		} catch (LmxException e) {
			if (++failures >= HEARTBEAT_FAILURE_COUNT) {
				heartbeatFailed(e.getErrorStr());
			}
		}
	}

	private void heartbeatFailed(String error) {
		String reason = error != null && !error.trim().isEmpty() ? " Reason: " + error : ""; //$NON-NLS-1$ //$NON-NLS-2$

		LoggingHelper.error("Unable to connect to license server (heartbeat failed), performing a license checkin of: %s.%s\n", featureInfo.getFeatureName(), reason); //$NON-NLS-1$
		checkinRunnable.run();
	}
}
