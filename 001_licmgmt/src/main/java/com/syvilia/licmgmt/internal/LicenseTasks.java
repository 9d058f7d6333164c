/*
 * Builds periodic java.util.Timer jobs that watch an LM-X license: heartbeats to the server,
 * presence of a HASP dongle, and feature expiry. Each factory starts a new Timer and returns it,
 * so the caller owns it and cancels it. The heartbeat and dongle checks count consecutive
 * failures: below three they post a warning event through the license service, and from the third
 * on they pass the exception to the failure consumer, while a success resets the count. The
 * expiration check calls its consumer on every run that finds the feature expired.
 */
package com.syvilia.licmgmt.internal;

import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxHostid;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxStatus;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.internal.events.LicenseEvent;
import com.syvilia.licmgmt.internal.events.LicenseWarningEvent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Utils class for various timers that are used during license management. The
 * timers are retrieved by static methods of this class.
 *
 */
class LicenseTasks {

	/**
	 * Ninety seconds; the dongle and expiration periods copy this value once, at class
	 * initialization.
	 */
	private static long HEARTBEAT_PERIOD_MS = TimeUnit.SECONDS.toMillis(90);
	
	/**
	 * The first heartbeat or dongle check runs 30 s after creation.
	 */
	private static long TIMER_INITIAL_DELAY_MS = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Example: if every heartbeat fails, the runs at 30 s and 120 s post warnings, and the run at
	 * 210 s calls the failure consumer.
	 */
	private static final int TIMER_FAILURE_COUNT = 3;

	private static long DONGLE_PERIOD_MS = HEARTBEAT_PERIOD_MS;

	private static final long EXPIRATION_PERIOD_MS = HEARTBEAT_PERIOD_MS;

	static Timer createHeartbeatTask(Lmx lmx, String featureId, Consumer<LmxException> heartbeatFailed) {
		return scheduleTask(new HeartbeatTask(lmx, featureId, heartbeatFailed), TIMER_INITIAL_DELAY_MS, HEARTBEAT_PERIOD_MS);
	}

	static Timer createDongleTask(Lmx lmx, String dongleId, String featureId, Consumer<LmxException> dongleFailed) {
		return scheduleTask(new DongleTask(lmx, dongleId, featureId, dongleFailed), TIMER_INITIAL_DELAY_MS, DONGLE_PERIOD_MS);
	}

	static Timer createExpirationTask(Lmx lmx, String featureId, long delay, Consumer<LmxException> expired) {
		return scheduleTask(new ExpirationTask(lmx, featureId, expired), delay, EXPIRATION_PERIOD_MS);
	}

	/**
	 * Timer.schedule runs with fixed delay on the Timer's single background thread, which is not a
	 * daemon, so the returned Timer must be cancelled for that thread to end.
	 */
	private static Timer scheduleTask(TimerTask task, long delay, long period) {
		Timer timer = new Timer();
		timer.schedule(task, delay, period);
		return timer;
	}

	private static abstract class AbstractLicenseTask extends TimerTask {

		protected final Lmx lmx;
		protected final Consumer<LmxException> failed;

		private AbstractLicenseTask(Lmx lmx, Consumer<LmxException> failed) {
			this.lmx = lmx;
			this.failed = failed;
		}
	}

	private static class ExpirationTask extends AbstractLicenseTask {

		private final String featureId;

		public ExpirationTask(Lmx lmx, String featureId, Consumer<LmxException> expired) {
			super(lmx, expired);
			this.featureId = featureId;
		}

		@Override
		public void run() {
			// An expire time of -1 counts as expired; the consumer then receives a new exception
			// on every run until the timer is cancelled.
			if (lmx.getExpireTime(featureId) == -1) {
				failed.accept(new LmxException(LmxStatus.LMX_TOO_LATE_DATE, 0));
			}
		}
	}

	private static class DongleTask extends AbstractLicenseTask {

		private final String dongleId;
		private final String featureId;
		private int failures = 0;

		public DongleTask(Lmx lmx, String dongleId, String featureId, Consumer<LmxException> failed) {
			super(lmx, failed);
			this.dongleId = dongleId;
			this.featureId = featureId;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			try {
				// Finding the configured dongle among the host ids ends the run and clears the
				// failure count.
				for (LmxHostid lmxHostid : lmx.getHostid(LmxHostidType.LMX_HOSTID_DONGLE_HASPHL)) {
					if (dongleId.equals(lmxHostid.getValue())) {
						failures = 0;
						return;
					}
				}
				// A lookup that succeeds but lacks the configured dongle counts as a dongle
				// failure.
				dongleMissing(new LmxException(LmxStatus.LMX_DONGLE_ERROR, 0));
			} catch (LmxException e) {
				// Other LM-X errors are only logged; they neither count as a failure nor reset the
				// count.
				if (e.getErrorCode() == LmxStatus.LMX_DONGLE_ERROR) {
					dongleMissing(e);
				} else {
					LoggingHelper.error("Some unexpected %s occurred while checking dongle with ID '%s'", e,
							e.getClass().getSimpleName(), dongleId);
				}
			}
		}

		private void dongleMissing(LmxException exception) {
			// The count keeps growing past the limit, so each further failure calls the consumer
			// again until a check succeeds.
			if (++failures >= TIMER_FAILURE_COUNT) {
				this.failed.accept(exception);
			} else {
				// The warning carries the check interval in seconds (90), telling when the next
				// check is due.
				long intervalInSec = TimeUnit.MILLISECONDS.toSeconds(DONGLE_PERIOD_MS);
				LicenseEvent event = LicenseWarningEvent.createForSingleDongleFailure(exception, featureId,
						intervalInSec);
				((LicenseService) ILicenseService.INSTANCE).postEvent(event);
			}
		}

	}

	private static class HeartbeatTask extends AbstractLicenseTask {

		private final String featureId;

		private int failures = 0;

		public HeartbeatTask(Lmx lmx, String featureId, Consumer<LmxException> failed) {
			super(lmx, failed);
			this.featureId = featureId;
		}

		@Override
		public void run() {
			try {
				LoggingHelper.trace("Sending heartbeat to LM-X license server.");
				lmx.heartbeat(featureId);
				// The count is reset only here, by a successful heartbeat; failures is touched
				// only on the Timer's thread.
				failures = 0;
			} catch (LmxException e) {
				if (++failures >= TIMER_FAILURE_COUNT) {
					this.failed.accept(e);
				} else {
					long intervalInSec = TimeUnit.MILLISECONDS.toSeconds(HEARTBEAT_PERIOD_MS);
					LicenseEvent event = LicenseWarningEvent.createForSingleHeartbeatFailure(e, intervalInSec);
					((LicenseService) ILicenseService.INSTANCE).postEvent(event);
				}
			}
		}
	}

}
