/*
 * Runs at workbench startup to warn about license problems through notifications. earlyStartup
 * takes the registered license features and keeps those that report invalid licenses and have
 * notifications enabled. SyviliaLicenseHelper then checks out each of these licenses and collects
 * its details. Each feature leads to at most one notification: a missing license, an expired
 * license, or a license expiring within the feature's warning window. Afterwards, in a finally
 * block, floating licenses of features not meant to stay checked out after UI startup are released
 * again, even if showing a notification failed.
 */
package com.syvilia.licmgmt.ui.internal.startup;

import com.syvilia.licmgmt.FeatureInfo;
import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.SyviliaLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;
import com.syvilia.licmgmt.ui.internal.preferences.LicensePreferencePage;
import com.syvilia.licmgmt.ui.internal.utils.SyviliaLicenseHelper;
import com.syvilia.licmgmt.ui.notification.NotificationService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class LicenseChecker implements IStartup {

	/**
	 * Expiration date text of a license that never expires; it is compared ignoring case, and such
	 * VALID licenses get no notification.
	 */
	private static final String PERMANENT = "permanent";

	private static final String NOTIFICATION_TITLE = "License Management - ";

	private static final String NOTIFICATION_IMG = "icons/bell_enabled.png";

	/**
	 * The format arguments are the product name, then the feature name; %n breaks the line before
	 * the preferences link text.
	 */
	private static final String LICENSE_NOT_FOUND = "No license file for \"%s %s\" found.%n<a>Open preferences</a>";

	/**
	 * The third argument is the day text built in showNotificationExpiresSoon, such as "5 days".
	 */
	private static final String LICENSE_WILL_EXPIRE = "Your license for \"%s %s\" expires in %s. Please obtain a new license soon.%n<a>Open preferences</a>";

	private static final String LICENSE_EXPIRED = "Your license for \"%s %s\" is expired. Please obtain a new license.%n<a>Open preferences</a>";

	/**
	 * Shared listener handed to every notification. It opens the preference dialog on the license
	 * page without a parent shell, and opens nothing when no dialog could be created.
	 */
	public static final Listener OPEN_LICENSE_PREFERENCES_LISTENER = new Listener() {
		@Override
		public void handleEvent(Event event) {
			PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(null, LicensePreferencePage.PREF_PAGE_ID, null, null);
			if (pref != null) {
				pref.open();
			}
		}
	};

	@Override
	public void earlyStartup() {
		showNotifications();
	}

	private void showNotifications() {
		// Works on a copy of the activator's features, so the list built here is separate from the
		// registered collection.
		List<SyviliaLicenseFeature> allLicenseFeatures = getLicenseFeatures();

		// The licenses are checked out here; a feature whose check failed maps to null details and
		// is later reported as missing.
		Map<SyviliaLicenseFeature, FeatureInfo> licenseFeatureMapForNotification = getAndCheckoutLicenseFeaturesForNotifications(allLicenseFeatures);
		try {
			for (SyviliaLicenseFeature feature : licenseFeatureMapForNotification.keySet()) {
				if (feature != null) {
					FeatureInfo featureInfo = licenseFeatureMapForNotification.get(feature);
					showNotification(feature, featureInfo);
				}
			}
		} finally {
			// Release the floating licenses of all features that are not meant
			// to stay checked out after the startup of the UI.
			Set<FeatureInfo> licensesToRelease = new HashSet<FeatureInfo>();
			// Entries with null details are dropped by releaseFloatingLicenses, and only floating
			// license types are released, so file and trial licenses stay checked out.
			for (Entry<SyviliaLicenseFeature, FeatureInfo> featureAndInfo : licenseFeatureMapForNotification.entrySet()) {
				if (!featureAndInfo.getKey().checkoutAtStartupOfUI()) {
					licensesToRelease.add(featureAndInfo.getValue());
				}
			}
			releaseLicenses(licensesToRelease);
		}
	}

	/**
	 * Protected and non-final, like releaseLicenses and showNotification, so a subclass can
	 * replace the feature source.
	 */
	protected List<SyviliaLicenseFeature> getLicenseFeatures() {
		return new ArrayList<>(LicenseManagementUiActivator.getDefault().getSyviliaLicenseFeatures());
	}

	protected void releaseLicenses(Set<FeatureInfo> licensesToRelease) {
		SyviliaLicenseHelper.releaseFloatingLicenses(licensesToRelease);
	}

	/**
	 * Checks out the licenses of the given features and collects their details
	 * in a map for later notification.
	 *
	 * @param allLicenseFeatures
	 *            The license features to check.
	 * @return A {@link Map} of {@link SyviliaLicenseFeature} instances and the
	 *         corresponding {@link FeatureInfo}s.
	 */
	private Map<SyviliaLicenseFeature, FeatureInfo> getAndCheckoutLicenseFeaturesForNotifications(List<SyviliaLicenseFeature> allLicenseFeatures) {

		List<SyviliaLicenseFeature> licenseFeaturesForNotification = new LinkedList<>();
		for (SyviliaLicenseFeature feature : allLicenseFeatures) {
			// Both must hold: the feature itself asks for invalid-license reports, and the user
			// preference for its license feature id is on.
			if (feature.reportInvalidLicense() && isNotificationEnabled(feature)) {
				licenseFeaturesForNotification.add(feature);
			}
		}

		return SyviliaLicenseHelper.collectAndCheckoutLicenses(licenseFeaturesForNotification);
	}

	private boolean isNotificationEnabled(SyviliaLicenseFeature feature) {
		// Here the preference is keyed by the license feature id; a null feature counts as
		// disabled.
		return (feature != null) ? LicensePreferences.isLicenseNotification(feature.getLicenseFeatureId()) : false;
	}

	private boolean isNotificationEnabled(FeatureInfo feature) {
		// Here the same preference is keyed by the feature name from the license details; null, as
		// when the switch selected no license, yields false and suppresses the notification.
		return (feature != null) ? LicensePreferences.isLicenseNotification(feature.getFeatureName()) : false;
	}

	protected void showNotification(SyviliaLicenseFeature feature, FeatureInfo featureInfo) {
		// Null details, from a failed checkout, take the missing-license branch below.
		if (featureInfo != null) { // license details for that feature id exist
			boolean needsNotification = true;

			FeatureInfo nearExpiringValidLicense = null;
			FeatureInfo expiredLicense = null;

			// At most one candidate is set per call. With a 14-day window, 5 days left selects the
			// expiring-soon message and 30 days left clears needsNotification. A VALID license
			// with 0 or fewer days, and any status other than the three named, leave both
			// candidates null, so nothing is shown.
			switch (featureInfo.getLicenseStatusEnum()) {
			case VALID:
				if (PERMANENT.equalsIgnoreCase(featureInfo.getExpirationDate())) {
					// no need for notification
					needsNotification = false;
					break;
				}

				int days = featureInfo.getExpirationDays();
				if (days > 0) { // valid and not yet expired
					if (days <= feature.daysToNotifyExpiringLicense()) { // but valid and expires in the next days
						if (nearExpiringValidLicense == null) {
							nearExpiringValidLicense = featureInfo;
						}
					} else {
						// no need for notification
						needsNotification = false;
						break;
					}
				}
				break;
			case EXPIRED:
				expiredLicense = featureInfo;
				break;
			case DISABLED:
				// no need for notification
				needsNotification = false;
				break;
			default:
				break;
			}

			if (needsNotification) {
				if (isNotificationEnabled(nearExpiringValidLicense)) {
					showNotificationExpiresSoon(feature, nearExpiringValidLicense);
				} else if (isNotificationEnabled(expiredLicense)) {
					showNotificationExpired(feature);
				}
			}
		} else {
			// The preference is checked again by license feature id before reporting the license
			// as missing.
			if (isNotificationEnabled(feature)) {
				showNotificationMissingLicense(feature);
			}
		}
	}

	private void showNotificationExpiresSoon(SyviliaLicenseFeature feature, FeatureInfo nearExpiringValidLicense) {
		int days = nearExpiringValidLicense.getExpirationDays();
		// The singular is used only for exactly one day: 1 gives "1 day", 3 gives "3 days".
		String daysText = Integer.toString(days) + (days > 1 ? " days" : " day");
		showNotification(feature, String.format(LICENSE_WILL_EXPIRE, feature.getProductName(), feature.getFeatureName(), daysText));
	}

	private void showNotificationExpired(SyviliaLicenseFeature feature) {
		showNotification(feature, String.format(LICENSE_EXPIRED, feature.getProductName(), feature.getFeatureName()));
	}

	private void showNotificationMissingLicense(SyviliaLicenseFeature feature) {
		showNotification(feature, String.format(LICENSE_NOT_FOUND, feature.getProductName(), feature.getFeatureName()));
	}

	private void showNotification(SyviliaLicenseFeature feature, String msg) {
		// The title appends the product name to the fixed prefix; every notification carries the
		// bell icon and the preferences listener.
		NotificationService.getInstance().addNotification(NOTIFICATION_TITLE + feature.getProductName(), msg,
				LicenseManagementUiActivator.getDefault().getImage(NOTIFICATION_IMG), OPEN_LICENSE_PREFERENCES_LISTENER);
	}
}
