/*
 * Runs SQL statements against a remote service over HTTP. Each execute method resets the
 * per-execution state, writes an opcode byte, the SQL and any parameter values into the
 * transport's request buffer, posts it, and then walks the tagged reply. Along the way it handles
 * errors, warnings, update counts, column metadata and continuation messages. readColumns turns
 * column metadata into HybridConnectionContext entries, and nextRow fills their value holders from
 * each row tag. continueFetch swaps the reply reader for the next part of a long reply and records
 * the server execution id, which close and clearOrCancel later use to release that execution.
 * Uploader splits oversized batches and parameter streams into several posts, and RowBuffer copies
 * out every row at once when the reply delivers rows together with a second column list.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.ddhybridcloud.message.DataReader;
import com.ellefen.ddhybridcloud.message.DataWriter;
import com.ellefen.ddhybridcloud.message.SqlErrorMessage;
import com.ellefen.ddhybridcloud.message.ExecutionMessage;
import com.ellefen.ddhybridcloud.message.Message;
import com.ellefen.ddhybridutil.DecodeException;
import com.ellefen.ddhybridutil.ParameterList;
import com.ellefen.ddhybridutil.ValueConverter;
import com.ellefen.jdbc.ddhybridbase.BaseData;
import com.ellefen.jdbc.ddhybridbase.ColumnDescriptors;
import com.ellefen.jdbc.ddhybridbase.ColumnInfo;
import com.ellefen.jdbc.ddhybridbase.ParameterSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Keeps the state of one execution at a time: reply, columns, execId and finished are overwritten
 * by every execute call, because each one starts with reset().
 */
class StatementExecutor {
    /**
     * The clear and cancel paths end in an open query parameter, so an execution id or statement
     * id is appended directly; execute requests append a fresh request id from the connection
     * instead.
     */
    private static final String clearPath = "/cloudservice/CloudSql/clear?exec_id=";
    private static final String cancelPath = "/cloudservice/CloudSql/cancel?stmt_id=";
    private static final String executePath = "/cloudservice/CloudSql/execute?stmt_id=";

    final DDHybridImplConnection connection;
    public final HttpTransport transport;
    /**
     * Request size threshold read from server info slot 30. A row or block is only checked before
     * it is appended, so a buffer may end up somewhat larger than this.
     */
    private final int sendLimit;
    private final int receiveLimit;
    /**
     * Reused by every sendUpload call, which clears it with setLength(0) before building each
     * upload URL.
     */
    private final StringBuilder urlBuilder = new StringBuilder(256);

    /**
     * Start time for the idle timeout in continueFetch; reset() and each nextRow call update it.
     */
    private long lastActivity;
    /**
     * Request id of the latest batch, prepared or direct execution; cancel uses it, clear falls
     * back to it, and close zeroes it.
     */
    int stmtId;
    /**
     * Server execution id taken from the latest continuation or upload reply; 0 means none is
     * held, and clearing an execution sets it back to 0.
     */
    int execId;
    /**
     * Counts stream uploads within one execution, so the first stream after reset() gets streamId
     * 1, the next 2, and so on.
     */
    int uploadCount;
    /**
     * Once true, nextRow returns false without reading, and close skips draining rows.
     */
    private boolean finished;
    RowBuffer rowBuffer;
    DataReader reply;
    /**
     * Stays -1 unless the reply carries an update count tag.
     */
    int updateCount = -1;

    /**
     * Shared empty array, so "no result columns" is simply columns.length == 0; close uses that
     * test to decide whether rows must be drained.
     */
    private static final HybridConnectionContext[] noColumns = new HybridConnectionContext[0];
    HybridConnectionContext[] columns = noColumns;
    /**
     * Set as soon as readColumns runs, even when the column count read is zero.
     */
    boolean columnsRead;

    /**
     * Both transports get buffers 1024 bytes larger than the send and receive limits read from
     * server info slots 30 and 29.
     */
    StatementExecutor(DDHybridImplConnection connection) {
        this.connection = connection;
        this.sendLimit = connection.serverInfo.getInt(30);
        this.receiveLimit = connection.serverInfo.getInt(29);
        this.transport = new HttpTransport(connection, this.sendLimit + 1024, this.receiveLimit + 1024);
    }

    /**
     * When clear is true, releases the held execution, or the statement if there is none; when
     * false, cancels the statement. Every reply tag other than end, error or warning raises 18001.
     */
    final void clearOrCancel(boolean clear, int loginTimeout) throws SQLException {
        try {
            String path;
            if (clear) {
                // A pending execution id wins over the statement id and is zeroed at once, so a
                // second clear falls back to the statement id.
                if (this.execId != 0) {
                    path = clearPath + this.execId;
                    this.execId = 0;
                } else {
                    path = clearPath + this.stmtId;
                }
            } else {
                path = cancelPath + this.stmtId;
            }
            this.reply = this.transport.executeGet(path, true, true, loginTimeout);
            for (int tag = this.reply.readTag(); tag != 255; tag = this.reply.readTag()) {
                switch (tag) {
                    case 5 -> throw this.connection.readErrors(this.reply, this);
                    case 6 -> {
                        this.connection.handleWarning(this.reply);
                        // After each warning, one more byte is read and dropped before the next
                        // tag.
                        this.reply.readByte();
                    }
                    default -> throw this.connection.exceptions.createException(18001);
                }
            }
        } catch (IOException ex) {
            throw this.connection.translateIoException(ex, false);
        }
    }

    /**
     * Releases server resources for the current execution. Unread rows still in the current reply
     * are consumed first so that a trailing continuation can supply an execution id. That id is
     * then cleared with a blocking GET that has no timeout (-1).
     */
    final void close() throws SQLException {
        this.stmtId = 0;
        // Draining applies only to a result with columns whose rows were not fully read.
        if (this.columns.length != 0 && !this.finished) {
            // execId 0 means no continuation has been followed yet, so the rest of the current
            // reply may still hold row tags and possibly a continuation.
            if (this.execId == 0) {
                try {
                    int tag = this.reply.readTag();
                    readLoop: while (tag == 7) {
                        for (int i = 0; i < this.columns.length; i++) {
                            // A section that returns false from tryExecute stops the drain; the
                            // tag check below then sees the last tag read, which is not a
                            // continuation unless the loop ended on one.
                            if (!this.columns[i].section.tryExecute(this)) {
                                break readLoop;
                            }
                        }
                        tag = this.reply.readTag();
                    }
                    // The continuation is only parsed for its execution id and not fetched, which
                    // lets the clear below release the rest of the result.
                    if (tag == 12) {
                        ExecutionMessage message = new ExecutionMessage();
                        message.readFrom(this.reply);
                        this.execId = message.executionId;
                    }
                } catch (IOException ex) {
                    throw this.connection.translateIoException(ex, false);
                }
            }
            this.finished = true;
        }
        if (this.execId != 0) {
            try {
                String path = clearPath + this.execId;
                this.execId = 0;
                this.reply = this.transport.executeGet(path, true, false, -1);
                for (int tag = this.reply.readTag(); tag != 255; tag = this.reply.readTag()) {
                    switch (tag) {
                        case 5 -> throw this.connection.readErrors(this.reply, this);
                        case 6 -> {
                            this.connection.handleWarning(this.reply);
                            this.reply.readByte();
                        }
                        default -> throw this.connection.exceptions.createException(18001);
                    }
                }
            } catch (IOException ex) {
                throw this.connection.translateIoException(ex, false);
            }
        }
    }

    /**
     * Returns the executor to "no result" state. lastActivity is restarted here so the idle
     * timeout counts from the start of the new request.
     */
    private final void reset() {
        this.columns = noColumns;
        this.columnsRead = false;
        this.updateCount = -1;
        this.execId = 0;
        this.uploadCount = 0;
        this.finished = false;
        this.rowBuffer = null;
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Returns the column descriptions from the tag 50 block, or null if the reply has none. The
     * request id used here is not stored in stmtId, so a later cancel targets the previous
     * statement id.
     */
    final ColumnInfo[] executeQuery(String sql) throws SQLException {
        ColumnInfo[] result = null;
        reset();
        try {
            DataWriter writer = this.transport.prepareRequestMessage();
            writer.writeByte(49);
            writer.writeString(sql);
            writer.writeByte(255);
            // Posted with retry allowed (true); executeBatch passes false for the same argument.
            this.reply = this.transport.executePost(executePath + this.connection.nextRequestId(), true);
            int tag = this.reply.readTag();
            while (tag != 255) {
                switch (tag) {
                    case 5 -> {
                        this.finished = true;
                        throw this.connection.readErrors(this.reply, this);
                    }
                    case 6 -> {
                        this.connection.handleWarning(this.reply);
                        tag = this.reply.readTag();
                        continue;
                    }
                    // Tag 8 needs no handling of its own and goes on to the shared tail of the
                    // loop.
                    case 8 -> {
                    }
                    case 10 -> this.readColumns(this.reply);
                    // continueFetch already returns the next tag of the new reader, hence the
                    // continue.
                    case 12 -> {
                        tag = this.continueFetch();
                        continue;
                    }
                    case 50 -> {
                        int count = this.reply.readInt();
                        result = new ColumnInfo[count];
                        for (int i = 0; i < count; i++) {
                            ColumnInfo desc = new ColumnInfo();
                            desc.sqlType = this.reply.readInt();
                            desc.precision = this.reply.readInt();
                            desc.scale = this.reply.readInt();
                            // A nullable byte of 0 means nullable here, the same coding
                            // readColumns uses.
                            desc.nullable = this.reply.readByte() == 0;
                            desc.columnLabel = this.reply.readString();
                            desc.signed = this.reply.readBoolean();
                            desc.length = this.reply.readInt();
                            // The type name is derived locally from the SQL type code rather than
                            // read from the reply.
                            desc.typeName = BaseData.typeNameFor(desc.sqlType);
                            result[i] = desc;
                        }
                        tag = this.reply.readTag();
                        continue;
                    }
                    default -> throw this.connection.exceptions.createException(18001);
                }
                // After tag 8 or a column block, finished is set, so nextRow later returns false
                // at once instead of reading rows.
                tag = this.reply.readTag();
                this.finished = true;
            }
        } catch (IOException ex) {
            throw this.connection.translateIoException(ex, false);
        }
        return result;
    }

    /**
     * Sends one SQL text with all parameter rows and returns the per-row update counts, or null if
     * the reply carries none. Rows that overflow sendLimit are posted ahead through Uploader.
     */
    final int[] executeBatch(String sql, ParameterList parameters, ValueWriter[] writers) throws SQLException {
        int[] counts = null;
        boolean chunked = false;
        BatchUpdateException batchException = null;
        SQLException chainTail = null;
        this.reset();
        try {
            DataWriter writer = this.transport.prepareRequestMessage();
            writer.writeByte(52);
            writer.writeString(sql);
            int length = writers.length;
            writer.writeInt(length);
            for (int i = 0; i < length; i++) {
                // Writer headers describe the parameter columns once, after the count; rows then
                // carry only values.
                writers[i].writeHeader(writer);
            }
            int size = parameters.size();
            for (int row = 0; row < size; row++) {
                // Rows that no longer fit into this request are uploaded separately
                if (writer.size() > this.sendLimit) {
                    // Rows from this index on are posted by Uploader in chunks. The
                    // ExecutionMessage from its first reply is written here in place of those
                    // rows, and the row-list terminator 54 is left out because the last chunk
                    // already ends with it.
                    new Uploader().buildBatchChunk(row, parameters, writers).writeTo(writer);
                    chunked = true;
                    break;
                }
                writer.writeByte(53);
                // Parameter positions are 1-based, so column col reads getValue(col + 1).
                ParameterSource source = (ParameterSource) parameters.get(row);
                for (int col = 0; col < length; col++) {
                    ValueWriter w = writers[col];
                    int mode = w.getMode();
                    // Only writers in mode 1 or 2 contribute a value; the rest appear only in the
                    // header list.
                    if (mode == 1 || mode == 2) {
                        w.writeValue(source.getValue(col + 1), writer, this);
                    }
                }
            }
            if (!chunked) {
                writer.writeByte(54);
            }
            writer.writeByte(255);
            // Not retried (false), and the request id is kept in stmtId so the batch can be
            // cancelled.
            this.reply = this.transport.executePost(executePath + (this.stmtId = this.connection.nextRequestId()), false);
            int tag = this.reply.readTag();
            while (tag != 255) {
                switch (tag) {
                    case 5 -> {
                        SqlErrorMessage error = new SqlErrorMessage(5);
                        error.readFrom(this.reply);
                        // An error that arrives before any count array is thrown at once as a
                        // plain SQLException.
                        if (counts == null) {
                            throw this.connection.buildSqlException(error);
                        }
                        if (batchException == null) {
                            // The first error after the counts becomes a BatchUpdateException
                            // carrying those counts; later errors are chained behind it through
                            // setNextException.
                            batchException = this.connection.buildBatchException(error, counts);
                            chainTail = batchException;
                        } else {
                            SQLException n = this.connection.buildSqlException(error);
                            chainTail.setNextException(n);
                            chainTail = n;
                        }
                        tag = this.reply.readTag();
                    }
                    case 6 -> {
                        this.connection.handleWarning(this.reply);
                        tag = this.reply.readTag();
                    }
                    case 55 -> {
                        int n = this.reply.readInt();
                        counts = new int[n];
                        for (int i = 0; i < n; i++) {
                            counts[i] = this.reply.readInt();
                        }
                        tag = this.reply.readTag();
                    }
                    case 12 -> tag = this.continueFetch();
                    default -> throw this.connection.exceptions.createException(18001);
                }
            }
            // The batch exception is thrown only after the reply reaches its end tag, so every
            // later count and error has been read into it.
            if (batchException != null) {
                throw batchException;
            }
        } catch (IOException ex) {
            throw this.connection.translateIoException(ex, false);
        }
        return counts;
    }

    /**
     * Executes with parameter values and returns true when the reply opens a result set whose rows
     * are left in the reply for nextRow. An update count, if sent, is left in updateCount.
     */
    final boolean executePrepared(String sql, int fetchRows, int queryTimeout, ParameterSource source, ValueWriter[] writers, boolean autoCommit, String[] propertyNames, boolean canRetry) throws SQLException {
        boolean hasResultSet = false;
        this.reset();
        try {
            DataWriter writer = this.transport.prepareRequestMessage();
            writer.writeByte(48);
            writer.writeInt(fetchRows);
            // Commit-mode byte: 1 for auto-commit, 3 followed by the property name list when names
            // are given, otherwise 0.
            if (autoCommit) {
                writer.writeByte(1);
            } else if (propertyNames != null) {
                writer.writeByte(3);
                writer.writeInt(propertyNames.length);
                for (int i = 0; i < propertyNames.length; i++) {
                    writer.writeString(propertyNames[i]);
                }
            } else {
                writer.writeByte(0);
            }
            writer.writeInt(queryTimeout);
            writer.writeString(sql);
            int length = writers.length;
            writer.writeInt(length);
            for (int i = 0; i < length; i++) {
                writers[i].writeHeader(writer);
            }
            for (int i = 0; i < length; i++) {
                ValueWriter w = writers[i];
                int mode = w.getMode();
                if (mode == 1 || mode == 2) {
                    // Values are written in writer order after all headers, using 1-based
                    // parameter positions as in executeBatch.
                    w.writeValue(source.getValue(i + 1), writer, this);
                }
            }
            writer.writeByte(255);
            this.reply = this.transport.executePost(executePath + (this.stmtId = this.connection.nextRequestId()), canRetry);
            int tag = this.reply.readTag();
            // The loop ends at the first column block, leaving the reply positioned at the first
            // row tag so nextRow can stream rows.
            while (tag != 255 && !hasResultSet) {
                switch (tag) {
                    case 5 -> throw this.connection.readErrors(this.reply, this);
                    case 6 -> {
                        this.connection.handleWarning(this.reply);
                        tag = this.reply.readTag();
                    }
                    case 11 -> {
                        this.updateCount = this.reply.readInt();
                        tag = this.reply.readTag();
                    }
                    case 10 -> {
                        hasResultSet = true;
                        this.readColumns(this.reply);
                    }
                    // Tag 51 carries columns and then all their rows. RowBuffer captures the
                    // columns when it is built and then copies every row through nextRow.
                    case 51 -> {
                        this.readColumns(this.reply);
                        this.rowBuffer = new RowBuffer();
                        this.rowBuffer.fetchRows();
                        // Emptying columns afterwards keeps close from trying to drain rows that
                        // were already consumed.
                        this.columns = noColumns;
                        tag = this.reply.readTag();
                    }
                    case 12 -> tag = this.continueFetch();
                    default -> throw this.connection.exceptions.createException(18001);
                }
            }
        } catch (IOException ex) {
            throw this.connection.translateIoException(ex, false);
        }
        return hasResultSet;
    }

    /**
     * Same request and reply handling as executePrepared, with opcode 13 and no parameter headers
     * or values. Here an error tag also marks the execution finished before the exception is
     * thrown.
     */
    final boolean executeDirect(String sql, int fetchRows, int queryTimeout, boolean autoCommit, String[] propertyNames, boolean canRetry) throws SQLException {
        boolean hasResultSet = false;
        this.reset();
        try {
            DataWriter writer = this.transport.prepareRequestMessage();
            writer.writeByte(13);
            writer.writeInt(fetchRows);
            if (autoCommit) {
                writer.writeByte(1);
            } else if (propertyNames != null) {
                writer.writeByte(3);
                writer.writeInt(propertyNames.length);
                for (int i = 0; i < propertyNames.length; i++) {
                    writer.writeString(propertyNames[i]);
                }
            } else {
                writer.writeByte(0);
            }
            writer.writeInt(queryTimeout);
            writer.writeString(sql);
            writer.writeByte(255);
            this.reply = this.transport.executePost(executePath + (this.stmtId = this.connection.nextRequestId()), canRetry);
            int tag = this.reply.readTag();
            while (tag != 255 && !hasResultSet) {
                switch (tag) {
                    case 5 -> {
                        this.finished = true;
                        throw this.connection.readErrors(this.reply, this);
                    }
                    case 6 -> {
                        this.connection.handleWarning(this.reply);
                        tag = this.reply.readTag();
                    }
                    case 11 -> {
                        this.updateCount = this.reply.readInt();
                        tag = this.reply.readTag();
                    }
                    case 10 -> {
                        hasResultSet = true;
                        this.readColumns(this.reply);
                    }
                    case 51 -> {
                        this.readColumns(this.reply);
                        this.rowBuffer = new RowBuffer();
                        this.rowBuffer.fetchRows();
                        this.columns = noColumns;
                        tag = this.reply.readTag();
                    }
                    case 12 -> tag = this.continueFetch();
                    default -> throw this.connection.exceptions.createException(18001);
                }
            }
        } catch (IOException ex) {
            throw this.connection.translateIoException(ex, false);
        }
        return hasResultSet;
    }

    /**
     * Posts a prebuilt message and expects a column list back. The loop exits only on tag 10, so a
     * reply that ends with 255 and no columns falls into the default branch and raises 18001.
     */
    final void sendRequest(Message message) throws SQLException {
        this.reset();
        DataWriter writer = this.transport.prepareRequestMessage();
        try {
            message.writeTo(writer);
            writer.writeByte(255);
            this.reply = this.transport.executePost(executePath + this.connection.nextRequestId(), true);
            int tag = this.reply.readTag();
            while (tag != 10) {
                switch (tag) {
                    case 5 -> {
                        this.finished = true;
                        throw this.connection.readErrors(this.reply, this);
                    }
                    case 6 -> {
                        this.connection.handleWarning(this.reply);
                        tag = this.reply.readTag();
                    }
                    case 12 -> tag = this.continueFetch();
                    default -> throw this.connection.exceptions.createException(18001);
                }
            }
            this.readColumns(this.reply);
        } catch (IOException ex) {
            throw this.connection.translateIoException(ex, false);
        }
    }

    /**
     * Reads the column count, then each column's fields in a fixed order that must match the
     * server's encoding, and picks a value holder by SQL type. An unsupported type code raises
     * 18001.
     */
    private final void readColumns(DataReader reader) throws SQLException, IOException {
        int count = reader.readInt();
        this.columnsRead = true;
        this.columns = new HybridConnectionContext[count];
        for (int i = 0; i < count; i++) {
            HybridConnectionContext column = new HybridConnectionContext();
            column.sqlType = reader.readInt();
            column.precision = reader.readInt();
            column.scale = reader.readInt();
            column.flags = reader.readByte();
            column.typeName = reader.readString();
            column.signed = reader.readBoolean();
            column.length = reader.readInt();
            column.autoIncrement = reader.readBoolean();
            column.caseSensitive = reader.readBoolean();
            column.searchable = reader.readBoolean();
            // For a flagged user-defined type, the code is looked up by type name first and then
            // by the SQL type code. If neither lookup finds it, driverType is 4; columns without
            // the flag get driverType 1.
            boolean udt = reader.readBoolean();
            if (udt) {
                Short udtType = this.connection.typeCodeByName.get(column.typeName);
                if (udtType == null) {
                    udtType = this.connection.typeByCode.get((short) column.sqlType);
                }
                if (udtType == null) {
                    column.driverType = 4;
                } else {
                    column.driverType = udtType;
                }
            } else {
                column.driverType = 1;
            }
            // A byte of 0 sets nullable and any other value sets notNullable, so exactly one of
            // the two is true.
            int nullable = reader.readByte();
            column.nullable = nullable == 0;
            column.notNullable = nullable != 0;
            column.columnLabel = reader.readString();
            column.catalogName = reader.readString();
            column.schemaName = reader.readString();
            column.tableName = reader.readString();
            column.columnName = reader.readString();
            switch (column.sqlType) {
                case Types.NULL:
                case Types.CHAR:
                case Types.VARCHAR:
                    // Example: with a threshold of 4000, a VARCHAR of length 3000 gets
                    // CharStreamValue. A length of 5000 skips the break and falls through to the
                    // streamed holder used for LONGVARCHAR and CLOB.
                    if (column.length <= this.connection.varcharLongThreshold) {
                        column.state = new CharStreamValue(this.connection.baseConnection, column.length, this.connection.valueConverter);
                        column.kind = 51;
                        break;
                    }
                case Types.LONGVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    column.state = new StreamedCharValue(this.connection.baseConnection, this.connection, this.connection.valueConverter);
                    column.kind = 57;
                    break;
                case Types.BIT:
                case Types.BOOLEAN:
                    column.state = new BooleanSection(this.connection.baseConnection);
                    column.kind = 55;
                    break;
                case Types.TINYINT:
                    // An unsigned TINYINT gets a short holder, while a signed one keeps a byte
                    // holder.
                    if (column.signed) {
                        column.state = new ByteSection(this.connection.baseConnection);
                        column.kind = 59;
                        break;
                    }
                    column.state = new ShortValue(this.connection.baseConnection);
                    column.kind = 61;
                    break;
                case Types.BIGINT:
                    column.state = new LongSection(this.connection.baseConnection);
                    column.kind = 58;
                    break;
                case Types.VARBINARY:
                case Types.BINARY:
                    // Binary columns test precision rather than length against their threshold;
                    // longer ones fall through to the stream holder used for LONGVARBINARY and
                    // BLOB.
                    if (column.precision <= this.connection.varbinaryLongThreshold) {
                        column.state = new CursorSection(this.connection.baseConnection, column.precision);
                        column.kind = 156;
                        break;
                    }
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    column.state = new StreamSection(this.connection.baseConnection, this.connection, this.connection.valueConverter);
                    column.kind = 60;
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // The decimal holder is given a byte width computed from precision and scale,
                    // along with both values.
                    column.state = new DecimalSection(this.connection.baseConnection, this.connection, DecimalSection.bytesForPrecision(column.precision, column.scale), column.precision, column.scale);
                    column.kind = 155;
                    break;
                case Types.INTEGER:
                    column.state = new IntSection(this.connection.baseConnection);
                    column.kind = 53;
                    break;
                case Types.SMALLINT:
                    column.state = new ShortSection(this.connection.baseConnection);
                    column.kind = 52;
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    column.state = new FloatSection(this.connection.baseConnection);
                    column.kind = 56;
                    break;
                // REAL shares kind 56 with FLOAT and DOUBLE but gets a different holder class.
                case Types.REAL:
                    column.state = new RealSection(this.connection.baseConnection);
                    column.kind = 56;
                    break;
                case Types.DATE:
                    column.state = new DateSection(this.connection.baseConnection);
                    column.kind = 153;
                    break;
                case Types.TIME:
                    column.state = new TimeValue(this.connection.baseConnection);
                    column.kind = 154;
                    break;
                case Types.TIMESTAMP:
                    column.state = new DateTimeValue(this.connection.baseConnection, column.scale);
                    column.kind = 151;
                    break;
                // Type code 2100 gets its own timestamp holder and kind, and is then reported as
                // Types.TIMESTAMP.
                case 2100:
                    column.state = new TimestampValue(this.connection.baseConnection, column.scale);
                    column.kind = 152;
                    column.sqlType = Types.TIMESTAMP;
                    break;
                default:
                    throw this.connection.exceptions.createException(18001);
            }
            // section and state are the same object, so each holder class must also be a Section.
            // Executing the section for a row therefore refills the state that callers read.
            column.section = (Section) column.state;
            this.columns[i] = column;
        }
    }

    /**
     * Advances to the next row and returns false once the result is exhausted. It follows
     * continuations, marks the execution finished on an end tag, tag 8 or an error, and lets every
     * column section read its value from the reply in column order.
     */
    final boolean nextRow() throws SQLException {
        if (this.finished) {
            return false;
        }
        this.lastActivity = System.currentTimeMillis();
        try {
            int tag;
            // Follow continuation messages until a data tag arrives
            for (tag = this.reply.readTag(); tag == 12; tag = this.continueFetch()) {
            }
            if (tag == 255 || tag == 8) {
                this.finished = true;
                return false;
            }
            if (tag == 7) {
                for (int i = 0; i < this.columns.length; i++) {
                    this.columns[i].section.execute(this);
                }
                return true;
            }
            if (tag == 5) {
                this.finished = true;
                throw this.connection.readErrors(this.reply, this);
            } else {
                throw this.connection.exceptions.createException(18001);
            }
        } catch (IOException ex) {
            throw this.connection.translateIoException(ex, false);
        }
    }

    /**
     * index is 1-based, so index 1 returns columns[0]. Callers must stay within 1..columns.length.
     */
    final HybridConnectionContext getField(int index, int n) throws SQLException {
        return this.columns[index - 1];
    }

    /**
     * Reads the continuation's execution id, then enforces the idle timeout measured from
     * lastActivity. For example, with queryTimeout set to 30 the timeout is 30000 ms: once
     * it passes, the execution is cleared and error 6085 is raised.
     */
    private final int continueFetch() throws IOException, SQLException {
        // The execution id is recorded before the timeout check, so clearOrCancel releases this
        // very execution and resets execId to 0.
        ExecutionMessage message = new ExecutionMessage();
        message.readFrom(this.reply);
        this.execId = message.executionId;
        if (this.connection.queryTimeout > 0 && this.connection.queryTimeout * 1000 < System.currentTimeMillis() - this.lastActivity) {
            this.clearOrCancel(true, 0);
            throw this.connection.exceptions.createException(6085);
        }
        // From here on, reply reads the continuation's data, and the caller gets the first tag of
        // it.
        this.reply = this.transport.openReader(message);
        return this.reply.readTag();
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Lets callers stop row reading; nextRow then returns false without touching the reply.
     */
    public void markFinished() {
        this.finished = true;
    }

    /**
     * Pairs the number of bytes or chars uploaded with a clone of the first upload reply message.
     */
    static class UploadResult {
        long count;
        ExecutionMessage message;

        public UploadResult(long count, ExecutionMessage message) {
            this.count = count;
            this.message = message;
        }
    }

    /**
     * Posts data that did not fit into the main request, through its own transport with a
     * 1024-byte receive buffer. The main transport's request buffer, which executeBatch may still
     * be building, is not used.
     */
    class Uploader {
        private final HttpTransport transport;

        Uploader() {
            this.transport = new HttpTransport(StatementExecutor.this.connection, StatementExecutor.this.sendLimit + 1024, 1024);
        }

        /**
         * Posts rows from startRow on in as many chunks as sendLimit requires; every chunk except
         * the last is sent with more=1. Returns a clone of the first reply, which the caller
         * embeds in its own request.
         */
        final ExecutionMessage buildBatchChunk(int startRow, ParameterList parameters, ValueWriter[] writers) throws SQLException {
            ExecutionMessage reply = new ExecutionMessage();
            ExecutionMessage toSend = new ExecutionMessage();
            // The chunk is tied to the execution id held at this point; sendUpload updates it from
            // the first reply.
            toSend.executionId = StatementExecutor.this.execId;
            ExecutionMessage result = null;
            try {
                DataWriter writer = this.transport.prepareRequestMessage();
                int length = writers.length;
                int size = parameters.size();
                for (int row = startRow; row < size; row++) {
                    // The size check runs before a row is written, so each chunk holds at least
                    // one row, even one larger than sendLimit.
                    if (writer.size() > StatementExecutor.this.sendLimit) {
                        this.sendUpload(reply, toSend, 1);
                        if (result == null) {
                            // Only the first reply is kept as the result; later replies overwrite
                            // reply but not result.
                            result = reply.clone();
                        }
                        writer = this.transport.prepareRequestMessage();
                    }
                    writer.writeByte(53);
                    ParameterSource source = (ParameterSource) parameters.get(row);
                    for (int col = 0; col < length; col++) {
                        ValueWriter w = writers[col];
                        int mode = w.getMode();
                        if (mode == 1 || mode == 2) {
                            w.writeValue(source.getValue(col + 1), writer, StatementExecutor.this);
                        }
                    }
                }
                // The final chunk ends the row list with 54 and is sent with more=0.
                writer.writeByte(54);
                this.sendUpload(reply, toSend, 0);
                if (result == null) {
                    result = reply.clone();
                }
            } catch (IOException ex) {
                throw StatementExecutor.this.connection.translateIoException(ex, false);
            }
            return result;
        }

        /**
         * Uploads a stream parameter. The first length bytes are already in block, and the stream
         * is read in block-sized pieces, each written with a length prefix. A post is sent
         * whenever the buffer passes sendLimit, and a 0 length ends the data.
         */
        final UploadResult uploadStream(byte[] block, int length, InputStream stream) throws SQLException {
            int fill = length;
            ExecutionMessage reply = new ExecutionMessage();
            ExecutionMessage toSend = new ExecutionMessage();
            toSend.executionId = StatementExecutor.this.execId;
            // Each stream gets the next number in uploadCount as its id.
            toSend.streamId = ++StatementExecutor.this.uploadCount;
            ExecutionMessage result = null;
            long bytesRead = length;
            try {
                DataWriter writer = this.transport.prepareRequestMessage();
                writer.writeInt(length);
                writer.writeBytes(block, 0, length);
                while (true) {
                    int offset = 0;
                    int count;
                    do {
                        // Keeps reading until the block is full or the stream ends, since one read
                        // may return fewer bytes than requested.
                        count = stream.read(block, offset, fill - offset);
                        if (count == -1) {
                            break;
                        }
                        offset += count;
                    } while (offset < fill);
                    // A buffer is only flushed mid-stream while data remains. The -4 marker is
                    // written before the intermediate post, and the final piece always goes into
                    // the last post.
                    if (count != -1 && writer.size() > StatementExecutor.this.sendLimit) {
                        writer.writeInt(-4);
                        this.sendUpload(reply, toSend, 1);
                        if (result == null) {
                            result = reply.clone();
                        }
                        writer = this.transport.prepareRequestMessage();
                    }
                    if (offset > 0) {
                        writer.writeInt(offset);
                        writer.writeBytes(block, 0, offset);
                    }
                    // Example: with length 8192 and 20000 more bytes in the stream, reads of 8192,
                    // 8192 and 3616 give bytesRead = 8192 + 20000 = 28192.
                    bytesRead += offset;
                    // A short block means the stream ended. When the remaining data is an exact
                    // multiple of the block size, the last pass reads nothing and only the 0
                    // terminator is written.
                    if (offset != fill) {
                        writer.writeInt(0);
                        this.sendUpload(reply, toSend, 0);
                        if (result == null) {
                            result = reply.clone();
                        }
                        break;
                    }
                }
            } catch (IOException ex) {
                throw StatementExecutor.this.connection.translateIoException(ex, false);
            }
            return new UploadResult(bytesRead, result);
        }

        /**
         * Same chunking as uploadStream for character data. Each block is encoded with the
         * connection's converter, and the returned count is characters read, not bytes sent.
         */
        final UploadResult uploadChars(char[] block, int length, Reader reader) throws SQLException {
            int fill = length;
            ExecutionMessage reply = new ExecutionMessage();
            ExecutionMessage toSend = new ExecutionMessage();
            toSend.executionId = StatementExecutor.this.execId;
            toSend.streamId = ++StatementExecutor.this.uploadCount;
            ExecutionMessage result = null;
            ValueConverter converter = StatementExecutor.this.connection.valueConverter;
            long charsRead = length;
            try {
                DataWriter writer = this.transport.prepareRequestMessage();
                // The byte buffer is sized for the worst case of every char in a block taking the
                // maximum encoded width.
                byte[] bytes = converter.getByteBuffer(length * converter.getMaxBytesPerChar());
                // A high surrogate that ends a block is held back and starts the next block, so
                // that it is encoded together with its low surrogate.
                int keep = Character.isHighSurrogate(block[length - 1]) ? 1 : 0;
                // Needs length of at least 1, since the last char of the first block is inspected.
                int bytesLength = converter.encode(block, 0, length - keep, bytes, 0);
                writer.writeInt(bytesLength);
                writer.writeBytes(bytes, 0, bytesLength);
                while (true) {
                    // Moves the last char of the previous block to the front. With keep 1 this is
                    // the held high surrogate and reading starts after it; with keep 0 the read
                    // overwrites it.
                    block[0] = block[fill - 1];
                    int offset = keep;
                    int count;
                    do {
                        count = reader.read(block, offset, fill - offset);
                        if (count == -1) {
                            break;
                        }
                        offset += count;
                    } while (offset < fill);
                    if (count != -1 && writer.size() > StatementExecutor.this.sendLimit) {
                        writer.writeInt(-4);
                        this.sendUpload(reply, toSend, 1);
                        if (result == null) {
                            result = reply.clone();
                        }
                        writer = this.transport.prepareRequestMessage();
                    }
                    // A full block that ends in a high surrogate is encoded without that char,
                    // which then carries over to the next block.
                    int end = offset == fill && Character.isHighSurrogate(block[fill - 1]) ? fill - 1 : offset;
                    if (offset > 0) {
                        int chunkLength = converter.encode(block, 0, end, bytes, 0);
                        writer.writeInt(chunkLength);
                        writer.writeBytes(bytes, 0, chunkLength);
                    }
                    // Example: length 4 with "abc" plus a high surrogate gives keep 1. The next
                    // read of 3 chars (low surrogate, "d", "e") fills the block, so charsRead
                    // becomes 4 + (4 - 1) = 7 and keep becomes 0.
                    charsRead += offset - keep;
                    // keep is 1 only when a high surrogate was held back by the end calculation
                    // above; otherwise 0.
                    keep = offset - end;
                    if (offset != fill) {
                        writer.writeInt(0);
                        this.sendUpload(reply, toSend, 0);
                        if (result == null) {
                            result = reply.clone();
                        }
                        break;
                    }
                }
            } catch (IOException ex) {
                throw StatementExecutor.this.connection.translateIoException(ex, false);
            } catch (DecodeException ex) {
                // A DecodeException from the converter is turned into an SQLException by the
                // connection's exception factory.
                throw StatementExecutor.this.connection.exceptions.createException(ex);
            }
            return new UploadResult(charsRead, result);
        }

        /**
         * Posts the current upload buffer to the upload path, with the query built from toSend,
         * the more flag and a fresh request id.
         */
        private final void sendUpload(ExecutionMessage reply, ExecutionMessage toSend, int more) throws SQLException {
            try {
                StatementExecutor.this.urlBuilder.setLength(0);
                StatementExecutor.this.urlBuilder.append("/cloudservice/CloudSql/upload");
                toSend.appendQuery(StatementExecutor.this.urlBuilder, 3);
                StatementExecutor.this.urlBuilder.append("&more=");
                StatementExecutor.this.urlBuilder.append(more);
                StatementExecutor.this.urlBuilder.append("&stmt_id=");
                StatementExecutor.this.urlBuilder.append(StatementExecutor.this.connection.nextRequestId());
                DataReader reader = this.transport.executePost(StatementExecutor.this.urlBuilder.toString(), true);
                int counter = 0;
                for (int tag = reader.readTag(); tag != 255; tag = reader.readTag()) {
                    switch (tag) {
                        // Errors here are read with no executor passed, unlike errors on the
                        // execute paths.
                        case 5 -> throw StatementExecutor.this.connection.readErrors(reader, null);
                        case 6 ->
                                StatementExecutor.this.connection.handleWarning(reader);
                        case 12 -> {
                            counter++;
                            // The first continuation in a reply fills reply and updates the outer
                            // execId. Any further one is read into toSend, which changes the query
                            // of the next upload.
                            if (counter == 1) {
                                reply.readFrom(reader);
                                StatementExecutor.this.execId = reply.executionId;
                            } else {
                                toSend.readFrom(reader);
                            }
                        }
                        default -> throw StatementExecutor.this.connection.exceptions.createException(18001);
                    }
                }
            } catch (IOException ex) {
                throw StatementExecutor.this.connection.translateIoException(ex, false);
            }
        }
    }

    /**
     * Holds a fully read result in memory: a descriptor list built from the columns present at
     * construction, plus one copied value array per row.
     */
    class RowBuffer {
        final ColumnDescriptors builder = new ColumnDescriptors();
        final ArrayList<BaseData[]> rows = new ArrayList<>();

        RowBuffer() {
            // Builds the descriptors from the current columns, so readColumns must already have
            // run.
            for (int i = 0; i < StatementExecutor.this.columns.length; i++) {
                this.builder.add(StatementExecutor.this.columns[i]);
            }
        }

        final void fetchRows() throws SQLException {
            for (boolean hasRow = StatementExecutor.this.nextRow(); hasRow; hasRow = StatementExecutor.this.nextRow()) {
                BaseData[] values = new BaseData[StatementExecutor.this.columns.length];
                for (int i = 0; i < StatementExecutor.this.columns.length; i++) {
                    // Values are copied because each column's holder is refilled in place by the
                    // next nextRow call.
                    values[i] = StatementExecutor.this.columns[i].state.copy();
                }
                this.rows.add(values);
            }
        }

        /**
         * Copies only the outer list; the row arrays themselves are shared with this buffer.
         */
        final BaseData[][] getRows() {
            int size = this.rows.size();
            BaseData[][] result = new BaseData[size][];
            for (int i = 0; i < size; i++) {
                result[i] = this.rows.get(i);
            }
            return result;
        }
    }
}
