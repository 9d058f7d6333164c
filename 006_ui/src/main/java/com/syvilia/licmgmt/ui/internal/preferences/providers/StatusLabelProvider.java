/*
 * Builds the status column text and tooltip for each row by choosing one of three cases in a fixed
 * order. The first case is a VALID row that still has a positive number of days left. The second
 * is a BORROWED row, and every other row falls back to the status itself. getText and
 * getToolTipText test the cases in the same order, so a row's label and its tooltip always
 * describe the same case. The day count is fetched fresh from the feature's license manager on
 * each call, and getText asks for it twice for a valid row.
 */
package com.syvilia.licmgmt.ui.internal.preferences.providers;

import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.LicenseException;
import com.syvilia.licmgmt.LicenseStatus;
import com.syvilia.licmgmt.internal.utils.DateUtils;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;
import com.syvilia.licmgmt.ui.internal.model.TableItemData;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 *
 * Label provider for the status column. For normal license features, this
 * column displays how many days the license is valid. Otherwise it displays
 * the status text, and the tooltip shows the status message of the license
 * manager.
 *
 * Borrowed licenses display the time until they are automatically returned.
 *
 */
public class StatusLabelProvider extends LicenseTableViewerLabelProvider {

	public StatusLabelProvider(Map<String, Boolean> licensesEnabled) {
		super(licensesEnabled);

	}

	public String getToolTipText(Object element) {
		TableItemData data = (TableItemData) element;
		// A VALID row with zero or negative days, including the -3 error value, is not BORROWED
		// either, so it ends in the status-message branch.
		if ((data.getStatus() == LicenseStatus.VALID) && getExpirationsDays(data.getLicenseFeature()) > 0) {
			return "Expiration date: " + data.getFeatureInfo().getActualExpireTime();
		} else if (data.getStatus() == LicenseStatus.BORROWED) {
			// The pattern gives day.month.year followed by 24-hour time, for example 05.03.2024
			// 14:30.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			String expireDate = data.getFeatureInfo().getActualExpireTime();
			Date expDate = DateUtils.convertActualExpireTime(expireDate);
			return "Borrow expiration date: " + dateFormat.format(expDate);
		} else {
			// The fallback relies on the row having a license manager.
			return data.getLicenseManager().getStatusMessage();
		}
	}

	public String getText(Object element) {
		TableItemData data = (TableItemData) element;
		String statusText = "";
		if ((data.getStatus() == LicenseStatus.VALID) && getExpirationsDays(data.getLicenseFeature()) > 0) {
			statusText = statusMsgWithExpirationDays("Expires in ", getExpirationsDays(data.getLicenseFeature()));
		} else if (data.getStatus() == LicenseStatus.BORROWED) {
			Date expDate = DateUtils.convertActualExpireTime(data.getFeatureInfo().getActualExpireTime());
			// Remaining borrow time in milliseconds; it becomes negative once the expiry time has
			// passed.
			long timeDiff = expDate.getTime() - Calendar.getInstance().getTime().getTime();
			statusText = "Borrowed for " + DateUtils.getDaysHoursText(timeDiff);
		} else {
			// Uses the display text stored on the status constant.
			statusText = data.getStatus().text;
		}
		return statusText;
	}

	private int getExpirationsDays(AbstractLicenseFeature feature) {
		try {
			ILicenseManager licenseManager = EclipseLicenseHelper.INSTANCE.getLicenseManager(feature);
			// returns hours
			int hours = licenseManager.getExpireTime();

			// Integer division rounds up for positive hours: 25 hours gives 48/24 = 2 days, and 24
			// hours gives 47/24 = 1 day. Zero hours gives 23/24 = 0, which fails the callers' > 0
			// check.
			return (hours + 23) / 24; // round up to days
		} catch (LicenseException e) {
			// Callers only accept positive values, so a failed lookup sends the row to the other
			// branches.
			return -3;
		}
	}

	private String statusMsgWithExpirationDays(String prefix, int expirationDays) {
		// The singular form is used only when the count is exactly 1.
		String days = expirationDays == 1 ? "day" : "days";
		return prefix + " " + expirationDays + " " + days;
	}

}
