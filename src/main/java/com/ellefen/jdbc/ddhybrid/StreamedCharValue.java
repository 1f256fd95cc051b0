/*
 * Reads a character column that arrives either inline in the reply or streamed through separate
 * large messages, collecting the decoded text in the inherited CharDataBuffer. execute first
 * releases what the previous row held. An inline value is then decoded in one go. A streamed one
 * (-4) opens each chunk message from the connection's large-message buffer and decodes its
 * segments, following chained messages until one ends without the -4 marker. tryExecute walks over
 * the same encodings without decoding, keeping only the reply position and execution id current.
 * chunkMessage and totalLength carry over between rows so the next execute can clean up the last
 * chunk message.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridcloud.message.ExecutionMessage;
import com.ellefen.ddhybridutil.ValueConverter;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.jdbc.ddhybridbase.BaseConnection;
import com.ellefen.jdbc.ddhybridbase.BaseStreamedCharData;
import com.ellefen.jdbc.ddhybridbase.CharDataBuffer;
import com.ellefen.jdbc.ddhybridbase.ErrorMessages;

import java.io.IOException;
import java.sql.SQLException;

public class StreamedCharValue extends BaseStreamedCharData implements Section{
    final ValueConverter decoder;
    /**
     * Read from server info. execute compares the previous totalLength against it to decide
     * whether the chunk message goes back to the large-message buffer.
     */
    final int threshold;

    /**
     * Reused descriptor of the current chunk message, created on the first streamed value and
     * reset before each later row.
     */
    private ExecutionMessage chunkMessage;
    /**
     * Total length sent with the last streamed value; 0 after a null, inline or skipped one.
     */
    private long totalLength;

    public StreamedCharValue(BaseConnection conn, DDHybridImplConnection conn2, ValueConverter decoder) {
        super(conn, 57);
        this.decoder = decoder;
        threshold = conn2.serverInfo.getInt(33);
    }

    @Override
    public void execute(StatementExecutor rctx) throws SQLException {
        DataReader reply = rctx.reply;

        // Clean up streamed value if necessary
        releaseStream();
        if (chunkMessage != null && chunkMessage.streamId != 0) {
            // The chunk message is returned to the large message buffer only when the previous
            // total length exceeded the configured threshold; at or below it only the reset happens.
            if (totalLength > threshold) {
                rctx.connection.getLargeMessageBuffer().release(chunkMessage);
            }
            chunkMessage.reset();
        }

        // Cleared before reading so a null or inline value never keeps the length of an earlier
        // streamed row.
        totalLength = 0;
        try {
            int length = reply.readVarInt();

            if (length < 0) {
                // Codes other than -1, -4 and -2, such as -3, match no case and leave isNull and
                // the char buffer from the previous row as they were.
                switch (length) {
                case -1: // null value
                    isNull = true;
                    break;
                case -4: // value streamed in separate messages
                    isNull = false;
                    if (charBuffer == null) {
                        // Created on first use and cleared afterwards, so one buffer serves every
                        // row of this column.
                        charBuffer = new CharDataBuffer(2048, baseConnection.exceptions);
                    } else {
                        charBuffer.clear();
                    }

                    reply.readTag();

                    DataReader chunk = readMessage(reply, rctx);
                    // The total length follows the chunk descriptor in the reply and must be read
                    // after it to keep the reply position in step.
                    totalLength = reply.readLong();
                    
                    // Check for chained messages
                    boolean chained = decodeChunks(chunk);
                    // Each chained message is introduced by a tag inside the current chunk, and
                    // the next descriptor is read from that chunk, not from the reply.
                    while (chained) {
                        chunk.readTag();
                        chunk = readMessage(chunk, rctx);
                        chained = decodeChunks(chunk);
                    }
                    break;
                case -2: // error reply
                    reply.readTag();
                    throw rctx.connection.readErrors(reply, rctx);
                }

            } else {
                isNull = false;

                if (charBuffer == null)
                    charBuffer = new CharDataBuffer(2048, baseConnection.exceptions);
                else
                    charBuffer.clear();

                // An inline value is complete once this single decode finishes.
                fullyRead = true;

                // Get inline value
                decoder.ensureCapacity(length);
                byte[] values = decoder.getByteBuffer();
                reply.readBytes(values, 0, length);
                char[] chars = decoder.getCharBuffer();
                int charsRead = decoder.decode(values,
                                               0,
                                               length,
                                               chars,
                                               0);
                // Written at offset 0 because the buffer was just created or cleared.
                charBuffer.write(0L, chars, 0, charsRead);
            }

        } catch (IOException ioe) {
            throw baseConnection.exceptions.createException(ioe);
        } catch (DecodeException de) {
            throw baseConnection.exceptions.createException(de);
        }
    }

    @Override
    public boolean tryExecute(StatementExecutor rctx) throws SQLException {
        DataReader reply = rctx.reply;
        try {
            // Get length
            int length = reply.readVarInt();
            // The inline bytes are read into the decoder's buffer only to move past them; nothing
            // is decoded or stored.
            if (length >= 0) {
                
                // Get data bytes
                byte[] values = decoder.getByteBuffer(length);
                if (length != 0) {
                    reply.readBytes(values, 0, length);
                }

                return true;
            }

            switch (length) {
            case -1:
                isNull = true;
                return true;
            // Only the chunk descriptor is read and its execution id recorded. No reader is
            // opened, so the chunks themselves stay unread.
            case -4:
                if (chunkMessage == null) {
                    chunkMessage = new ExecutionMessage();
                }

                reply.readTag();
                chunkMessage.readFrom(reply);
                rctx.execId = chunkMessage.executionId;
                // Skip the total length
                reply.readLong();

                return true;
            case -2:
                // Returns false at an error marker without reading the error records that follow.
                return false;
            case -3:
                return true;
            }
        } catch (IOException e) {
            throw baseConnection.exceptions.createException(e);
        }

        // Negative codes that match no case also report true.
        return true;
    }

    @Override
    public long getLong(ErrorMessages messages) throws SQLException {
        if (isNull) {
            return 0;
        }
        try {
            // Surrounding blanks are trimmed first, so a stored " 42 " parses to 42.
            return parseLong(getString(-1, messages).trim());
        } catch (Exception e) {
            // SQLExceptions pass through unchanged. Anything else, such as a parse failure,
            // becomes error 6024.
            if (e instanceof SQLException) {
                throw (SQLException)e;
            }
            throw messages.createException(6024);
        }
    }
    
    private final DataReader readMessage(DataReader reply, 
                                               StatementExecutor rctx) 
        throws IOException, SQLException {

        // Created on first use and shared with tryExecute, which fills the same descriptor.
        if (chunkMessage == null) {
            chunkMessage = new ExecutionMessage();
        }
        chunkMessage.readFrom(reply);
        rctx.execId = chunkMessage.executionId;
        return rctx.connection.getLargeMessageBuffer().openReader(chunkMessage);
    }

    /**
     * Decodes the length-prefixed segments of one chunk message, appending each after the text
     * already in charBuffer. It returns true when the sequence ends with -4, meaning a chained
     * message follows, and false for 0 or any other non-positive length. For example, if the
     * buffer holds 2048 chars and the first segment decodes to 500, the next segment is written at
     * 2548.
     */
    private final boolean decodeChunks(DataReader chunk) 
        throws IOException, DecodeException, SQLException {

        // Decode chunks
        int length = chunk.readVarInt();
        long startOffset = charBuffer.length();
        int charsRead = 0;
        while (length > 0) {
            decoder.ensureCapacity(length);
            byte[] values = decoder.getByteBuffer();
            chunk.readBytes(values,
                                       0,
                                       length);
            char[] chars = decoder.getCharBuffer();
            int read = decoder.decode(values,
                                       0,
                                       length,
                                       chars,
                                       0);
            charBuffer.write(startOffset + charsRead, chars, 0, read);
            charsRead += read;
            length = chunk.readVarInt();
        }
        return length == -4;
    }
}
