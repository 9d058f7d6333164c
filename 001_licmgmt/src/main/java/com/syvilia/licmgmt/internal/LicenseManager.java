package com.syvilia.licmgmt.internal;

import com.google.common.collect.Lists;
import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxHostid;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxLicenseInfo;
import com.xformation.lmx.LmxLicenseType;
import com.xformation.lmx.LmxSettings;
import com.xformation.lmx.LmxStatus;
import com.syvilia.licmgmt.ILicenseChangedListener;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.LicenseStatus;
import com.syvilia.licmgmt.ServerSettings;
import com.syvilia.licmgmt.internal.events.LicenseErrorEvent;
import com.syvilia.licmgmt.internal.events.LicenseEvent;
import com.syvilia.licmgmt.internal.events.LicenseInfoEvent;
import com.syvilia.licmgmt.internal.events.LicenseWarningEvent;
import com.syvilia.licmgmt.internal.utils.DateUtils;
import com.syvilia.licmgmt.internal.utils.PathUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A license manager manages the license of a single feature. A license manager is created by its license service and controls the one specified feature.
 */
public final class LicenseManager implements ILicenseManager {

	private static final int YLM_DEFAULT_TRIAL_DAYS = 30;

	/**
	 * LM-X reads this timeout as seconds, passed as a string environment value.
	 */
	private static final String LMX_CONNECTION_TIMEOUT_SEC = "120";
	private static final String EARLY_CHECKIN_BORROWED_LICENSE = "-1";
	private static final String OPT_AUTO_RENEWABLE_BORROWING = "AUTO_RENEWABLE_BORROWING";
	private static final String LMX_BORROW = "LMX_BORROW";
	private static final String LMX_BORROW_FORCE_RETURN = "LMX_BORROW_FORCE_RETURN";
	private static final String LMX_CONNECTION_TIMEOUT = "LMX_CONNECTION_TIMEOUT";

	private final LicenseService service = (LicenseService) ILicenseService.INSTANCE;
	private final LicenseSettings settings = (LicenseSettings) service.getSettings();

	private Lmx lmx;
	private LicenseException currentError;
	private List<Timer> timers = new LinkedList<>();
	private boolean isEnabled = true;
	private boolean acquireRequested = false;
	private boolean expiresSoonReported = false;

	private final List<String> defaultLicensePaths;
	private final List<String> additionalLicensePaths;
	private String serverPath;

	private final String featureId;
	private final String featureVersion;
	private boolean checkedOut = false;
	private LicenseVersion licenseVersion;
	private final Set<ILicenseChangedListener> licenseStateChangeListeners = new HashSet<ILicenseChangedListener>();
	private StringBuilder licenseErrorMessageBuilder = new StringBuilder();

	private List<String> getLicensePaths() {
		return PathUtils.getLicensePaths(defaultLicensePaths, additionalLicensePaths, serverPath);
	}

	public void checkForUpdatedLicensePaths(List<String> additionalPaths) throws LicenseException {
		List<String> newDefaultPaths = PathUtils.getDefaultPaths();
		List<String> newAdditionalPaths = PathUtils.appendAdditionalPathsWithoutDuplicates(Lists.newArrayList(additionalLicensePaths), additionalPaths);
		String newServerPath = PathUtils.getServerPath(settings.getServerSettings());

		// Returns early when no component changed. The merged list is compared below as well, so
		// component changes that give the same effective path list cause no update either.
		if(additionalLicensePaths.equals(newAdditionalPaths) && Objects.equals(serverPath, newServerPath) && newDefaultPaths.equals(defaultLicensePaths)) {
			return;
		}

		List<String> oldLicensePaths = getLicensePaths();
		List<String> newLicensePaths = PathUtils.getLicensePaths(newDefaultPaths, newAdditionalPaths, newServerPath);
		if (oldLicensePaths.equals(newLicensePaths)) {
			return;
		}
	   	// The fields are updated only after the merged list is known to differ, and LM-X gets the
	   	// new search path afterwards.
	   	serverPath = newServerPath;

		defaultLicensePaths.clear();
		defaultLicensePaths.addAll(newDefaultPaths);

		additionalLicensePaths.clear();
		additionalLicensePaths.addAll(newAdditionalPaths);

		initLmxLicensePaths();

		LoggingHelper.info("License paths for %s updated from %s to %s.", featureId, oldLicensePaths, newLicensePaths);
	}

	/**
	 * Creates a license manager, which is intended to be used for the given feature.
	 *
	 * @param featureId              identifies the feature. Shall not be <code>null</code>.
	 * @param featureVersion         identifies the feature version, should be the highest needed version.
	 * @param additionalLicensePaths are additionally used beside the default environment variables.
	 *                               Allowed to be null -> just the default paths will be used.
	 * @throws LicenseException when the initialization failed.
	 */
	public LicenseManager(String featureId, String featureVersion, List<String> additionalLicensePaths) throws LicenseException {
		if (featureId == null) {
			throw new IllegalArgumentException("Feature spec code must not be null.");
		}
		if (featureVersion == null) {
			throw new IllegalArgumentException("Feature spec version must not be null.");
		}

		ServerSettings serverSettings = settings.getServerSettings();
		if (serverSettings.isEnabled()) {
			serverPath = PathUtils.getServerPath(serverSettings);
		}
		defaultLicensePaths = PathUtils.getDefaultPaths();
		this.additionalLicensePaths = additionalLicensePaths == null ? Lists.newArrayList() : Lists.newArrayList(additionalLicensePaths);

		this.featureId = featureId;
		this.featureVersion = featureVersion;

		// Arguments are verified before any native LM-X work is done.
		GeneralExceptionHelper.verifyLicensePaths(this.additionalLicensePaths);
		LicenseExceptionHelper.verifyFeatureId(featureId);
		LicenseExceptionHelper.verifyFeatureVersion(featureVersion);

		try {
			// Creation and init of the native LM-X handle are serialized across all managers
			// through the class lock.
			synchronized (LicenseManager.class) {
				lmx = new Lmx();
				lmx.init();
			}
		} catch (UnsatisfiedLinkError e) {
			if (LicenseService.DEBUG) {
				System.out.println("Maybe you missed to add VM argument like: -Djava.library.path=${project_loc:com.syvilia.licmgmt.lmx.win32.win32.x86_64}");
			}
			StringBuilder message = new StringBuilder("License manager cannot be created because LM-X platform-specific library cannot be loaded. ").append(e.getMessage());
			// A native library load failure is reported as a LicenseException rather than as an
			// Error.
			LicenseExceptionHelper.throwLicenseException(message.toString());
		} catch (LmxException e) {
			throw handleLmxException("Failed to initialize license manager", e);
		}
		// This runs after lmx is initialized, because the options are set on the LM-X handle.
		// licenseVersion is assigned last, and doCheckout() relies on it.
		initLmxLicensePaths();
		initLmxAutoTrial();
		this.licenseVersion = LicenseVersion.createLicenseVersion(featureVersion);
	}

	private void clearStatus() {
		clearLicenseMessages();
		currentError = null;
	}

	private void setCurrentError(LicenseException error) {
		currentError = error;
	}

	public String getFullErrorMessage() {
		return currentError != null ? currentError.getErrorMessage() : "";
	}

	public String getSimpleErrorMessage() {
		return currentError != null ? currentError.getSimpleErrorMessage() : "";
	}

	public LmxStatus getLmxStatus() {
		return currentError == null ? LmxStatus.LMX_SUCCESS : currentError.getStatus();
	}

	/**
	 * @return the license status message for all
	 */
	@Override
	public String getStatusMessage() {
		// Disabled takes precedence over every other state. A checked-out license reports valid
		// even if an error is recorded, and only without a checkout does a recorded error produce
		// the collected messages.
		if (!isEnabled()) {
			return STATUS_MESSAGE_DISABLED;
		} else {
			if (isCheckedOut()) {
				return STATUS_MESSAGE_VALID;
			} else if (currentError == null) {
				return STATUS_MESSAGE_NOT_CHECKED;
			} else {
				return licenseErrorMessageBuilder.toString();
			}
		}
	}

	/**
	 * @return a value object holding a snapshot of license relevant metadata
	 */
	@Override
	public LicenseStatus getLicenseStatus() {
		return LicenseStatus.create(this);
	}

	/**
	 * Sets the error message, if a license error has occurred.
	 *
	 * @param licenseErrorMessage the error message to set
	 */
	public void setLicenseErrorMessage(String licenseErrorMessage) {
		// Messages are kept without duplicates and separated by newlines. A message that is
		// already contained in the collected text, also as a substring, is skipped.
		if (licenseErrorMessage != null && !licenseErrorMessageBuilder.toString().contains(licenseErrorMessage)) {
			if (licenseErrorMessageBuilder.length() > 0) {
				licenseErrorMessageBuilder.append("\n");
			}
			licenseErrorMessageBuilder.append(licenseErrorMessage);
		}
	}

	/**
	 * Clears the license error messages collected so far.
	 */
	public void clearLicenseMessages() {
		licenseErrorMessageBuilder = new StringBuilder();
	}

	/**
	 * @return the feature id of the feature, according to the feature id in the license file.
	 */
	@Override
	public String getFeatureId() {
		return featureId;
	}

	/**
	 * @return The version of the product which should be used to check out license files.
	 */
	@Override
	public String getFeatureVersion() {
		return featureVersion;
	}

	/**
	 * @return the additional license files paths.
	 */
	public List<String> getAdditionalLicensePaths() {
		return Collections.unmodifiableList(additionalLicensePaths);
	}

	/**
	 * @param isEnabled the isEnabled to set
	 */
	public void setEnabled(boolean isEnabled) throws IllegalStateException {
		// Disabling is refused while the license is checked out, so a disabled manager never holds
		// a license.
		if (!isEnabled && isCheckedOut()) {
			throw new IllegalStateException("License is already checked-out, disabling is not possible!");
		}

		this.isEnabled = isEnabled;

		// Re-enabling retries a checkout only if acquire() was called and release() has not
		// succeeded since.
		if (this.acquireRequested && isEnabled) {
			LoggingHelper.info("License feature %s is now enabled and was acquired before while it was disabled; re-attempting to acquire it.", this.featureId);
			acquire();
		}
	}

	/**
	 * @return the isEnabled
	 */
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Stops all timer tasks and clears the settings.
	 */
	void shutdown() {
		stopAndRemoveTimerTasks();
		settings.clear();
	}

	void stopAndRemoveTimerTasks() {
		// iterate over a copy, as the timers are removed from the list inside the loop
		for (Timer timer : Lists.newArrayList(this.timers)) {
			timer.cancel();
			timer.purge();
			timers.remove(timer);
		}
	}

	/**
	 * Used to determine whether the feature of this license is dongle protected. See constant {@code LMX_HOSTID_DONGLE_HASPHL} for more information.
	 *
	 * @return <code>true</code> if the feature of this manager is dongle protected, <code>false</code> otherwise.
	 */
	public boolean isDongleLicense() {
		LmxFeatureInfo featureInfo = getFeatureInfo();

		if (featureInfo != null) {
			for (LmxHostid host : featureInfo.getClientLicenseHostid()) {
				if (LmxHostidType.LMX_HOSTID_DONGLE_HASPHL.equals(host.getHostidType())) {
					return true;
				}
			}
		}

		return false;
	}

	protected LmxStatus loadLicense() {
		try {
			// LMX_BORROW is set before every regular checkout, so a value left over from borrowing
			// or an early check-in is overwritten.
			if (settings.isAutoBorrowingEnabled()) {
				setEnv(LMX_BORROW, "1");
			} else {
				setEnv(LMX_BORROW, "0");
			}
			checkoutLicense(true);
		} catch (LicenseException e) {
			// error is handled in checkoutLicense(), so nothing to do.
		}
		// The result comes from the current error, so it reflects what checkoutLicense() recorded
		// even though its exception is swallowed.
		return getLmxStatus();
	}

	/**
	 * Marks this feature license to be kept for usage, or returns the current LicenseStatus, if it has been already checked-out.
	 * <p>
	 * <p>
	 * An acquired license gets checked in when the application terminates, or when {@link ILicenseManager#release()} is called.
	 * </p>
	 * <p>
	 * If it is a floating/named user/.. or also time-limited/event-limited-/.. license, which is not used at the moment -> it gets checked-out directly.
	 * </p>
	 *
	 * @return the result of the acquire operation.
	 */
	@Override
	public LmxStatus acquire() {
		// The request is recorded even when the feature is disabled, so that setEnabled(true) can
		// retry the acquire later.
		this.acquireRequested = true;

		if (!isCheckedOut()) {
			return loadLicense();
		} else if (getExpireTime() == -1) {
			// encounter an early check-in after a long-running license expired
			return updateLicense(false);
		}

		return LmxStatus.LMX_SUCCESS;
	}

	/**
	 * Releases this features license, if it has been checked-out.
	 *
	 * @return the result of the release operation
	 */
	@Override
	public LmxStatus release() {
		try {
			// A borrowed license has to be returned through unborrow() or unborrowAndRelease();
			// until then release() fails with LMX_BORROW_RETURN_ERROR.
			if (isBorrowed()) {
				String errorMsg = String.format("License %s is borrowed, please return it first.", featureId);
				throw handleErrorStatus(errorMsg, LmxStatus.LMX_BORROW_RETURN_ERROR);
			}
			releaseLicense(true);
		} catch (LicenseException e) {
			// error is handled in releaseLicense(), so nothing to do
			return e.getStatus();
		}
		// The acquire request is cleared only after a successful release.
		this.acquireRequested = false;
		return LmxStatus.LMX_SUCCESS;
	}

	private void releaseLicense(boolean notifyListeners) throws LicenseException {
		if (isCheckedOut()) {
			doCheckin(notifyListeners);
		}
	}

	/**
	 * Updates this feature license, with the same LM-X options as used initially (e.g. borrowing).
	 *
	 * @return the result of the update operation
	 */
	public LmxStatus updateLicense(boolean notifyListeners) {
		boolean wasCheckedOut = this.isCheckedOut();
		try {
			releaseLicense(notifyListeners);
			checkoutLicense(notifyListeners);
		} catch (LicenseException e) {
			return e.getStatus();
		} finally {
			//used to avoid additional toggle ({@link ILicenseChangedListener#notify(LicenseNotificationEvent, ILicenseManager)})
			if (wasCheckedOut && !isCheckedOut()) {
				notifyLicenseChanged(ILicenseChangedListener.LicenseNotificationEvent.LICENSE_NOT_AVAILABLE);
			}
		}
		return LmxStatus.LMX_SUCCESS;
	}

	/**
	 * Gets the expiration time expressed in hours.
	 *
	 * @return time in hours before expiration; 0 if license expires this hour, -1 if license expires this day, -2 if license never expires,
	 *         -3 if the license is not checked out
	 */
	@Override
	public int getExpireTime() {
		if (checkedOut) {
			return this.lmx.getExpireTime(featureId);
		} else {
			// -3 is returned without asking LM-X when this manager holds no checkout.
			return -3;
		}
	}

	/**
	 * @return <code>true</code> if this license feature is borrowed.
	 */
	@Override
	public boolean isBorrowed() {
		LmxFeatureInfo featureInfo = getFeatureInfo();
		if (featureInfo != null && featureInfo.getLicenseType() == LmxLicenseType.LMX_TYPE_BORROW) {
			return true;
		}

		return false;
	}

	/**
	 * Returns this borrowed feature license, meaning it is not kept for usage anymore after current process is terminated.
	 *
	 * @return status of the borrow returning.
	 * @see #unborrow()
	 */
	@Override
	public LmxStatus unborrowAndRelease() {
		try {
			// override borrowing time
			setEnv(LMX_BORROW, EARLY_CHECKIN_BORROWED_LICENSE);
			releaseLicense(true);
			return LmxStatus.LMX_SUCCESS;
		} catch (LicenseException e) {
			// error is handled in doCheckin(), so nothing to do
			return e.getStatus();
		}
	}

	/**
	 * Returns a borrowed license and checks the license out again.
	 *
	 * @return status of the borrow returning.
	 */
	@Override
	public LmxStatus unborrow() {
		try {
			// override borrowing time
			setEnv(LMX_BORROW, EARLY_CHECKIN_BORROWED_LICENSE);
			releaseLicense(false);
			checkoutLicense(false);
			return LmxStatus.LMX_SUCCESS;
		} catch (LicenseException e) {
			// the error gets already handled in doCheckin -> nothing to do here.
			return e.getStatus();
		}
	}

	/**
	 * Borrows a license feature for the time of hours specified.
	 *
	 * @param hours the hours to borrow
	 * @return the result of this borrow with duration of hours hours
	 */
	@Override
	public LmxStatus borrow(int hours) {
		// Hours must be at least 1. When a license is already held, they must not exceed its
		// maximum borrow hours.
		if (hours < 1) {
			throw new IllegalArgumentException("Hours to borrow a license cannot be less than 1");
		}
		boolean wasCheckedOut = isCheckedOut();
		try {
			if (wasCheckedOut) {
				int maxBorrowingHours = getFeatureInfo().getBorrowHours();
				if (maxBorrowingHours < hours) {
					throw new IllegalArgumentException(String.format("This license cannot be borrowed for %d hours, because max is %d hours", hours, maxBorrowingHours));
				} else {
					// another license is already on the system and needs to be returned.
					releaseLicense(false);
				}
			}

			// set borrowing time as environment variable
			setEnv(LMX_BORROW, String.valueOf(hours));
			LoggingHelper.info("License '%s' borrowed for %d hours", featureId, hours);

			// checkout new borrowed license, notification based on existing state
			checkoutLicense(!wasCheckedOut);

			// set back to default value
			setEnv(LMX_BORROW, "0");
		} catch (LicenseException e) {
			// the error gets already handled in doCheckout() or doCheckin(), nothing to do here.
			return e.getStatus();
		}
		return LmxStatus.LMX_SUCCESS;
	}

	/**
	 * Initializes LM-X automatic trial according to the {@link LicenseSettings}.
	 */
	private void initLmxAutoTrial() throws LicenseException {
		if (settings.isTrialEnabled()) {
			// Trial days are 30 when trials are enabled and 0 otherwise.
			setOption(LmxSettings.LMX_OPT_TRIAL_DAYS, YLM_DEFAULT_TRIAL_DAYS);
		} else {
			setOption(LmxSettings.LMX_OPT_TRIAL_DAYS, 0);
		}
	}

	/**
	 * Updates search paths for the LM-X lib with new license paths.
	 */
	private void initLmxLicensePaths() throws LicenseException {
		List<String> allPaths = getLicensePaths();
		// The paths are joined with the platform separator, for example "a;b" on Windows and "a:b"
		// on Unix-like systems.
		String paths = allPaths.stream().collect(Collectors.joining(File.pathSeparator));
		setOption(LmxSettings.LMX_OPT_LICENSE_PATH, paths);
	}

	/**
	 * Tries to check-out a specific feature license with the given options (if available).
	 * <p>
	 * Also starts the tasks to check connection to the license server and if the license has expired.
	 * </p>
	 */
	private void checkoutLicense(boolean notifyListeners) throws LicenseException {
		// A disabled feature is reported as LMX_VENDOR_DENY without contacting LM-X.
		if (isEnabled()) {
			doCheckout(notifyListeners);

			// auto-renewable borrowing
			boolean autoRenewableBorrowing = checkAutoRenewableBorrowing();
			if (autoRenewableBorrowing) {
				LmxFeatureInfo featureInfo = getFeatureInfo();
				int maxBorrowHours = featureInfo != null ? featureInfo.getBorrowHours() : 0;
				// force an early check-in of the borrowed license
				setEnv(LMX_BORROW, EARLY_CHECKIN_BORROWED_LICENSE);
				setEnv(LMX_BORROW_FORCE_RETURN, "1");
				doCheckin(false);

				// switch to max borrow hours and do checkout again
				setEnv(LMX_BORROW, String.valueOf(maxBorrowHours));
				setEnv(LMX_BORROW_FORCE_RETURN, "0");
				// doCheckin() has reset checkedOut to false, so this second doCheckout() does not
				// hit the already-checked-out shortcut.
				doCheckout(false);
			}
		} else {
			String errorMsg = String.format("The license feature '%s' is disabled and therefore can't be checked out", getFeatureId());
			throw handleErrorStatus(errorMsg, LmxStatus.LMX_VENDOR_DENY);
		}
	}

	/**
	 * Synchronized because timer callbacks and the API methods can both change the checkout state.
	 */
	private synchronized void doCheckout(boolean notifyListeners) throws LicenseException {
		if (isCheckedOut()) {
			LoggingHelper.debug("License feature '%s' with version V%d.%d is already aquired. Skipping checkout.", this.featureId, licenseVersion.getMajor(), licenseVersion.getMinor());
			return;
		}

		LoggingHelper.debug(
				new StringBuilder("Starting LMX license checkout with options: ").append(this.featureId)
						.append(", ").append(licenseVersion.getMajor())
						.append(", ").append(licenseVersion.getMinor())
						.append(", 1").toString());
		try {
			lmx.checkout(this.featureId, licenseVersion.getMajor(), licenseVersion.getMinor(), 1);

			// A successful checkout discards messages and errors collected by earlier attempts.
			clearStatus();
			checkForAlreadyExpiredTrialLicense();
		} catch (LmxException e) {
			switch (e.getErrorCode()) {
				case LMX_SOFTLIMIT:
					// The overuse case does not throw, so the checkout counts as successful, but
					// the error set here is kept because clearStatus() was skipped. acquire() then
					// returns LMX_SOFTLIMIT while isCheckedOut() is true, and getStatusMessage()
					// reports the valid status.
					handleErrorStatus("Soft limit exceeded -> LICENSE OVERUSE detected.", e.getErrorCode());
					service.postEvent(LicenseWarningEvent.create("License Overuse detected for '" + featureId + "'!", "Request exceeds the number of purchased licenses available. Please consider to buy additional licenses."));
					break;
				case LMX_SINGLE_LOCK:
					throw handleErrorStatus("License server limitation on number of borrowed features exceeded", e.getErrorCode());
				default:
					throw handleLmxException("Failed to check out license", e, () -> LicenseErrorEvent.createForFailedCheckout(this));
			}
		}

		LoggingHelper.debug("LMX license checkout complete.");
		// The connection timeout and the timers are set up before checkedOut is set, so listeners
		// notified below see the tasks in place.
		initConnectionTimeout();
		startTimerTasks();

		LoggingHelper.info("License checkout performed for %s", this.featureId);
		boolean notifyNeeded = setCheckedOut(true);
		if (notifyNeeded && notifyListeners) {
			notifyLicenseChanged(ILicenseChangedListener.LicenseNotificationEvent.LICENSE_AVAILABLE);
		}
		service.postEvent(LicenseInfoEvent.createForSuccessfulCheckout(this));
		// Reported at most once for the lifetime of this manager, because the flag is never reset.
		if (!this.expiresSoonReported && willExpireSoon()) {
			service.postEvent(LicenseWarningEvent.createForSoonExpiringLicense(this));
			this.expiresSoonReported = true;
		}
	}

	/**
	 * Works around unexpected trial sessions on remote license servers.
	 */
	private void checkForAlreadyExpiredTrialLicense() throws LmxException {
		LmxFeatureInfo myFeatureInfo = getFeatureInfo();
		// Only trial checkouts need this check; all other license types return right away.
		if (myFeatureInfo == null || myFeatureInfo.getLicenseType() != LmxLicenseType.LMX_TYPE_TRIAL) {
			// we are only interested in trial licenses
			return;
		}

		long start = System.currentTimeMillis();
		try {
			for (LmxLicenseInfo licenseInfo : getLicenseInfos()) {
				for (LmxFeatureInfo featureInfo : licenseInfo.getFeatures()) {
					if (isExpiredTrialWithLowerVersion(myFeatureInfo, featureInfo)) {
						// This is thrown after lmx.checkout() has returned, so the catch in
						// doCheckout() handles it through its default branch, as a failed checkout
						// with LMX_TOO_LATE_DATE; checkedOut stays false.
						throw new LmxException(LmxStatus.LMX_TOO_LATE_DATE, 0L);
					}
				}
			}
		} finally {
			if (LicenseService.DEBUG) {
				long duration = System.currentTimeMillis() - start;
				System.out.println(new StringBuilder("LicenseManager.checkForAlreadyExpiredTrialLicense() took ").append(duration).append("ms.").toString());
			}
		}
	}

	/**
	 * @return <code>true</code> iff {@code maybeExpiredTrial} is an expired trial license whose feature name differs from the one of
	 *         {@code thisFeatureInfo} and whose version is the same or lower.
	 */
	private boolean isExpiredTrialWithLowerVersion(LmxFeatureInfo maybeExpiredTrial, LmxFeatureInfo thisFeatureInfo) {
		if (maybeExpiredTrial.getLicenseType() != LmxLicenseType.LMX_TYPE_TRIAL) {
			// we are only interested in trial licenses
			return false;
		} else if (maybeExpiredTrial == thisFeatureInfo) {
			// I'm not interested in myself at this moment
			return false;
		} else if (maybeExpiredTrial.getFeatureName().equals(thisFeatureInfo.getFeatureName())) {
			// this is another trial for the same feature, so no business for us here
			return false;
		} else if (maybeExpiredTrial.getMajorVer() > thisFeatureInfo.getMajorVer()) {
			// is another trial for a different, more recent major version, so no business for us here
			return false;
		} else if (maybeExpiredTrial.getMajorVer() == thisFeatureInfo.getMajorVer() && maybeExpiredTrial.getMinorVer() > thisFeatureInfo.getMinorVer()) {
			// is another trial for the same major version but a more recent minor version
			return false;
		}

		// another trial with the same major, same/lower minor version -> so let's check if that trial is expired
		Date expirationDate = DateUtils.convertActualExpireTime(maybeExpiredTrial.getActualExpireTime());
		Date now = new Date();

		// The trial counts as expired from its expiry date onwards; before that it is ignored.
		if (now.before(expirationDate)) {
			// not yet expired -> no need to worry
			return false;
		}

		// maybeExpiredTrial is an expired trial
		return true;
	}

	/**
	 * @return <code>true</code> iff this feature will expire soon, e.g. {@link LicenseSettings#getDaysToNotifySoonExpiringLicenses()} is set to seven days and
	 * this feature expires in exact seven days or less. Returns <code>false</code> for licenses that never expire.
	 */
	private boolean willExpireSoon() {
		int expireTime = getExpireTime();
		if (expireTime == -2) {
			return false;
		}

		// Days are converted to hours to match getExpireTime(). With 7 days the limit is 168: an
		// expire time of 168 is soon, 169 is not. The codes 0 and -1 (expires this hour or day)
		// always count as soon, and -2 (never expires) is excluded above.
		int notifyExpiringTime = settings.getDaysToNotifySoonExpiringLicenses() * 24;

		if (notifyExpiringTime >= expireTime) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets, via LM-X specific environment variable, after what timeout the license is being returned to the network pool (if no connection could be established with the
	 * license server).
	 */
	private void initConnectionTimeout() throws LicenseException {
		setEnv(LMX_CONNECTION_TIMEOUT, LMX_CONNECTION_TIMEOUT_SEC);
	}

	/**
	 * Starts all needed tasks, e.g. to check a network connection and if a license has expired.
	 */
	private void startTimerTasks() throws LicenseException {
		LmxFeatureInfo featureInfo = getFeatureInfo();

		// heartbeat only needed for network licenses
		if (LmxLicenseType.LMX_TYPE_NETWORK.equals(featureInfo.getLicenseType())) {
			timers.add(LicenseTasks.createHeartbeatTask(lmx, featureId, e -> {
				handleTimerFailure(e, "Unable to connect to license server (heartbeat failed), performing a license checkin of: %s.%s\n", () -> LicenseErrorEvent.createForLastFailedHeartbeat(this));
			}));
		}

		// Dongle, if necessary
		for (LmxHostid host : featureInfo.getClientLicenseHostid()) {
			if (LmxHostidType.LMX_HOSTID_DONGLE_HASPHL.equals(host.getHostidType())) {
				timers.add(LicenseTasks.createDongleTask(lmx, host.getValue(), featureId, e -> {
					handleTimerFailure(e, "Dongle failure, performing a license checkin of: %s.%s\n", () -> LicenseErrorEvent.createForFailedDongle(this));
				}));
			}
		}

		// Expiration task, every positive, as well as zero expiration time (less than one full hour left,
		// which would result in: 0 full hours)
		int expireTimeInHours = lmx.getExpireTime(featureId);
		if (expireTimeInHours >= 0) {
			long delay = (expireTimeInHours == 0) ? TimeUnit.MINUTES.toMillis(1) : TimeUnit.HOURS.toMillis(expireTimeInHours);
			timers.add(LicenseTasks.createExpirationTask(lmx, featureId, delay, e -> {
				handleTimerFailure(e, "License expired, performing a license checkin of: %s.%s\n", () -> LicenseErrorEvent.createForExpiredFeature(this));
			}));
		}
	}

	private void handleTimerFailure(LmxException e, String errorMsg, Supplier<LicenseEvent> event) {
		// A timer can fire after the license was already checked in by another path; in that case
		// there is nothing to return and no error is reported.
		if (!isCheckedOut()) {
			return;
		}

		String msg = String.format(errorMsg, featureId, e.getErrorStrSimple());
		try {
			LoggingHelper.trace(msg);
			// The check-in runs before the error is recorded because doCheckin() calls
			// clearStatus() on success, which would otherwise wipe the error set below.
			doCheckin(true);
		} catch (LicenseException e1) {
			// error is handled in doCheckin(), so nothing to do
		}
		handleLmxException(msg, e, event);
	}

	/**
	 * @return <code>true</code> iff auto-renewable borrowing has been found and process gets released/checked-out again.
	 */
	private boolean checkAutoRenewableBorrowing() throws LicenseException {
		// The feature options must equal the option name exactly; a longer option string does not
		// match.
		boolean isAutoRenewableBorrowingEnabled = OPT_AUTO_RENEWABLE_BORROWING.equals(getFeatureInfo().getOptions());

		if (isAutoRenewableBorrowingEnabled && !settings.isAutoBorrowingEnabled()) {
			// The license that was just checked out is given back before the error is raised, so
			// nothing stays held when auto-borrowing is off.
			releaseLicense(true);

			String errorMsg = String.format("License for feature '%s' requires 'auto-borrowing' to be enabled", featureId);
			service.postEvent(LicenseErrorEvent.createForFailedCheckout(this));
			throw handleErrorStatus(errorMsg, LmxStatus.LMX_NOT_BORROWED);
		}
		return isAutoRenewableBorrowingEnabled;
	}

	/**
	 * Stops all tasks and check-ins this feature license.
	 */
	private void doCheckin(boolean notifyListeners) throws LicenseException {
		// stop possible running tasks
		for (Timer timer : timers) {
			timer.cancel();
		}
		timers.clear();

		try {
			// LM-X check-in
			lmx.checkin(featureId, 0);
			clearStatus();
		} catch (LmxException e) {
			// If LM-X no longer reports the feature after the failure, the license is treated as
			// returned, and the event posted is the successful-check-in warning.
			boolean checkinSuccessful = getFeatureInfo() == null;
			Supplier<LicenseEvent> checkinFailureEvent = () -> checkinSuccessful ? LicenseWarningEvent.createForSuccessfulCheckin(this) : LicenseWarningEvent.createForFailedCheckin(this);
			throw handleLmxException("Failed to check in license", e, checkinFailureEvent);
		}

		LoggingHelper.info("License checked in for feature %s", featureId);
		boolean notifyNeeded = setCheckedOut(false);
		if (notifyNeeded && notifyListeners) {
			notifyLicenseChanged(ILicenseChangedListener.LicenseNotificationEvent.LICENSE_NOT_AVAILABLE);
		}
		service.postEvent(LicenseInfoEvent.createForSuccessfulCheckin(this));
	}

	/**
	 * @return <code>true</code> iff checkout-state of the licence changed
	 */
	private boolean setCheckedOut(boolean checkedOut) {
		// XOR is true only when the state flips, so repeating the same state never notifies
		// listeners twice.
		boolean changed = (this.checkedOut ^ checkedOut);
		this.checkedOut = checkedOut;
		return changed;
	}

	/**
	 * @return <code>true</code> if this license feature is acquired at the moment.
	 */
	@Override
	public boolean isCheckedOut() {
		return checkedOut;
	}

	/**
	 * @return <code>true</code> if this license feature was acquired before and therefore tried to be checked out again when it gets re-enabled.
	 * @see #setEnabled(boolean)
	 */
	public boolean isAcquireRequested() {
		return acquireRequested;
	}

	/**
	 * @return <code>true</code> if this feature manager is for a trial license.
	 */
	@Override
	public boolean isTrial() {
		LmxFeatureInfo featureInfo = getFeatureInfo();
		if (featureInfo != null && featureInfo.getLicenseType() == LmxLicenseType.LMX_TYPE_TRIAL) {
			return true;
		}

		return false;
	}

	/**
	 * Sets a LM-X specific environment variable.
	 */
	private void setEnv(String name, String value) throws LicenseException {
		checkArgumentsNotNull(name, value);
		if (name.trim().isEmpty()) {
			throw new IllegalArgumentException("Name of the environment variable cannot be empty!");
		}

		try {
			// LM-X takes the variable as a single "NAME=value" string, for example
			// "LMX_BORROW=24".
			lmx.putEnv(new StringBuilder(name).append("=").append(value).toString());
			LoggingHelper.debug(new StringBuilder("Environment variable set: '").append(name).append("'='").append(value).append("'").toString());
		} catch (LmxException e) {
			String errorMessage = String.format("Failed to set LM-X specific environment variable '%s' to '%s'", name, value);
			throw handleLmxException(errorMessage, e);
		}
	}

	/**
	 * Sets a LM-X option setting to the given value of type <code>string</code>.
	 */
	private void setOption(LmxSettings setting, String value) throws LicenseException {
		checkArgumentsNotNull(setting, value);
		try {
			this.lmx.setOption(setting, value);
		} catch (LmxException e) {
			String errorMessage = String.format("Failed to set LM-X specific option '%s' to '%s'", setting, value);
			throw handleLmxException(errorMessage, e);
		}
		LoggingHelper.debug("LMX option '%s' set to '%s'", setting, value);
	}

	/**
	 * Sets a LM-X option setting to the given value of type <code>int</code>.
	 */
	private void setOption(LmxSettings setting, int value) throws LicenseException {
		// The int is boxed here, so only a null setting can fail this check.
		checkArgumentsNotNull(setting, value);
		try {
			this.lmx.setOption(setting, value);
		} catch (LmxException e) {
			String errorMessage = String.format("Failed to set LM-X specific option '%s' to '%s'", setting, value);
			throw handleLmxException(errorMessage, e);
		}
		LoggingHelper.debug("LMX option '%s' set to: '%d'", setting, value);
	}

	private void checkArgumentsNotNull(Object name, Object value) {
		if (name == null || value == null) {
			throw new IllegalArgumentException("Arguments cannot be null!");
		}
	}

	@Override
	public LmxFeatureInfo getFeatureInfo() {
		try {
			// Any LM-X error, for example when the feature is not checked out, yields null;
			// callers treat null as no license information.
			return lmx.getFeatureInfo(featureId);
		} catch (LmxException ignore) {

		}
		return null;
	}

	/**
	 * @return list of all {@link LmxLicenseInfo}s currently active from any available license file
	 */
	@Override
	public List<LmxLicenseInfo> getLicenseInfos() {
		try {
			// On an LM-X error an empty list is returned, so loops over the result simply do
			// nothing.
			return lmx.getLicenseInfo();
		} catch (LmxException e) {
			LoggingHelper.warn("Error when getting LicenseInfos", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Removes a {@link ILicenseChangedListener} from this {@link ILicenseManager} that will be notified whenever the {@link #isCheckedOut() checkout-state} of this
	 * {@link ILicenseManager} changed.
	 *
	 * @param listener the listener to remove
	 * @return <code>true</code> for successful removals, <code>false</code> otherwise
	 */
	@Override
	public boolean removeListener(ILicenseChangedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Arguments must not be null");
		}
		return this.licenseStateChangeListeners.remove(listener);
	}

	/**
	 * Adds a {@link ILicenseChangedListener} to this {@link ILicenseManager} that will be notified whenever the {@link #isCheckedOut() checkout-state} of this {@link ILicenseManager} changed.
	 *
	 * @param listener the listener to add
	 * @return <code>true</code> if and only if this listener was not already registered
	 */
	@Override
	public boolean addListener(ILicenseChangedListener listener) {
		return this.licenseStateChangeListeners.add(listener);
	}

	private void notifyLicenseChanged(ILicenseChangedListener.LicenseNotificationEvent event) {
		// Each listener is notified in isolation, so an exception in one does not stop the others.
		for (ILicenseChangedListener listener : licenseStateChangeListeners) {
			notifyListener(listener, event);
		}
	}

	private void notifyListener(ILicenseChangedListener listener, ILicenseChangedListener.LicenseNotificationEvent event) {
		try {
			listener.notify(event, this);
		} catch (Exception e) {
			StringBuilder msgBuilder = new StringBuilder("An exception occurred while notifying listener '")
					.append(listener)
					.append("' about event ")
					.append(event)
					.append(" for: ")
					.append(this);
			LoggingHelper.error(msgBuilder.toString(), e);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName())
				.append(" [featureId=")
				.append(featureId)
				.append(", featureVersion=")
				.append(featureVersion)
				.append(", licensePaths=")
				.append(getLicensePaths())
				.append("]")
				.toString();
	}

	/**
	 * The error is recorded as the current error; the caller decides whether to throw the returned
	 * exception.
	 */
	private LicenseException handleErrorStatus(String errorMsg, LmxStatus status) {
		setLicenseErrorMessage(errorMsg);
		LoggingHelper.warn(errorMsg);
		LicenseException licenseException = new LicenseException(errorMsg, status);

		setCurrentError(licenseException);
		return licenseException;
	}

	/**
	 * The event is created once the error is set, as it reports the error.
	 */
	private LicenseException handleLmxException(String message, LmxException exception, Supplier<LicenseEvent> event) {
		// The event is built only after the error is recorded, so it can report it.
		LicenseException licenseException = handleLmxException(message, exception);
		service.postEvent(event.get());
		return licenseException;
	}

	private LicenseException handleLmxException(String message, LmxException lmxException) {
		// Only the short LM-X text goes into the user-facing messages; the full text is logged and
		// kept in the exception.
		setLicenseErrorMessage(lmxException.getErrorStrSimple());

		String fullErrorMessage = (new StringBuilder(message).append(": ").append(lmxException.getErrorStr())).toString();
		LicenseException licenseException = new LicenseException(fullErrorMessage, lmxException);
		LoggingHelper.error(fullErrorMessage);

		setCurrentError(licenseException);
		return licenseException;
	}
}
