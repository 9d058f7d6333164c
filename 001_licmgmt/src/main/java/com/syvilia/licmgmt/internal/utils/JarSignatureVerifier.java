package com.syvilia.licmgmt.internal.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Verifies that a jar (e.g. a bundle) is signed completely.
 */
public final class JarSignatureVerifier {

	private final File jar;

	public JarSignatureVerifier(File jar) {
		this.jar = jar;
	}

	/**
	 * @return <code>true</code> only if the jar has entries and every entry outside META-INF's signature files carries
	 *         a verified signer
	 * @throws IOException
	 *             if the jar cannot be read
	 * @throws SecurityException
	 *             if an entry does not match its signature
	 */
	public boolean isSigned() throws IOException {
		// Opening the jar with verification on makes each entry be checked against its signature
		// while it is read; a mismatch surfaces as a SecurityException, not as false.
		try (JarFile jarFile = new JarFile(jar, true)) {
			boolean hasEntries = false;
			byte[] buffer = new byte[8192];
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				// Directories carry no signers, and the manifest and signature files are not
				// signed themselves, so neither counts.
				if (entry.isDirectory() || isSignatureFile(entry.getName())) {
					continue;
				}
				hasEntries = true;
				// signers are only known (and verified) after the entry has been read completely
				try (InputStream in = jarFile.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
						// read only
					}
				}
				CodeSigner[] signers = entry.getCodeSigners();
				if (signers == null || signers.length == 0) {
					return false;
				}
			}
			// A jar holding only directories or signature files is not counted as signed.
			return hasEntries;
		}
	}

	private static boolean isSignatureFile(String name) {
		String upperName = name.toUpperCase(Locale.ROOT);
		// Only files directly in META-INF count as signature files, compared case-insensitively;
		// anything in a subfolder such as META-INF/maven/ must be signed like other content.
		if (!upperName.startsWith("META-INF/") || upperName.indexOf('/', "META-INF/".length()) >= 0) {
			return false;
		}
		return upperName.equals("META-INF/MANIFEST.MF") || upperName.endsWith(".SF") || upperName.endsWith(".RSA")
				|| upperName.endsWith(".DSA") || upperName.endsWith(".EC") || upperName.startsWith("META-INF/SIG-");
	}
}
