package com.syvilia.licmgmt.ui.internal.preferences;

import com.syvilia.licmgmt.internal.preferences.LicensePreferences;
import com.syvilia.licmgmt.ui.SyviliaLicenseFeature;
import com.syvilia.licmgmt.ui.internal.LicenseManagementUiActivator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.osgi.service.prefs.Preferences;

public class NotificationHelper {
	/**
	 * Returns the notification settings. If the notification settings have not been edited and thus stored in the
	 * preferences, this method returns the default values for the notification settings.
	 * 
	 * @return Map that maps feature ids to boolean values. If the boolean value for a specific feature id is true then
	 *         notifications are activated. If the boolean value is false then there will be no notifications for the
	 *         specific license.
	 */
	public static Map<String, Boolean> getNotificationSettings() {
		final Preferences preferences = LicensePreferences.getPreferenceNode();
		if (preferences != null) {
			// The defaults are passed in serialized form, so a missing key goes through the same
			// deserialize path as a stored value. If serializing fails, the empty string skips
			// straight to the defaults.
			String notificationSetting = preferences.get("licenseNotification", serialize(getDefaultNotificationSettings()));
			if (notificationSetting != null && !notificationSetting.isEmpty()) {
				Object object = deserialize(notificationSetting);
				if (object instanceof Map<?, ?>) {
					// Only the outer type is checked here. The class filter limits keys and values
					// to String or Boolean but does not check which one sits where.
					@SuppressWarnings("unchecked")
					Map<String, Boolean> map = (Map<String, Boolean>) object;
					return map;
				}
			}
		}
		// This is reached when there is no preference node, the value is empty, or deserializing
		// gave no Map.
		return getDefaultNotificationSettings();
	}

	/**
	 * Returns the default values for the notification settings. Each feature id of all available licenses will be
	 * associated to a boolean value of true, which means that notifications are activated per default.
	 * 
	 * @return Map that maps feature ids to boolean values. If the boolean value for a specific feature id is true then
	 *         notifications are activated. If the boolean value is false then there will be no notifications for the
	 *         specific license.
	 */
	public static Map<String, Boolean> getDefaultNotificationSettings() {
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		for (SyviliaLicenseFeature feature : LicenseManagementUiActivator.getDefault().getSyviliaLicenseFeatures()) {
			map.put(feature.getLicenseFeatureId(), true);
		}
		return map;
	}

	/**
	 * Converts an object to a string.
	 * 
	 * @param object Object to be serialized.
	 * @return String resulting from serialization of the input object.
	 */
	public static String serialize(Object object) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bOut);
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		byte[] byteArray = bOut.toByteArray();
		// Base64 lets the binary stream be stored as a string preference.
		return DatatypeConverter.printBase64Binary(byteArray);
	}

	/**
	 * Converts a string to an object.
	 * 
	 * @param objectString String to be converted back to an object.
	 * @return Object resulting from parsing the input string.
	 */
	public static Object deserialize(String objectString) {
		try {
			byte[] byteArray = DatatypeConverter.parseBase64Binary(objectString);
			try {
				ObjectInputStream objectInputstream = new ObjectInputStream(new ByteArrayInputStream(byteArray)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						// Only HashMap, Boolean and String may be resolved, so a stored value
						// naming any other class is rejected. The exception is caught below and
						// the caller then falls back to the defaults.
						if (!HashMap.class.getName().equals(name) && !Boolean.class.getName().equals(name)
								&& !String.class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in notification settings");
						}
						return super.resolveClass(desc);
					}
				};
				Object obj = objectInputstream.readObject();
				objectInputstream.close();
				return obj;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return null;
	}
}
