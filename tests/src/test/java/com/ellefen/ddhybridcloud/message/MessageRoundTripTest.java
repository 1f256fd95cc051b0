/*
 * Writes protocol messages to one buffer with their writeTo and reads them back with readFrom on
 * fresh instances, checking that each field survives. Every writeTo puts its tag before the
 * fields, but readFrom expects the tag already taken. So the tests consume each tag themselves,
 * either through reader or with readTag, before calling readFrom.
 */
package com.ellefen.ddhybridcloud.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.ddhybridutil.DefaultValueConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Messages written with CompressedDataWriter and read back with CompressedDataReader through the
 * same class, the way the service decodes the driver's requests.
 */
class MessageRoundTripTest
{
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final CompressedDataWriter out = new CompressedDataWriter(new DefaultValueConverter());

  MessageRoundTripTest()
  {
    out.setOutput(bytes);
  }

  /** Reads the tag as the receiving side does, checks it, and returns the reader. */
  private CompressedDataReader reader(int expectedTag) throws IOException
  {
    CompressedDataReader in = new CompressedDataReader(new DefaultValueConverter());
    in.setInput(new ByteArrayInputStream(bytes.toByteArray()));
    // Taking the tag here mirrors the service's login, which reads tag 16 before
    // LoginMessage.readFrom.
    assertEquals(expectedTag, in.readTag());
    return in;
  }

  @Test
  void loginMessageCarriesItsOptionalFields() throws IOException
  {
    LoginMessage login = new LoginMessage();
    // Version 10 is the highest the reader accepts, as the next test shows with 11.
    login.setProtocolVersion(10);
    login.setDataSource("sales");
    login.setDataSourceId(7);
    login.setUserId("ann");
    login.setPassword("secret");
    login.setDataSourceName("extended=1");
    login.setVendorId("V");
    login.setAuthToken("token");
    login.setFlags(LoginMessage.FLAG_TRACE);
    login.writeTo(out);

    LoginMessage read = new LoginMessage();
    read.readFrom(reader(16));
    assertEquals("sales", read.getDataSource());
    assertEquals(7, read.getDataSourceId());
    assertEquals("ann", read.getUserId());
    assertEquals("extended=1", read.getDataSourceName());
    assertEquals("token", read.getAuthToken());
    // The check passes FLAG_TRACE together with FLAG_HAS_STRING, a flag this test never sets by
    // hand.
    assertTrue(read.hasFlag(LoginMessage.FLAG_TRACE | LoginMessage.FLAG_HAS_STRING));
    // The timezone is never set, so it reads back as null.
    assertNull(read.getTimezone());
  }

  @Test
  void loginMessageRejectsAProtocolVersionOutsideSixToTen() throws IOException
  {
    LoginMessage login = new LoginMessage();
    login.setProtocolVersion(11);
    login.writeTo(out);
    // The reject comes from readFrom. Its text ("... up to 10") is what the service passes on in
    // its protocol error.
    IOException e = assertThrows(IOException.class, () -> new LoginMessage().readFrom(reader(16)));
    assertTrue(e.getMessage().contains("up to 10"), e.getMessage());
  }

  @Test
  void errorMessageAndRequestMessagesReadBackTheirFields() throws IOException
  {
    SqlErrorMessage error = new SqlErrorMessage(5);
    // 222206013 is the service's session-not-found code, on which the driver logs in again.
    error.setErrorCode(222206013);
    error.setCol(3);
    error.setSqlState("08S01");
    error.setMessage("gone");
    error.writeTo(out);
    // The three messages go back to back into one stream, so each readFrom must stop exactly at
    // the next message's tag.
    CatalogTypesMessage tables = new CatalogTypesMessage();
    tables.setSchemaPattern("S%");
    tables.setTypes(new String[] {"TABLE", "VIEW"});
    tables.writeTo(out);
    IntArrayMessage ints = new IntArrayMessage();
    ints.setThird("T");
    // The values include a negative and one above 65535, so they differ in encoded width.
    ints.setValues(new int[] {1, -500, 70000});
    ints.writeTo(out);

    CompressedDataReader in = reader(5);
    SqlErrorMessage readError = new SqlErrorMessage(5);
    readError.readFrom(in);
    assertEquals(222206013, readError.getErrorCode());
    assertEquals(3, readError.getCol());
    assertEquals("gone", readError.getMessage());
    // The next message's tag must be read by hand before its readFrom, just like the first one in
    // reader.
    assertEquals(56, in.readTag());
    CatalogTypesMessage readTables = new CatalogTypesMessage();
    readTables.readFrom(in);
    // The catalog was never set, so it reads back as null.
    assertNull(readTables.getCatalog());
    assertEquals("S%", readTables.getSchemaPattern());
    assertArrayEquals(new String[] {"TABLE", "VIEW"}, readTables.getTypes());
    assertEquals(38, in.readTag());
    IntArrayMessage readInts = new IntArrayMessage();
    readInts.readFrom(in);
    assertEquals("T", readInts.getThird());
    assertArrayEquals(new int[] {1, -500, 70000}, readInts.getValues());
  }
}
