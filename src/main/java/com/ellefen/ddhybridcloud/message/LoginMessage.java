/*
 * Login request with type code 16 that carries the protocol version, data source, user and
 * data-store credentials, client, time zone and vendor details, and an auth token. readFrom
 * rejects protocol versions outside 6 to 10 and reads the optional fields according to the flags
 * word and the version. writeTo recomputes two flag bits before sending, while callers interpret
 * the other bits. addToLog reports the fields and replaces secret values with placeholders.
 */
package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridcloud.logging.AttributeLogger;

import java.io.IOException;

public class LoginMessage
  extends Message
{
  /**
   * Bits of the flags word; writeTo sets or clears FLAG_HAS_STRING and FLAG_HAS_DATA_SOURCE_ID
   * itself, and keeps the rest as the caller set them.
   */
  public static final int FLAG_ENCRYPTED = 1;
  public static final int FLAG_COMPRESSED = 2;
  public static final int FLAG_HAS_STRING = 4;
  public static final int FLAG_TRACE = 8;
  public static final int FLAG_HAS_DATA_SOURCE_ID = 16;
  public static final int FLAG_EXTENDED = 32;
  /**
   * The int's top bit, so a flags word with it set is negative.
   */
  public static final int FLAG_SIGNED = -2147483648;
  private int protocolVersion;
  private String dataSource;
  /**
   * A value of -1 means there is no id; writeTo and addToLog skip the id in that case.
   */
  private int dataSourceId = -1;
  private String userId;
  private String password;
  private String authToken;
  private String dataStoreUserId;
  private String dataStorePassword;
  private String clientId;
  private String vendorId;
  private int flags;
  private String dataSourceName;
  /**
   * timeoutMillis and sessionToken are neither written nor read by writeTo or readFrom, and exist
   * only on this object.
   */
  private long timeoutMillis = -1L;
  private String sessionToken;
  private String timezoneOffset;
  private String timezone;
  
  public LoginMessage()
  {
    super(16);
  }
  
  /**
   * A id other than -1 makes writeTo set FLAG_HAS_DATA_SOURCE_ID and send the id, while passing -1
   * behaves like the no-argument constructor.
   */
  public LoginMessage(int dsid)
  {
    super(16);
    
    this.dataSourceId = dsid;
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    // Field order here defines the wire format and must match readFrom exactly; the tag is written
    // here but is not read back in readFrom.
    out.writeTag(this.type);
    out.writeVarInt(this.protocolVersion);
    out.writeString(this.dataSource);
    out.writeString(this.userId);
    out.writeString(this.password);
    out.writeString(this.dataStoreUserId);
    out.writeString(this.dataStorePassword);
    out.writeString(this.clientId);
    out.writeString(this.timezone);
    out.writeString(this.timezoneOffset);
    // the flags tell the reader which optional fields follow
    if (this.dataSourceName != null) {
      this.flags |= 0x4;
    } else {
      // 0xFFFFFFFB has every bit set except 4, so this clears FLAG_HAS_STRING and leaves the other
      // bits alone.
      this.flags &= 0xFFFFFFFB;
    }
    if (this.dataSourceId != -1) {
      this.flags |= 0x10;
    } else {
      // 0xFFFFFFEF has every bit set except 16, so this clears FLAG_HAS_DATA_SOURCE_ID and leaves
      // the other bits alone.
      this.flags &= 0xFFFFFFEF;
    }
    // Example: name "x" with id -1 and flags 1 gives 1 | 4 = 5, so the name follows and no id
    // does; this.flags keeps the rewritten value after the call.
    out.writeVarInt(this.flags);
    // The optional fields follow the flags word in the order readFrom checks them, name first and
    // then id.
    if (this.dataSourceName != null) {
      out.writeString(this.dataSourceName);
    }
    if (this.dataSourceId != -1) {
      out.writeVarInt(this.dataSourceId);
    }
    // These two are written after the optional fields whatever protocolVersion holds.
    out.writeString(this.vendorId);
    out.writeString(this.authToken);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    // The version is read first because it decides which trailing fields exist; 7 passes the check
    // but reads neither vendorId nor authToken, while 5 or 11 throws before any other field is
    // read.
    this.protocolVersion = in.readVarInt();
    if ((this.protocolVersion > 10) || (this.protocolVersion < 6)) {
      throw new IOException("Protocol mismatch.  Driver Protocol Version: " + this.protocolVersion + ".  Service expects: " + 6 + " up to " + 10 + ".");
    }
    this.dataSource = in.readString();
    this.userId = in.readString();
    this.password = in.readString();
    this.dataStoreUserId = in.readString();
    this.dataStorePassword = in.readString();
    this.clientId = in.readString();
    this.timezone = in.readString();
    this.timezoneOffset = in.readString();
    // Only bits 4 and 16 change what is read next; the other bits are stored as received.
    this.flags = in.readVarInt();
    if ((this.flags & 0x4) != 0) {
      this.dataSourceName = in.readString();
    }
    // When this bit is clear, dataSourceId keeps its previous value, which is -1 on an object made
    // with the no-argument constructor.
    if ((this.flags & 0x10) != 0) {
      this.dataSourceId = in.readVarInt();
    }
    // later protocol versions append further fields
    if (this.protocolVersion >= 8)
    {
      // Version 8 or 9 reads vendorId only, and version 10 reads vendorId and then authToken.
      this.vendorId = in.readString();
      if (this.protocolVersion >= 10) {
        this.authToken = in.readString();
      }
    }
  }
  
  @Override
  public void addToLog(AttributeLogger attributes)
  {
    super.addToLog(attributes);
    
    attributes.put("dataSource", this.dataSource);
    attributes.put("userID", this.userId);
    // Only the presence of the password and auth token is logged, as "<specified>" or "<null>".
    attributes.put("password", this.password != null ? "<specified>" : "<null>");
    attributes.put("authToken", this.authToken != null ? "<specified>" : "<null>");
    // Data-store credentials are logged only when non-empty, and the data-store password appears
    // only as a placeholder.
    if ((this.dataStoreUserId != null) && (this.dataStoreUserId.length() > 0)) {
      attributes.put("dataStoreUserID", this.dataStoreUserId);
    }
    if ((this.dataStorePassword != null) && (this.dataStorePassword.length() > 0)) {
      attributes.put("dataStorePassword", "<specified>");
    }
    attributes.put("clientID", this.clientId);
    if (this.timezone != null) {
      attributes.put("timezone", this.timezone);
    }
    if (this.timezoneOffset != null) {
      attributes.put("timezoneOffset", this.timezoneOffset);
    }
    // Logs flags as last set; after writeTo this includes the recomputed bits 4 and 16.
    attributes.put("flags", this.flags);
    if (this.dataSourceId != -1) {
      attributes.put("dataSourceId", this.dataSourceId);
    }
    // Matches readFrom, which reads vendorId only from version 8 onward.
    if (this.protocolVersion >= 8) {
      attributes.put("vendorId", this.vendorId);
    }
  }
  
  public String getDataSource()
  {
    return this.dataSource;
  }
  
  public void setDataSource(String dataSource)
  {
    this.dataSource = dataSource;
  }
  
  public int getDataSourceId()
  {
    return this.dataSourceId;
  }
  
  public void setDataSourceId(int dataSourceId)
  {
    this.dataSourceId = dataSourceId;
  }
  
  public String getUserId()
  {
    return this.userId;
  }
  
  public void setUserId(String userId)
  {
    this.userId = userId;
  }
  
  public String getVendorId()
  {
    return this.vendorId;
  }
  
  public void setVendorId(String vendorId)
  {
    this.vendorId = vendorId;
  }
  
  public String getPassword()
  {
    return this.password;
  }
  
  public void setPassword(String password)
  {
    this.password = password;
  }
  
  public String getAuthToken()
  {
    return this.authToken;
  }
  
  public void setAuthToken(String authToken)
  {
    this.authToken = authToken;
  }
  
  public String getTimezone()
  {
    return this.timezone;
  }
  
  public void setTimezone(String timezone)
  {
    this.timezone = timezone;
  }
  
  public String getTimezoneOffset()
  {
    return this.timezoneOffset;
  }
  
  public void setTimezoneOffset(String timezoneOffset)
  {
    this.timezoneOffset = timezoneOffset;
  }
  
  public int getProtocolVersion()
  {
    return this.protocolVersion;
  }
  
  /**
   * readFrom rejects values outside 6 to 10, but writeTo sends whatever value is set here.
   */
  public void setProtocolVersion(int protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }
  
  public String getDataStoreUserId()
  {
    return this.dataStoreUserId;
  }
  
  public void setDataStoreUserId(String dataStoreUserId)
  {
    this.dataStoreUserId = dataStoreUserId;
  }
  
  public String getDataStorePassword()
  {
    return this.dataStorePassword;
  }
  
  public void setDataStorePassword(String dataStorePassword)
  {
    this.dataStorePassword = dataStorePassword;
  }
  
  public String getClientId()
  {
    return this.clientId;
  }
  
  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }
  
  public int getFlags()
  {
    return this.flags;
  }
  
  /**
   * Bits 4 and 16 passed here are overwritten on the next writeTo, which derives them from
   * dataSourceName and dataSourceId.
   */
  public void setFlags(int flags)
  {
    this.flags = flags;
  }
  
  public String getDataSourceName()
  {
    return this.dataSourceName;
  }
  
  /**
   * A non-null name makes the next writeTo set FLAG_HAS_STRING and send the name.
   */
  public void setDataSourceName(String dataSourceName)
  {
    this.dataSourceName = dataSourceName;
  }
  
  /**
   * True when any bit of the mask is set, so hasFlag(FLAG_ENCRYPTED | FLAG_COMPRESSED) holds if
   * either flag is on; a mask of 0 always gives false.
   */
  public boolean hasFlag(int flag)
  {
    return (this.flags & flag) != 0;
  }
  
  public long getTimeoutMillis()
  {
    return this.timeoutMillis;
  }
  
  public void setTimeoutMillis(long timeoutMillis)
  {
    this.timeoutMillis = timeoutMillis;
  }
  
  public String getSessionToken()
  {
    return this.sessionToken;
  }
  
  public void setSessionToken(String sessionToken)
  {
    this.sessionToken = sessionToken;
  }
}
