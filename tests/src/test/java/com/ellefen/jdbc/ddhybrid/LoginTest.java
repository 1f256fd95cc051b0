/*
 * Exercises logging in to and out of two StandInService instances: one over plain HTTP, and one
 * over HTTPS with a PKCS12 keystore that keytool writes into a JUnit temporary directory before
 * the services start. The HTTP service's reply override can raise the protocol version byte of one
 * login request. This is driven by the newerDriver flag, which getAndSet clears so only the first
 * login after it is set is altered. The tests cover logout seen as one fewer H2 session, the SSL
 * options and host-name check, refused logins with their SQL states and codes, a login warning,
 * the driver's property descriptions, and defaults read from a file beside a lib folder of copied
 * jars.
 */
package com.ellefen.jdbc.ddhybrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.stub.service.StandInService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Logging in to the stand-in service and out again, over HTTP and HTTPS, and the login errors. */
class LoginTest {

	@TempDir
	static Path dir;
	/**
	 * The keystore serves as the HTTPS service's key store and as the client's trust store, which
	 * works because keytool -genkeypair makes a self-signed certificate.
	 */
	static File keystore;
	static StandInService http;
	static StandInService https;
	/**
	 * Atomic because the test thread sets it while reply reads and clears it.
	 */
	static final AtomicBoolean newerDriver = new AtomicBoolean();

	@BeforeAll
	static void start() throws Exception {
		keystore = dir.resolve("standin.p12").toFile();
		// keytool is taken from the running JDK through java.home. The certificate lists localhost
		// and a second DNS name, so HostNameInCertificate has a name to match besides localhost.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:standin.example", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		// A nonzero exit from keytool fails the setup, and with it every test in the class.
		assertEquals(0, keytool.waitFor());
		http = new StandInService(0, Map.of("alice", "secret"), List.of("demo"), null, null) {
			@Override
			public byte[] reply(String path, String rawQuery, String cookie, byte[] body) throws IOException {
				// getAndSet(false) checks and clears the flag in one step, so the driver's retried
				// login reaches the service unaltered.
				if (path.endsWith("/login") && newerDriver.getAndSet(false))
					body[1]++; // the protocol version (one byte after tag 16) one above the service's, as a newer driver sends it
				return super.reply(path, rawQuery, cookie, body);
			}
		};
		http.start();
		// Only the HTTPS instance gets a keystore and its password; the HTTP one passes nulls.
		https = new StandInService(0, Map.of("alice", "secret"), List.of("demo"), keystore, "changeit".toCharArray());
		https.start();
	}

	@AfterAll
	static void stop() {
		http.stop();
		https.stop();
	}

	/**
	 * Properties follow the port directly, so callers begin them with a semicolon.
	 */
	static String url(StandInService service, String properties) {
		return "jdbc:ellefen:ddhybrid://localhost:" + service.getPort() + properties;
	}

	/** Login reads the server info and the type info from H2; close logs out (its H2 session ends). */
	@Test
	void connectsAndCloses() throws Exception {
		String url = url(http, ";databaseName=demo;EncryptionMethod=noEncryption");
		// Not opened in a try block, because it is closed partway through the test.
		Connection c = DriverManager.getConnection(url, "alice", "secret");
		DatabaseMetaData md = c.getMetaData();
		assertEquals("H2", md.getDatabaseProductName());
		try (ResultSet types = md.getTypeInfo()) {
			assertTrue(types.next());
		}
		assertNull(c.getWarnings());
		// A second connection counts the sessions before and after the first is closed; for
		// example, two before and one after shows that close logged out.
		try (Connection other = DriverManager.getConnection(url, "alice", "secret")) {
			String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
			ResultSet before = other.createStatement().executeQuery(sessions);
			assertTrue(before.next());
			c.close();
			ResultSet after = other.createStatement().executeQuery(sessions);
			assertTrue(after.next());
			assertEquals(before.getInt(1) - 1, after.getInt(1));
		}
		assertTrue(c.isClosed());
	}

	@ParameterizedTest
	@ValueSource(strings = { ";TrustStore=%s;TrustStorePassword=changeit", ";ValidateServerCertificate=false",
			";TrustStore=%s;TrustStorePassword=changeit;HostNameInCertificate=standin.example" })
	void connectsOverSsl(String properties) throws Exception {
		// String.format puts the keystore path in for %s; the template without %s passes through
		// unchanged, because extra arguments are ignored.
		String url = url(https, ";databaseName=demo;EncryptionMethod=SSL" + String.format(properties, keystore.getPath()));
		try (Connection c = DriverManager.getConnection(url, "alice", "secret")) {
			assertEquals("H2", c.getMetaData().getDatabaseProductName());
		}
	}

	/** The name the certificate must carry is the one given, and the error names it. */
	@Test
	void rejectsCertificateForAnotherHostName() {
		String url = url(https, ";databaseName=demo;EncryptionMethod=SSL;TrustStore=" + keystore.getPath()
				+ ";TrustStorePassword=changeit;HostNameInCertificate=other.example");
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "alice", "secret"));
		// The error quotes the host name that was asked for, not the names in the certificate.
		assertTrue(e.getMessage().contains("'other.example'"), e.getMessage());
	}

	@ParameterizedTest
	@CsvSource(nullValues = "null", value = {
			"null,  secret, ;databaseName=demo;EncryptionMethod=noEncryption,    08001, 6097, user",
			"alice, null,   ;databaseName=demo;EncryptionMethod=noEncryption,    08001, 6097, password",
			"alice, secret, ;databaseName=demo;EncryptionMethod=TLS,             08001, 6103, EncryptionMethod=TLS",
			"alice, wrong,  ;databaseName=demo;EncryptionMethod=noEncryption,    28000, 1,    [Service]Invalid user name or password",
			"alice, secret, ;databaseName=nowhere;EncryptionMethod=noEncryption, 08001, 2,    Data source 'nowhere'" })
	void refusesLogin(String user, String password, String properties, String sqlState, int code, String text) {
		SQLException e = assertThrows(SQLException.class,
				() -> DriverManager.getConnection(url(http, properties), user, password));
		assertEquals(sqlState, e.getSQLState());
		assertEquals(code, e.getErrorCode());
		assertTrue(e.getMessage().contains(text), e.getMessage());
	}

	/** A protocol version above the service's is refused with "... up to N."; the driver logs in again with N. */
	@Test
	void retriesLoginWithTheServicesProtocolVersion() throws Exception {
		// The flag being false afterwards shows the altered login reached the service, and the
		// connection opening shows the retry succeeded.
		newerDriver.set(true);
		try (Connection c = DriverManager.getConnection(url(http, ";databaseName=demo;EncryptionMethod=noEncryption"), "alice", "secret")) {
			assertFalse(newerDriver.get());
		}
	}

	/** The service warns in its login reply that it does not know the client's time zone. */
	@Test
	void loginWarningReachesConnection() throws Exception {
		// A time zone name the service does not know, which its login reply reports as a warning.
		String url = url(http, ";databaseName=demo;EncryptionMethod=noEncryption;clientTimezone=Nowhere/Land");
		try (Connection c = DriverManager.getConnection(url, "alice", "secret")) {
			SQLWarning w = c.getWarnings();
			assertNotNull(w);
			assertTrue(w.getMessage().contains("'Nowhere/Land'"), w.getMessage());
		}
	}

	@Test
	void describesItsProperties() throws Exception {
		DriverPropertyInfo[] info = DriverManager.getDriver(url(http, "")).getPropertyInfo(url(http, ""), new Properties());
		Map<String, String> defaults = Arrays.stream(info)
				.collect(Collectors.toMap(p -> p.name.toUpperCase(), p -> String.valueOf(p.value)));
		assertTrue(defaults.keySet().containsAll(List.of("USER", "PASSWORD", "DATABASENAME", "SERVERNAME",
				"TRUSTSTORE", "HOSTNAMEINCERTIFICATE")), defaults.toString());
		assertEquals("true", defaults.get("VALIDATESERVERCERTIFICATE"));
		// With no port in the URL, the described default port is 443.
		assertEquals("443", defaults.get("PORTNUMBER"));
	}

	/** serverName, portNumber and EncryptionMethod default from hybridDefaults.properties beside the driver's lib folder. */
	@Test
	void takesDefaultsFromHybridDefaultsFile() throws Exception {
		// The properties file goes in install, the parent of the lib folder that receives the
		// jars.
		Path lib = Files.createDirectories(dir.resolve("install/lib"));
		List<URL> jars = new ArrayList<>();
		// The jars of the driver and of the libraries it loads are copied, so the driver's code
		// source lies in the new lib folder.
		for (Class<?> c : List.of(DDHybridDriver.class, com.ellefen.ddhybrid.externals.org.apache.http.client.HttpClient.class,
				org.apache.commons.logging.LogFactory.class, org.apache.commons.codec.binary.Base64.class)) {
			Path jar = Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
			jars.add(Files.copy(jar, lib.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING).toUri().toURL());
		}
		Files.writeString(dir.resolve("install/hybridDefaults.properties"),
				"serverName=localhost\nportNumber=" + http.getPort() + "\nEncryptionMethod=noEncryption\n");
		// With the platform loader as parent, the driver class comes from the copied jars and not
		// from the test class path.
		try (URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Driver driver = (Driver) loader.loadClass(DDHybridDriver.class.getName()).getDeclaredConstructor().newInstance();
			Properties login = new Properties();
			login.setProperty("user", "alice");
			login.setProperty("password", "secret");
			// The URL names neither host nor port; both come from the defaults file, as the
			// reported URL below shows.
			try (Connection c = driver.connect("jdbc:ellefen:ddhybrid://;databaseName=demo", login)) {
				assertEquals("jdbc:ellefen:ddhybrid://localhost:" + http.getPort() + ";databaseName=demo", c.getMetaData().getURL());
			}
		}
	}
}
