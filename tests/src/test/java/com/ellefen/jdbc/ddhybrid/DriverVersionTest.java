/*
 * Checks the driver's identity: main prints a version line built from base.properties, and the
 * Driver reports the same major and minor numbers. It accepts only its own URL prefix, returns
 * null from connect for another driver's URL, and throws for its own form with a port that is not
 * a number.
 */
package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.jdbc.ddhybridbase.BaseDatabaseMetaData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DriverVersionTest {

	/** The version command prints message 6016 with the numbers of base.properties. */
	@Test
	void printsVersionAndAcceptsItsUrlForm() throws Exception {
		Properties version = new Properties();
		// The resource name is relative, so it is found in BaseDatabaseMetaData's package.
		try (InputStream in = BaseDatabaseMetaData.class.getResourceAsStream("base.properties")) {
			version.load(in);
		}
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// System.out is restored in finally, so later output goes to the console again even if
		// main throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			DDHybridDriver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The expected line joins four numbers with dots: major, minor, service pack and build id;
		// trim drops the trailing line break.
		assertEquals("Driver version: " + version.getProperty("driverMajorVersion") + "."
				+ version.getProperty("driverMinorVersion") + "." + version.getProperty("servicePackNumber") + "."
				+ version.getProperty("buildid"), printed.toString(StandardCharsets.UTF_8).trim());

		Driver driver = new DDHybridDriver();
		assertEquals(Integer.parseInt(version.getProperty("driverMajorVersion")), driver.getMajorVersion());
		assertEquals(Integer.parseInt(version.getProperty("driverMinorVersion")), driver.getMinorVersion());
		assertTrue(driver.acceptsURL("jdbc:ellefen:ddhybrid://host:1234;databaseName=x"));
		assertFalse(driver.acceptsURL("jdbc:h2:mem:x"));
	}

	/** connect: another driver's URL gives null; the driver's form with a bad port fails with 6030. */
	@Test
	void connectRefusesForeignAndMalformedUrls() throws Exception {
		Driver driver = new DDHybridDriver();
		// Returning null instead of throwing lets DriverManager go on to other drivers for a URL
		// this driver does not accept.
		assertNull(driver.connect("jdbc:h2:mem:x", new Properties()));
		SQLException e = assertThrows(SQLException.class,
				() -> driver.connect("jdbc:ellefen:ddhybrid://host:port", new Properties()));
		assertEquals(6030, e.getErrorCode());
	}
}
