package com.syvilia.licmgmt.ui;

import com.syvilia.licmgmt.ui.internal.utils.EclipseLicenseHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Defines information about the license features relevant for a UI.
 */
public abstract class AbstractLicenseFeature {

	/**
	 * @return The license feature id.
	 */
	public abstract String getLicenseFeatureId();

	/**
	 * Shall return the product name this license feature belongs to.
	 * 
	 * @return the product name.
	 * @see #getFeatureName()
	 */
	public abstract String getProductName();

	/**
	 * Shall return the feature name such as
	 * 'Code Generator Schedule Based C'.
	 * 
	 * @return the feature name.
	 * @see #getProductName()
	 */
	public abstract String getFeatureName();

	/**
	 * @return The minimal required license version.
	 */
	public abstract String getMinimalRequiredLicenseVersion();

	/**
	 * @return The URL where no or invalid license situations are documented. Defaults to
	 *         {@link AbstractLicenseFeature#DEFAULT_FEATURE_URL}.
	 */
	public String getFeatureUrl() {
		return DEFAULT_FEATURE_URL;
	}

	/**
	 * @return The URL for the FAQ page to refer to. It shall be presented whenever something is wrong with the
	 *         feature's license. Defaults to {@link AbstractLicenseFeature#DEFAULT_FAQ_URL}.
	 */
	public String getFaqUrl() {
		return DEFAULT_FAQ_URL;
	}

	/**
	 * @return The URL where a mail dialog is opened to ask the support for license issues. Defaults to
	 *         {@link AbstractLicenseFeature#DEFAULT_SUPPORT_URL}.
	 * @see String#format(String, Object...) for attributes.
	 */
	public String getSupportUrl() {
		String name = EclipseLicenseHelper.INSTANCE.getFeatureAndProductName(this);
		try {
			// URLEncoder encodes spaces as '+', which mail clients do not read back as spaces in a
			// mailto URI. Any literal '+' becomes "%2B" here, so the replace below only turns
			// encoded spaces back into spaces.
			String subject = URLEncoder.encode(name + " license issues", "UTF-8");
			String body = URLEncoder.encode(DEFAULT_BODY, "UTF-8");
			return String.format(DEFAULT_SUPPORT_URL, subject, body).replace("+", " ");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 is unsupported, and every Java platform must support it. The
		// subject then becomes the feature id, and neither value is encoded.
		return String.format(DEFAULT_SUPPORT_URL, getLicenseFeatureId(), DEFAULT_BODY).replace("+", " ");
	}

	protected static final String DEFAULT_FEATURE_URL = "http://www.acme.example";

	protected static final String DEFAULT_FAQ_URL = "https://www.acme.example/en/product/licenses/faq";

	/**
	 * Takes two %s values, subject first and body second, and both must already be URL-encoded.
	 */
	protected static final String DEFAULT_SUPPORT_URL = "mailto:licenses@acme.example?subject=%s&body=%s";

	protected static final String DEFAULT_BODY = "Please describe your problem here. It would also be helpful to attach the diagnosis report that can be created in the License Preferences.";
}
