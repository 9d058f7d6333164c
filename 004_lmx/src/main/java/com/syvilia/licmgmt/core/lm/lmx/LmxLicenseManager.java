/*
 * Wraps an LM-X client instance that checks a single feature out and in, and tracks whether the
 * feature is held in a checkedOut flag that several queries consult. The constructor initializes
 * the library and pushes license paths, trial days and server discovery into it. Checkout then
 * happens lazily through checkLicense, or explicitly through borrowLicense. Borrowing is steered
 * by the LMX_BORROW environment value, which is written right before each checkout or checkin. For
 * network licenses, each checkout starts a heartbeat timer whose failure callback may check the
 * license in, under the same instance lock as the synchronized methods.
 */
package com.syvilia.licmgmt.core.lm.lmx;

import com.xformation.lmx.LmxHostid;
import com.xformation.lmx.LmxHostidType;
import com.xformation.lmx.LmxSettings;
import com.xformation.lmx.Lmx;
import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxFeatureInfo;
import com.syvilia.licmgmt.core.BasicFeatureInfo;
import com.syvilia.licmgmt.core.BasicLicenseException;
import com.syvilia.licmgmt.core.CoreLicenseUtils;
import com.syvilia.licmgmt.core.LicenseVersion;
import com.syvilia.licmgmt.core.LoggingHelper;
import com.syvilia.licmgmt.core.lm.AbstractLicenseManager;
import com.syvilia.licmgmt.core.lm.internal.helper.GeneralExceptionHelper;
import com.syvilia.licmgmt.core.lm.lmx.internal.LmxLicenseExceptionHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.stream.Collectors;

/** Implementation of sophisticated license management for LM-X based licenses */
public final class LmxLicenseManager extends AbstractLicenseManager {

	/**
	 * Written as the LMX_CONNECTION_TIMEOUT environment value after each successful checkout, not
	 * at construction.
	 */
	private static final String LMX_CONNECTION_TIMEOUT_SEC = "120"; //$NON-NLS-1$
	/**
	 * Borrow value written before each checkin in releaseLicense. The next checkout path writes
	 * LMX_BORROW again before checking out.
	 */
	private static final String EARLY_CHECKIN_BORROWED_LICENSE = "-1"; //$NON-NLS-1$
	/**
	 * Compared for exact equality with the whole options string of the feature, so a feature
	 * carrying further options alongside this one does not match.
	 */
	private static final String OPT_AUTO_RENEWABLE_BORROWING = "AUTO_RENEWABLE_BORROWING"; //$NON-NLS-1$
	private static final String LMX_BORROW = "LMX_BORROW"; //$NON-NLS-1$
	private static final String LMX_AUTOMATIC_SERVER_DISCOVERY = "LMX_AUTOMATIC_SERVER_DISCOVERY"; //$NON-NLS-1$
	private static final String LMX_CONNECTION_TIMEOUT = "LMX_CONNECTION_TIMEOUT"; //$NON-NLS-1$

	/** Define all license types of an LMX license */
	public enum LMX_LICENSE_TYPE {

		/** Node-locked license */
		LMX_TYPE_LOCAL,

		/** Floating network license */
		LMX_TYPE_NETWORK,

		/** Borrowed license */
		LMX_TYPE_BORROW,

		/** Grace license */
		LMX_TYPE_GRACE,

		/** Trial license */
		LMX_TYPE_TRIAL
	}

	/** lmx instance */
	private Lmx lmx;
	/**
	 * Timer of the current network checkout, or null. It is replaced on each network checkout and
	 * cleared on checkin, and the heartbeat callback uses it to tell whether it still belongs to
	 * the live checkout.
	 */
	private Timer heartbeatTimer;
	private boolean checkedOut = false;

	/**
	 * @deprecated See {@link #isNodeLocked()} which is determined by using the LM-X API.
	 */
	@Deprecated
	private LicenseVersion licenseVersion;

	/**
	 * Performs the Init() on {@link Lmx} instance and initializes the license path. Important basic configurations are
	 * done here.
	 */
	public LmxLicenseManager(String[] additionalLicenseFilePaths, String featureSpecCode, String featureSpecVersion) throws BasicLicenseException {
		super(additionalLicenseFilePaths, featureSpecCode, featureSpecVersion);
		GeneralExceptionHelper.verifyLicensePaths(additionalLicenseFilePaths);
		LmxLicenseExceptionHelper.verifyFeatureSpecCode(featureSpecCode);
		LmxLicenseExceptionHelper.verifyFeatureVersion(featureSpecVersion);

		try {
			// Creation and init run under the class-wide lock that doCheckout also takes, so
			// across all managers the library is never initialized and checked out at the same
			// time.
			synchronized (LmxLicenseManager.class) {
				lmx = new Lmx();
				lmx.init();
			}
		} catch (LmxException e) {
			LmxLicenseExceptionHelper.throwLicenseException("Failed to initialize license manager.", featureSpecCode, e);
		}

		// These settings reach the freshly initialized instance before any checkout. The
		// connection timeout is left to doCheckout instead.
		initLicensePaths(additionalLicenseFilePaths);
		initAutoTrial();
		initAutoDiscovery();
		// Supplies the major and minor numbers sent with every checkout.
		licenseVersion = CoreLicenseUtils.getLicenseVersion(featureSpecVersion);
	}

	//////////////////////////////////////
	/* POUBLIC METHODS */
	//////////////////////////////////////

	/**
	 * Triggers an automatic license checkout.
	 */
	protected void loadLicense() throws BasicLicenseException {
		// Auto-borrowing maps to LMX_BORROW 1, otherwise 0. checkoutLicense may later replace this
		// value for auto-renewable features.
		if (isAutoBorrowingEnabled()) {
			setEnv(LMX_BORROW, "1"); //$NON-NLS-1$
		} else {
			setEnv(LMX_BORROW, "0"); //$NON-NLS-1$
		}

		checkoutLicense();
	}

	public boolean isPersonalLicense() throws BasicLicenseException {
		checkLicense();

		String userName = getUserName();
		// A null or empty user name gives false without looking at any hostid.
		if (userName != null && !userName.isEmpty()) {
			// Returns true only when some client hostid of the feature is a user-name hostid whose
			// value equals the local user name exactly.
			for (LmxHostid hostid : getFeatureInfo().getClientLicenseHostid()) {
				if (hostid.getHostidType() == LmxHostidType.LMX_HOSTID_USERNAME && userName.equals(hostid.getValue())) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isNodeLocked() throws BasicLicenseException {
		checkLicense();

		int hostidActualMatchRate = getFeatureInfo().getHostidActualMatchRate();
		// A match rate above 50 counts as node-locked, so 51 gives true and 50 gives false.
		if (hostidActualMatchRate > 50) {
			return true;
		}

		return false;
	}

	/**
	 * Checks out lazily on first use. Because the method is synchronized, two concurrent callers
	 * cannot both start a checkout here.
	 */
	public synchronized void checkLicense() throws BasicLicenseException {
		if (!isCheckedOut()) {
			loadLicense();
		}
	}

	/** checks the current license back in, so it can be used by another node/user. */
	public synchronized void releaseLicense() throws BasicLicenseException {
		if (isCheckedOut()) {
			// Nothing here restores LMX_BORROW after checkin. Later checkouts rely on loadLicense,
			// borrowLicense or checkoutLicense writing it again.
			setEnv(LMX_BORROW, EARLY_CHECKIN_BORROWED_LICENSE);
			doCheckin();
		}
	}

	public boolean isExpired() {
		// Needs no checkout. An expire time of -1 from the library for the feature code counts as
		// expired.
		int lmxExpired = -1;
		if (lmx.getExpireTime(featureSpecCode) == lmxExpired) {
			return true;
		}
		return false;
	}

	public int getExpireTime() {
		return lmx.getExpireTime(featureSpecCode);
	}

	public boolean featureWillExpireWithDays(int days) throws BasicLicenseException {
		if (days < 0) {
			throw new IllegalArgumentException("days until expire has to be greater or equal zero");
		}

		// Unlike checkLicense, this does no lazy checkout; an unchecked license goes to the
		// exception helper.
		if (!isCheckedOut()) {
			LmxLicenseExceptionHelper.throwLicenseException(String.format("License for feature '%s' is not initialized.", featureSpecCode));
		}

		int expireTimeInHours = lmx.getExpireTime(featureSpecCode);
		int hoursInDay = 24;
		// Divides by 24 rounding up for non-negative values: 25 gives (25+23)/24 = 2, 24 gives 1,
		// and 0 gives 0. The expired value -1 gives 22/24 = 0, so it also passes the range check
		// below.
		int expireInDays = (expireTimeInHours + hoursInDay - 1) / hoursInDay; //round up to nearest number directly
		if (expireInDays >= 0 && expireInDays <= days) {
			return true;
		}

		return false;

	}

	public BasicFeatureInfo getLicenseDetails() throws BasicLicenseException {
		if (!isCheckedOut()) {
			LmxLicenseExceptionHelper.throwLicenseException(String.format("License for feature '%s' is not initialized.", featureSpecCode));
		}

		LmxFeatureInfo featureInfo = getFeatureInfo();
		if (featureInfo == null) {
			LmxLicenseExceptionHelper.throwLicenseException(String.format("License for feature '%s' is not initialized.", featureSpecCode));
		}

		try {
			return new com.syvilia.licmgmt.core.lm.lmx.internal.LmxFeatureInfo(lmx, featureInfo);
		} catch (LmxException e) {
			LmxLicenseExceptionHelper.throwLicenseException("Error when trying to get more details", featureSpecCode, e);
		}
		// Reached only if the exception helper returns without throwing.
		return null;
	}

	/** adapts the network license to be borrowed through a certain number of hours */
	public synchronized void borrowLicense(int actualBorrowingHours) throws BasicLicenseException {
		if (actualBorrowingHours < 1) {
			throw new IllegalArgumentException("Hours to borrow a license cannot be less than 1.");
		}

		// Any existing checkout, borrowed or not, is checked in first, so the next checkout runs
		// with the new LMX_BORROW value.
		if (isCheckedOut()) {
			releaseLicense();
		}

		setEnv(LMX_BORROW, String.valueOf(actualBorrowingHours));
		checkoutLicense();
	}

	/////////////////////////////////
	/* INITIALIZE */
	////////////////////////////////

	private void initAutoTrial() throws BasicLicenseException {
		if (isTrialEnabled()) {
			// The trial is 30 days when enabled and 0 otherwise, set through the int overload.
			setOption(LmxSettings.LMX_OPT_TRIAL_DAYS, 30);
		} else {
			setOption(LmxSettings.LMX_OPT_TRIAL_DAYS, 0);
		}
	}

	private void initAutoDiscovery() throws BasicLicenseException {
		if (isAutoServerDiscoveryEnabled()) {
			setEnv(LMX_AUTOMATIC_SERVER_DISCOVERY, "1"); //$NON-NLS-1$
		} else {
			// Disabling writes an empty value, which setEnv accepts because it rejects only blank
			// names.
			setEnv(LMX_AUTOMATIC_SERVER_DISCOVERY, ""); //$NON-NLS-1$
		}
	}

	private void initConnectionTimeout() throws BasicLicenseException {
		setEnv(LMX_CONNECTION_TIMEOUT, LMX_CONNECTION_TIMEOUT_SEC);
	}

	private void initLicensePaths(String[] additionalLicenseFileLocations) throws BasicLicenseException {
		if (additionalLicenseFileLocations != null && additionalLicenseFileLocations.length != 0) {
			// Paths are joined with the platform path separator, so a and b become a:b on Unix.
			// With null or no paths the option is left unset.
			String licensePathsString = Arrays.stream(additionalLicenseFileLocations).collect(Collectors.joining(File.pathSeparator));
			setOption(LmxSettings.LMX_OPT_LICENSE_PATH, licensePathsString);
		}
	}

	//////////////////////////////
	/* PLATFORM LM-X SPECIFIC */
	////////////////////////////

	/**
	 * Checkout a license
	 * 
	 * @throws BasicLicenseException
	 *             occurs when checkout fails.
	 */
	private void checkoutLicense() throws BasicLicenseException {
		doCheckout();

		// For auto-renewable features, the first checkout only serves to read the borrow hours.
		// The license is then released and checked out again, borrowed for that many hours.
		if (isAutoRenewableBorrowing()) {
			int maxBorrowHours = getFeatureInfo().getBorrowHours();

			// releaseLicense writes the -1 borrow value and checks in, which also cancels any
			// heartbeat, before the borrowed checkout.
			releaseLicense();

			setEnv(LMX_BORROW, String.valueOf(maxBorrowHours));
			doCheckout();
		}
	}

	private void doCheckout() throws BasicLicenseException {
		LoggingHelper.debug("Starting LMX license checkout with options: " + featureSpecCode + ", " + licenseVersion.getMajor() + ", " + licenseVersion.getMinor() + ", " + 1);

		try {
			synchronized (LmxLicenseManager.class) {
				lmx.checkout(featureSpecCode, licenseVersion.getMajor(), licenseVersion.getMinor(), 1);
			}

		} catch (LmxException e) {
			LmxLicenseExceptionHelper.throwLicenseException("Failed to check out license.", featureSpecCode, e);
		}

		LoggingHelper.debug("LMX license checkout complete.");
		// The checked-out flag, timeout and heartbeat are set only after the checkout call did not
		// throw.
		setCheckedOut(true);
		LoggingHelper.info("License checkout performed for %s", featureSpecCode); //$NON-NLS-1$
		initConnectionTimeout();
		startHeartbeatTask();
	}

	private void startHeartbeatTask() throws BasicLicenseException {
		// Only network licenses get a heartbeat. An unknown type maps to null, which equals here
		// treats as not network.
		if (LMX_LICENSE_TYPE.LMX_TYPE_NETWORK.equals(getLicenseType())) {
			// The one-element array lets the callback compare the field against the timer it was
			// created for. It is assigned after create returns, and the first run comes 30 seconds
			// later.
			final Timer[] timer = new Timer[1];
			heartbeatTimer = timer[0] = HeartbeatTask.create(lmx, getFeatureInfo(), () -> {
				// Runs on the timer thread but takes the same instance lock as the synchronized
				// methods, so a heartbeat checkin cannot interleave with checkLicense,
				// releaseLicense or borrowLicense.
				synchronized (this) {
					try {
						// only the checkout that started this heartbeat is checked in
						if (heartbeatTimer == timer[0]) {
							// doCheckin cancels this same timer from inside its own task, which
							// stops further runs and nulls the field.
							doCheckin();
						}
					} catch (BasicLicenseException e) {
						/* checkin failures are ignored here */
					}
				}
			});
		}
	}

	/**
	 * Returns whether the feature requires auto-renewable borrowing. Releases the license and fails if it does but
	 * auto-borrowing is not enabled.
	 */
	private boolean isAutoRenewableBorrowing() throws BasicLicenseException {
		// When the feature requires this but auto-borrowing is off, the license is released before
		// the exception, so no checkout stays held.
		boolean isAutoRenewableBorrowingEnabled = OPT_AUTO_RENEWABLE_BORROWING.equals(getFeatureInfo().getOptions());
		if (isAutoRenewableBorrowingEnabled && !isAutoBorrowingEnabled()) {
			releaseLicense();
			LmxLicenseExceptionHelper.throwLicenseException(String.format("License for feature '%s' requires 'auto-borrowing' to be enabled.", featureSpecCode));
		}
		return isAutoRenewableBorrowingEnabled;
	}

	private void doCheckin() throws BasicLicenseException {

		// Cancelling comes first, so heartbeats stop even if the checkin below fails. If the
		// helper throws, the checked-out flag stays true.
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		try {
			lmx.checkin(featureSpecCode, 0);
		} catch (LmxException e) {
			LmxLicenseExceptionHelper.throwLicenseException("Failed to check in license.", featureSpecCode, e);
		}

		setCheckedOut(false);
		LoggingHelper.info("License checked in for feature %s", featureSpecCode); //$NON-NLS-1$
	}

	/////////////////////////////////
	/* GETTERS AND SETTERS */
	/////////////////////////////////

	/** sets the checkedout state. */
	private void setCheckedOut(boolean isCheckedOut) {
		checkedOut = isCheckedOut;
	}

	/**
	 * @return checked out state of the license.
	 */
	public boolean isCheckedOut() {
		return checkedOut;
	}

	////////////////////////////////
	/* ENV && OPTIONS && OTHERS */
	//////////////////////////////

	private String getUserName() throws BasicLicenseException {
		String userName = null;
		try {
			userName = lmx.hostidSimple(LmxHostidType.LMX_HOSTID_USERNAME);
		} catch (LmxException lmxException) {
			LmxLicenseExceptionHelper.throwLicenseException("Failed to get user name.", featureSpecCode, lmxException);
		}
		return userName;
	}

	private void setEnv(String name, String value) throws BasicLicenseException {
		checkArgumentsNotNull(name, value);

		// Blank names are rejected, but any non-null value, empty included, is passed on as
		// name=value.
		if (name.trim().isEmpty()) {
			throw new IllegalArgumentException("Name of the environment variable cannot be empty!"); //$NON-NLS-1$
		}

		try {
			lmx.putEnv(name + "=" + value); //$NON-NLS-1$

			LoggingHelper.debug("Environment variable set: '" + name + "'='" + value + "'"); //$NON-NLS-1$
		} catch (LmxException e) {
			LmxLicenseExceptionHelper.throwLicenseException(String.format("Failed to set LM-X specific environment variable '%s' to '%s'.", name, value), e);
		}
	}

	private void setOption(LmxSettings setting, String value) throws BasicLicenseException {
		checkArgumentsNotNull(setting, value);

		try {
			lmx.setOption(setting, value);

			LoggingHelper.debug("LMX option '%s' set to '%s'", setting, value); //$NON-NLS-1$
		} catch (LmxException e) {
			LmxLicenseExceptionHelper.throwLicenseException(String.format("Failed to set LM-X specific option '%s' to '%s'.", setting, value), e);
		}
	}

	private void setOption(LmxSettings setting, int value) throws BasicLicenseException {
		// The int is boxed, so only the setting can make this check fail.
		checkArgumentsNotNull(setting, value);

		try {
			lmx.setOption(setting, value);
			LoggingHelper.debug("LMX option '%s' set to: '%d'", setting, value); //$NON-NLS-1$
		} catch (LmxException e) {
			LmxLicenseExceptionHelper.throwLicenseException(String.format("Failed to set LM-X specific option '%s' to '%s'.", setting, value), e);
		}
	}

	private void checkArgumentsNotNull(Object name, Object value) {
		if (name == null || value == null) {
			throw new IllegalArgumentException("Arguments cannot be null!"); //$NON-NLS-1$
		}
	}

	private LmxFeatureInfo getFeatureInfo() throws BasicLicenseException {
		LmxFeatureInfo lmxFeatureInfo = null;
		try {
			// Queries the library on every call rather than caching the result.
			lmxFeatureInfo = lmx.getFeatureInfo(featureSpecCode);
		} catch (LmxException lmxException) {
			LmxLicenseExceptionHelper.throwLicenseException("Error when getting FeatureInfo.", featureSpecCode, lmxException);
		}
		return lmxFeatureInfo;
	}

	private LMX_LICENSE_TYPE getLicenseType() throws BasicLicenseException {
		// Maps the numeric type values 0 to 4 onto the enum in declaration order. Any other value
		// returns null.
		int typeNumber = getFeatureInfo().getLicenseType().getValue();
		switch (typeNumber) {
		case 0:
			return LMX_LICENSE_TYPE.LMX_TYPE_LOCAL;
		case 1:
			return LMX_LICENSE_TYPE.LMX_TYPE_NETWORK;
		case 2:
			return LMX_LICENSE_TYPE.LMX_TYPE_BORROW;
		case 3:
			return LMX_LICENSE_TYPE.LMX_TYPE_GRACE;
		case 4:
			return LMX_LICENSE_TYPE.LMX_TYPE_TRIAL;
		}
		return null;
	}

}
