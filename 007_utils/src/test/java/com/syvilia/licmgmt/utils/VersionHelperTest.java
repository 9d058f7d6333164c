package com.syvilia.licmgmt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class VersionHelperTest {

	@Test
	void versionComesFromTheBuildClassBesideTheCaller() {
		// The lambda's class lies in this package beside Build, so the version comes from its year
		// and month.
		assertEquals("21.3", VersionHelper.getVersion(() -> "Product"));
		assertEquals("<unknown>", VersionHelper.getLicmgmtVersion());
	}

	@Test
	void versionFallsBackToTheDate() throws Exception {
		LocalDate today = LocalDate.now();
		// called through reflection: the caller is a JDK class without a Build class beside it
		Supplier<String> product = () -> "Product";
		// For example, a day in May 2024 gives "24.5". The month has no leading zero.
		assertEquals(today.getYear() % 100 + "." + today.getMonthValue(),
				VersionHelper.class.getMethod("getVersion", Supplier.class).invoke(null, product));
	}
}
