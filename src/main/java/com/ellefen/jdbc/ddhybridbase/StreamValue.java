/*
 * Holds a long binary value in a ByteStorage and hands it out as a stream, or as bytes read from
 * that stream.
 */
package com.ellefen.jdbc.ddhybridbase;

import com.ellefen.ddhybridutil.ByteStorage;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A long binary value gathered in a ByteStorage.
 */
public class StreamValue extends BaseData {
	public ByteStorage storage;

	public StreamValue(BaseConnection connection, int type) {
		super(connection, type);
	}

	/**
	 * Takes the value of another holder; subclasses copy its bytes.
	 */
	public void execute(BaseData rhs) throws SQLException {
		// Only the null flag is taken here; storage stays as it was.
		isNull = rhs.isNull();
	}

	@Override
	public Object getObject(ErrorMessages messages) throws SQLException {
		return isNull ? null : getBytes(-1, messages);
	}

	@Override
	public byte[] getBytes(int maxLength, ErrorMessages messages) throws SQLException {
		InputStream in = getBinaryStream(maxLength, baseConnection, messages);
		try {
			// A negative maxLength reads the whole stream. Otherwise at most maxLength bytes are
			// read, and fewer if the stream ends first: 10 on a 4-byte value gives 4.
			return in == null ? null : maxLength < 0 ? in.readAllBytes() : in.readNBytes(maxLength);
		} catch (java.io.IOException e) {
			// Through createException(Exception), an IOException becomes an SQLException with
			// SQLState 08S01.
			throw messages.createException(e);
		}
	}

	@Override
	public InputStream getBinaryStream(int maxLength, BaseConnection connection, ErrorMessages messages) {
		return isNull ? null : storage.getInputStream();
	}
}
