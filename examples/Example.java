import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects to the stand-in service started as the README shows (port 8080, user alice:secret,
 * data source demo), creates a table, inserts two rows through a PreparedStatement, selects them
 * and prints them. Run: java -cp "stubs/service/target/lib/*" examples/Example.java
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String url = "jdbc:ellefen:ddhybrid://localhost:8080;databaseName=demo;EncryptionMethod=noEncryption";
		try (Connection c = DriverManager.getConnection(url, "alice", "secret")) {
			try (Statement st = c.createStatement()) {
				// Dropping first lets the example run again: CREATE TABLE would fail on an
				// existing table, and the inserts would repeat primary keys 1 and 2.
				st.executeUpdate("DROP TABLE IF EXISTS city");
				st.executeUpdate("CREATE TABLE city(id INT PRIMARY KEY, name VARCHAR(40), visited DATE)");
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO city VALUES (?, ?, ?)")) {
				ps.setInt(1, 1);
				ps.setString(2, "Lisbon");
				ps.setDate(3, java.sql.Date.valueOf("2024-04-25"));
				ps.executeUpdate();
				// Parameters stay set after executeUpdate, so all three are set again for the
				// second row.
				ps.setInt(1, 2);
				ps.setString(2, "Porto");
				ps.setDate(3, java.sql.Date.valueOf("2024-06-24"));
				ps.executeUpdate();
			}
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM city ORDER BY id")) {
				while (rs.next()) {
					System.out.println(rs.getInt("id") + " " + rs.getString("name") + " " + rs.getDate("visited"));
				}
			}
		}
	}
}
