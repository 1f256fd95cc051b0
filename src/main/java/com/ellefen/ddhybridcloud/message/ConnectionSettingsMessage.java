package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

/**
 * Type 58 message: the server, database, user, port and secure flag of request 7.
 */
public class ConnectionSettingsMessage
  extends Message
{
  private String serverName;
  private String databaseName;
  private String userName;
  private int portNumber;
  private boolean secureConnection;
  
  public ConnectionSettingsMessage()
  {
    super(58);
  }
  
  @Override
  public void writeTo(DataWriter out)
    throws IOException
  {
    super.writeTo(out);
    out.writeString(this.serverName);
    out.writeString(this.databaseName);
    out.writeString(this.userName);
    out.writeVarInt(this.portNumber);
    out.writeBoolean(this.secureConnection);
  }
  
  @Override
  public void readFrom(DataReader in)
    throws IOException
  {
    this.serverName = in.readString();
    this.databaseName = in.readString();
    this.userName = in.readString();
    this.portNumber = in.readVarInt();
    this.secureConnection = in.readBoolean();
  }
  
  public String getServerName()
  {
    return this.serverName;
  }
  
  public void setServerName(String serverName)
  {
    this.serverName = serverName;
  }
  
  public String getDatabaseName()
  {
    return this.databaseName;
  }
  
  public void setDatabaseName(String databaseName)
  {
    this.databaseName = databaseName;
  }
  
  public String getUserName()
  {
    return this.userName;
  }
  
  public void setUserName(String userName)
  {
    this.userName = userName;
  }
  
  public int getPortNumber()
  {
    return this.portNumber;
  }
  
  public void setPortNumber(int portNumber)
  {
    this.portNumber = portNumber;
  }
  
  public boolean isSecureConnection()
  {
    return this.secureConnection;
  }
  
  public void setSecureConnection(boolean secureConnection)
  {
    this.secureConnection = secureConnection;
  }
}
