import com.ellefen.jdbc.ddhybrid.DDHybridOpConnectionSocketFactory;
import com.ellefen.stub.onpremise.OnPremiseHost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;

/**
 * The host's part of on-premise mode: starts the listener on port 7000, opens a connection whose
 * traffic goes over the socket of connector 123e4567-e89b-12d3-a456-426614174000 (started as the
 * README shows, taking notifications on port 7001), runs a query, prints its rows and stops.
 * Run: java -cp "stubs/onpremise/target/lib/*:stubs/onpremise/target/stub-onpremise-1.0.0.jar" examples/OnPremiseExample.java
 */
public class OnPremiseExample {
	public static void main(String[] args) throws Exception {
		// Built before initFactory, which takes this one object both as the target and as the user
		// lookup.
		OnPremiseHost host = new OnPremiseHost(7001, Map.of());
		// target, user, address for the connector, retry interval s, retries, threads, port, socket timeout s,
		// SSL, secure, protocols and cipher suites to remove, user lookup
		DDHybridOpConnectionSocketFactory.initFactory(host, "host", "127.0.0.1\n7000", 5, 2, 8, 7000, 60,
				false, false, null, null, host);
		String url = "jdbc:ellefen:ddhybrid://localhost;databaseName=demo;EncryptionMethod=noEncryption"
				+ ";connectorID=123e4567-e89b-12d3-a456-426614174000";
		// SYSTEM_RANGE(1, 3) yields X = 1, 2 and 3, so the rows print as 1 1, 2 4 and 3 9.
		try (Connection c = DriverManager.getConnection(url, "alice", "secret");
				ResultSet rs = c.createStatement().executeQuery("SELECT X, X * X FROM SYSTEM_RANGE(1, 3)")) {
			while (rs.next()) {
				System.out.println(rs.getInt(1) + " " + rs.getInt(2));
			}
		} finally {
			// In finally so the factory is torn down even when connecting or the query throws.
			DDHybridOpConnectionSocketFactory.destroy();
		}
	}
}
