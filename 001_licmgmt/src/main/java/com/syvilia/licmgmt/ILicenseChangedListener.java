/*
 * Callback receiving a license availability event along with the related license manager.
 */
package com.syvilia.licmgmt;

public interface ILicenseChangedListener
{
	public static enum LicenseNotificationEvent
	{
		LICENSE_AVAILABLE, LICENSE_NOT_AVAILABLE;
	}

	void notify( ILicenseChangedListener.LicenseNotificationEvent event, ILicenseManager lm );

}
