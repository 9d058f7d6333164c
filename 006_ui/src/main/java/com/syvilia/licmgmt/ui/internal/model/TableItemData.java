/*
 * Holds one table row: a feature, its license manager, and the action type and status worked out
 * from the manager when the row is created. The action type comes from the license type in the
 * manager's feature info, the auto-borrowing setting and a debug flag, with a fallback for
 * managers that have no feature info. Equality and hashing use action type, feature name, feature
 * id and status, so after a status change a new row no longer equals the old one.
 */
package com.syvilia.licmgmt.ui.internal.model;

import com.xformation.lmx.LmxFeatureInfo;
import com.xformation.lmx.LmxLicenseType;
import com.syvilia.licmgmt.ILicenseManager;
import com.syvilia.licmgmt.ILicenseService;
import com.syvilia.licmgmt.LicenseStatus;
import com.syvilia.licmgmt.internal.LicenseService;
import com.syvilia.licmgmt.ui.AbstractLicenseFeature;

/**
 * 
 *         Data holder for one row of the license dialog table.
 * 
 */
public class TableItemData {

	private final AbstractLicenseFeature licenseFeature;
	private final ILicenseManager licenseManager;
	private final ActionType actionType;
	private final LicenseStatus status;

	public TableItemData(AbstractLicenseFeature licenseFeature, ILicenseManager licenseManager) {
		this.licenseFeature = licenseFeature;
		this.licenseManager = licenseManager;
		// Both values are snapshots taken here and do not follow later changes in the manager,
		// while getFeatureInfo still asks the manager on every call.
		this.actionType = computeActionType(licenseManager);
		this.status = licenseManager.getLicenseStatus();
	}

	private static ActionType computeActionType(ILicenseManager licenseManager) {
		LmxFeatureInfo featureInfo = licenseManager.getFeatureInfo();
		if (featureInfo != null) {
			switch (featureInfo.getLicenseType()) {
			case LMX_TYPE_LOCAL:
				return ActionType.DELETABLE;
			case LMX_TYPE_NETWORK:
				// Requires ILicenseService.INSTANCE to be a LicenseService, or the cast throws.
				// For example, a network license with auto-borrowing off gives BORROWABLE, and
				// with it on gives NONE.
				if (((LicenseService) ILicenseService.INSTANCE).getSettings().isAutoBorrowingEnabled()) {
					return ActionType.NONE;
				} else {
					return ActionType.BORROWABLE;
				}
			case LMX_TYPE_BORROW:
				if (((LicenseService) ILicenseService.INSTANCE).getSettings().isAutoBorrowingEnabled()) {
					return ActionType.NONE;
				} else {
					return ActionType.RETURNABLE;
				}
			// Other license types get an action only in debug mode: a VALID one becomes RELEASABLE
			// and a non-valid trial becomes RETRYABLE. Anything else falls through to NONE.
			default:
				if (LicenseService.DEBUG) {
					if (licenseManager.getLicenseStatus() == LicenseStatus.VALID) {
						return ActionType.RELEASABLE;
					} else if (featureInfo.getLicenseType().equals(LmxLicenseType.LMX_TYPE_TRIAL)) {
						return ActionType.RETRYABLE;
					}
				}
				// grace and trial licenses have no action otherwise
			}
		} else {
			// no feature info: the license could not be checked out
			if (isLicenseCheckoutFailed(licenseManager)) { // show retry button
				return ActionType.RETRYABLE;
			}
			// Reached only when checkout did not fail, so in debug mode an UNCHECKED or UNUSED
			// manager offers ACQUIREABLE.
			if (LicenseService.DEBUG
					&& (licenseManager.getLicenseStatus() == LicenseStatus.UNCHECKED || licenseManager.getLicenseStatus() == LicenseStatus.UNUSED)) {
				return ActionType.ACQUIREABLE;
			}
		}
		return ActionType.NONE;
	}

	private static boolean isLicenseCheckoutFailed(ILicenseManager licenseManager) {
		LicenseStatus licenseStatus = licenseManager.getLicenseStatus();
		// MISSING and EXPIRED always count as failed. For any other status, the manager's message
		// is compared with that status's own text: an identical message means no failure, and any
		// different message counts as failed.
		if (licenseStatus == LicenseStatus.MISSING || licenseStatus == LicenseStatus.EXPIRED) {
			return true;
		}
		String statusMessage = licenseManager.getStatusMessage();
		if (licenseStatus.text.equals(statusMessage)) {
			return false;
		}
		return true;
	}

	public AbstractLicenseFeature getLicenseFeature() {
		return licenseFeature;
	}

	public ILicenseManager getLicenseManager() {
		return licenseManager;
	}

	public LmxFeatureInfo getFeatureInfo() {
		return licenseManager.getFeatureInfo();
	}

	public ActionType getActionType() {
		return actionType;
	}

	public LicenseStatus getStatus() {
		return status;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((actionType == null) ? 0 : actionType.hashCode());
		// The feature name is read from the manager's current feature info, the same field that
		// equals compares.
		result = prime * result + ((getFeatureInfo() == null) ? 0 : getFeatureInfo().getFeatureName().hashCode());
		result = prime * result + ((licenseFeature == null) ? 0 : licenseFeature.getLicenseFeatureId().hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TableItemData other = (TableItemData) obj;
		if (actionType != other.actionType) {
			return false;
		}
		LmxFeatureInfo featureInfo = getFeatureInfo();
		if (featureInfo == null) {
			if (other.getFeatureInfo() != null) {
				return false;
			}
		} else if (other.getFeatureInfo() == null) {
			return false;
		} else if (featureInfo.getFeatureName() != null && !featureInfo.getFeatureName().equals(other.getFeatureInfo().getFeatureName())) {
			return false;
		}
		if (licenseFeature == null) {
			if (other.licenseFeature != null) {
				return false;
			}
		} else if (other.licenseFeature == null) {
			return false;
		} else if (licenseFeature.getLicenseFeatureId() != null
				&& !licenseFeature.getLicenseFeatureId().equals(other.licenseFeature.getLicenseFeatureId())) {
			return false;
		}
		if (status != other.status) {
			return false;
		}
		return true;
	}

	/**
	 * Only debug mode yields RELEASABLE and ACQUIREABLE; RETRYABLE also comes from a failed
	 * checkout, where debug mode is not needed.
	 */
	public static enum ActionType {
		DELETABLE, BORROWABLE, RETURNABLE, ACQUIREABLE, RETRYABLE, RELEASABLE, NONE
	}

}
