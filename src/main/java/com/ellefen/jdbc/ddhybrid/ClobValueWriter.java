package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.ddhybridutil.ValueConverter;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.jdbc.ddhybridbase.DataValue;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

class ClobValueWriter extends ValueWriter {

	final int charCount;
	final ValueConverter charBuffer;
	
	ClobValueWriter(DDHybridImplConnection conn) {
		super(conn);
		// Character limit from server info setting 31; the conversion buffer belongs to the connection
		// and is shared by all its writers.
		charCount = conn.serverInfo.getInt(31);
		charBuffer = conn.valueConverter;
	}

	@Override
	final void writeValue(DataValue value, DataWriter out, StatementExecutor statement) throws SQLException {
		try {
			if (value.isNull()) {
				out.writeNullBytes();
			} else {
				// Streaming CLOB
				Reader input = value.getCharacterStream(-1, connection.baseConnection, connection.exceptions);
				// See if it's small enough to read into a buffer.
				charBuffer.ensureCapacity(charCount);
				// Read after ensureCapacity, because that call may replace the backing array.
				char[] charbuffer = charBuffer.getCharBuffer();
				int nread, nfull = 0;
				do {
					nread = input.read(charbuffer, nfull, charCount - nfull);
					if (nread == -1)
						break;
					nfull += nread;
				} while (nfull < charCount);

				// Reaching charCount counts as full even when the reader is also at its end, so
				// the value is uploaded.
				if (nfull >= charCount) {
					// Buffer is full: start the paginated upload with the
					// characters already read.
					StatementExecutor.UploadResult result = statement.new Uploader().uploadChars(charbuffer, nfull, input);

					out.writeVarInt(-4);
					result.message.writeTo(out);
					out.writeLong(result.count);
				} else {
					// EOF while still in the initial "charbuffer". Need to convert to byte buffer.
					byte[] buffer = charBuffer.getByteBuffer(nfull * charBuffer.getMaxBytesPerChar());
					int len =  charBuffer.encode(charbuffer, 0, nfull, buffer, 0);
					// The length given is the encoded byte count, not the character count.
					out.writeVarInt(len);
					out.writeBytes(buffer, 0, len);
				}
			}
		} catch (IOException e) {
			throw connection.exceptions.createException(e);
		} catch (DecodeException e) {
			throw connection.exceptions.createException(e);
		}
	}

}
