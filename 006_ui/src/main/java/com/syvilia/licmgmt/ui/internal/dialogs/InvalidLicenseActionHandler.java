/*
 * Maps the LMX status reported by a LicenseManager to what is shown for an invalid license: an
 * ordered, read-only list of action objects and an error message string. getInvalidLicenseActions
 * builds a fixed sequence for each status. Some entries depend on whether the license is a dongle
 * license, or on the global server settings read through isLicenseServerSet. getErrorMessage is
 * static and needs no instance state. Both switches send unlisted statuses to a default branch,
 * giving a generic list and message.
 */
package com.syvilia.licmgmt.ui.internal.dialogs;

import com.xformation.lmx.LmxStatus;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.ServerSettings;
import com.syvilia.licmgmt.internal.LicenseManager;
import com.syvilia.licmgmt.internal.LicenseVersion;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.AbstractInvalidLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.BuyLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.ContactSupportLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.DisableLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.EnableLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.ImportLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.LinkFaqLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.PluginDongleLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.RetryLicenseAction;
import com.syvilia.licmgmt.ui.internal.dialogs.actions.SetLicenseServerAction;
import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides helping methods to determine which actions are offered for an
 * invalid license and defines their order.
 *
 */
public class InvalidLicenseActionHandler {

	/**
	 * Get ordered list of Link Adapters depending on the corresponding LMX status of
	 * the provided license manager.
	 * 
	 * @param licenseManager - will be used to create buttons with some needed parameter.
	 * 						Must not be null.
	 * 
	 * @return A collection of actions - containing different types of link adaptors.
	 * 		The order of the collection defines the order of the buttons that will be displayed to the user.
	 * 	
	 */
	public Collection<AbstractInvalidLicenseAction> getInvalidLicenseActions(LicenseManager licenseManager) {
		// The order in which actions are appended here is the order of the buttons, so reordering
		// these calls reorders the user interface.
		List<AbstractInvalidLicenseAction> actions = new ArrayList<AbstractInvalidLicenseAction>();
		// The feature id is read once and passed to most actions, while RetryLicenseAction and
		// PluginDongleLicenseAction receive the whole manager instead.
		String featureId = licenseManager.getFeatureId();
		
		// Every case ends in break so that lists never merge across statuses; any status not named
		// below takes the default list.
		switch (licenseManager.getLmxStatus()) {
		case LMX_NOT_ENOUGH_LICENSES:
			actions.add(new BuyLicenseAction(featureId));
			actions.add(new RetryLicenseAction(licenseManager));
			actions.add(new ImportLicenseAction());
			actions.add(new DisableLicenseAction(featureId));
			break;
		// These three network statuses share one list, which starts with the FAQ link and ends
		// with Buy.
		case LMX_NO_NETWORK_HOST:
		case LMX_NETWORK_ERROR:
		case LMX_NO_NETWORK:
			actions.add(new LinkFaqLicenseAction(featureId));
			actions.add(new RetryLicenseAction(licenseManager));
			actions.add(new ImportLicenseAction());
			actions.add(new ContactSupportLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
			actions.add(new BuyLicenseAction(featureId));
			break;
		case LMX_FEATURE_NOT_FOUND:
			actions.add(new BuyLicenseAction(featureId));
			actions.add(new ImportLicenseAction());
			// Exactly one of Retry or SetLicenseServer is added, so this case always yields five
			// actions, with that one in third place.
			if (isLicenseServerSet()) {
				actions.add(new RetryLicenseAction(licenseManager));
			} else {
				actions.add(new SetLicenseServerAction());				
			}
			actions.add(new LinkFaqLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
			break;
		case LMX_BAD_HOSTID:
			// For a dongle license the dongle action comes first, giving six actions; otherwise
			// the list starts with Buy and has five.
			if (licenseManager.isDongleLicense()) {
				actions.add(new PluginDongleLicenseAction(licenseManager));
			}
			actions.add(new BuyLicenseAction(featureId));
			actions.add(new ImportLicenseAction());
			actions.add(new LinkFaqLicenseAction(featureId));
			actions.add(new ContactSupportLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
			break;
		case LMX_TOO_LATE_DATE:
			actions.add(new BuyLicenseAction(featureId));
			actions.add(new ImportLicenseAction());
			// Unlike the feature-not-found case, nothing takes the place of SetLicenseServer when
			// a server is already set, so the list has four or five entries.
			if (!isLicenseServerSet()) {
				actions.add(new SetLicenseServerAction());
			}
			actions.add(new ContactSupportLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
			break;
		case LMX_DONGLE_ERROR:
			actions.add(new PluginDongleLicenseAction(licenseManager));
			actions.add(new LinkFaqLicenseAction(featureId));
			actions.add(new ContactSupportLicenseAction(featureId));
			actions.add(new ImportLicenseAction());			
			actions.add(new BuyLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
			break;
		case LMX_BAD_VERSION:
			// Only this case builds the Buy action with the extra boolean argument set to true.
			actions.add(new BuyLicenseAction(featureId, true));
			actions.add(new ImportLicenseAction());			
			actions.add(new LinkFaqLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
			break;
		case LMX_VENDOR_DENY:
			// A disabled license only offers the Enable action
			actions.add(new EnableLicenseAction(featureId));
			break;
		// A lost heartbeat offers just three actions, with Retry first.
		case LMX_HEARTBEAT_LOST_LICENSE:
			actions.add(new RetryLicenseAction(licenseManager));
			actions.add(new LinkFaqLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
			break;
		default:
			actions.add(new LinkFaqLicenseAction(featureId));
			actions.add(new ImportLicenseAction());			
			if (!isLicenseServerSet()) {
				actions.add(new SetLicenseServerAction());
			}
			actions.add(new BuyLicenseAction(featureId));
			actions.add(new ContactSupportLicenseAction(featureId));
			actions.add(new DisableLicenseAction(featureId));
		}
		
		// Callers get a read-only view; any attempt to add, remove or reorder throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(actions);
	}

	/**
	 * @param licenseManager - provides the LMX status and license information for the message.
	 * 						Must not be null.
	 * 
	 * @return an error message depending on the input parameters
	 */
	public static String getErrorMessage(LicenseManager licenseManager) {
		switch (licenseManager.getLmxStatus()) {
			case LMX_BAD_HOSTID:
				return "HostID does not match license";
			case LMX_FEATURE_NOT_FOUND:
				return "No license could be found";
			case LMX_NO_NETWORK_HOST:
			case LMX_NETWORK_ERROR:
			case LMX_NO_NETWORK:
				return "Unable to connect to the license server";
			case LMX_TOO_LATE_DATE:
				return "The software product is expired";
			case LMX_NOT_ENOUGH_LICENSES:
				return "All licenses of the product are checked out at the moment";
			case LMX_DONGLE_ERROR:
				return "Dongle is not attached or does not function correctly";
			case LMX_BAD_VERSION:
				// The highest known version is looked up from the manager's license infos; if none
				// is found, that part of the text is dropped, so "2.0" with installed "3.1" gives
				// "The license 2.0 is not valid any more for the currently installed version 3.1".
				LicenseVersion highestVersion = EclipseLicenseHelper.INSTANCE.getHighestLicenseVersion(licenseManager.getFeatureId(), licenseManager.getLicenseInfos());
				String installedVersion = licenseManager.getFeatureVersion();
				return new StringBuilder() //
						.append("The license ") //
						.append(highestVersion == null ? "" : highestVersion.getVersionString() + " ") //
						.append("is not valid any more for the currently installed version ") //
						.append(installedVersion)//
						.toString();
			case LMX_VENDOR_DENY:
				return "The license is currently disabled";
			case LMX_HEARTBEAT_LOST_LICENSE:
				return "Connection to the license server is lost";
			default:
				return "The product is not available.";
		}
	}
	
	/**
	 * Reads the global server settings on every call, so the answer follows the current
	 * configuration; true means callers leave out SetLicenseServerAction.
	 */
	private boolean isLicenseServerSet() {
		ServerSettings serverSettings = ILicenseService.INSTANCE.getServerSettings();
		// True when the server is enabled or the settings equal the NOT_AVAILABLE constant; any
		// other settings count as not set.
		return serverSettings.isEnabled() || serverSettings.equals(ServerSettings.NOT_AVAILABLE);
	}
}
