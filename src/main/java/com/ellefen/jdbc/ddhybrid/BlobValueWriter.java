package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobValueWriter extends ValueWriter {

	final int length;
	byte[] buffer;
	
	BlobValueWriter(DDHybridImplConnection connection) {
		super(connection);
		// The size of the first read buffer comes from server info setting 32; one buffer is kept per
		// writer and reused.
		length = connection.serverInfo.getInt(32);
		buffer = new byte[length];
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNullBytes();
			} else {
				// Streaming BLOB. See if it's small enough to read into a buffer.
				InputStream input = value.getBinaryStream(-1, connection.baseConnection, connection.exceptions);

				int nread, nfull = 0;
				do {
					// Keeps reading because read may return fewer bytes than asked for; it stops
					// at end of stream or once the buffer is full.
					nread = input.read(buffer, nfull, length - nfull);
					if (nread == -1)
						break;
					nfull += nread;
				} while (nfull < length);

				// A buffer filled exactly counts as full, even if the stream then ends, so the
				// value is uploaded.
				if (nfull >= length) {
					// Buffer is full: start the paginated upload with the
					// bytes already read.
					StatementExecutor.UploadResult result = statement.new Uploader().uploadStream(buffer, nfull, input);
					// -4 marks the value as uploaded; the upload message and the total count
					// follow.
					out.writeVarInt(-4);
					result.message.writeTo(out);
					out.writeLong(result.count);
				} else {
					// EOF while still in the initial buffer. Write it as a
					// single value without pagination.
					out.writeVarInt(nfull);
					out.writeBytes(buffer, 0, nfull);
				}
			}
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		}
	}

}
