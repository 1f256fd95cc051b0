/*
 * A Message subtype that carries execution, stream and sequence ids plus a retry count. writeTo
 * emits the type tag and then the three ids as varints. readFrom reads only the three varints, so
 * the tag must already have been consumed before it is called. retry is not serialized; copyFrom
 * copies it and addToLog reports it when positive.
 */
package com.ellefen.ddhybridcloud.message;

import com.ellefen.ddhybridcloud.logging.AttributeLogger;

import java.io.IOException;

public class ExecutionMessage extends Message {
    public int executionId;
    public int streamId;
    public int sequenceId;
    /**
     * Not written by writeTo or read by readFrom.
     */
    public int retry;

    public ExecutionMessage() {
        super(12);
    }

    public ExecutionMessage(int executionId, int streamId, int sequenceId) {
        super(12);
        this.executionId = executionId;
        this.streamId = streamId;
        this.sequenceId = sequenceId;
    }

    @Override
    public ExecutionMessage clone() {
        // Copies the three ids; retry stays 0 in the copy, while copyFrom copies it too.
        ExecutionMessage msg = new ExecutionMessage();
        msg.executionId = executionId;
        msg.streamId = streamId;
        msg.sequenceId = sequenceId;
        return msg;
    }

    public void copyFrom(ExecutionMessage msg) {
        executionId = msg.executionId;
        streamId = msg.streamId;
        sequenceId = msg.sequenceId;
        retry = msg.retry;
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        // The tag is one byte; the ids follow in the order readFrom expects.
        out.writeTag(type);
        out.writeVarInt(executionId);
        out.writeVarInt(streamId);
        out.writeVarInt(sequenceId);
    }

    @Override
    public void readFrom(DataReader in) throws IOException {

        // Must keep writeTo's order: execution, stream, sequence.
        executionId = in.readVarInt();
        streamId = in.readVarInt();
        sequenceId = in.readVarInt();
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public int getExecutionId() {
        return executionId;
    }

    public void setSequenceId(int seqId) {
        sequenceId = seqId;
   }
    public void setExecutionId(int execId)  {
        executionId = execId;
   }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    /**
     * Clears the three ids; retry keeps its value.
     */
    public void reset() {
        executionId = 0;
        streamId = 0;
        sequenceId = 0;
    }

    @Override
    public void addToLog(AttributeLogger l) {
        super.addToLog(l);
        l.put("executionId", executionId);
        // Ids above 65535 are also logged as 16-bit halves, e.g. 70000 gives hi 1 and lo 4464.
        if (executionId > 65535) {
            l.put("hi-execId", executionId >> 16);
            l.put("lo-execId", executionId & 0xFFFF);
        }
        l.put("streamId", streamId);
        l.put("sequenceId", sequenceId);
        // A retry of 0 or below is not logged.
        if (retry > 0)
            l.put("retry", retry);
    }

    @Override
    public String toString() {
        return "executionId: " + executionId + " streamId: " + streamId + " sequenceId: " + sequenceId;
    }

    /**
     * A level of 1 or less emits only exec_id, 2 adds stream_id, and 3 or more adds seq_id. E.g.
     * level 2 with ids 5 and 7 gives "?exec_id=5&stream_id=7".
     */
    public void appendQuery(StringBuilder sb, int level) {
        sb.append("?");
        sb.append("exec_id");
        sb.append("=");
        sb.append(executionId);
        if (level > 1) {
            sb.append("&");
            sb.append("stream_id");
            sb.append("=");
            sb.append(streamId);
            if (level > 2) {
                sb.append("&");
                sb.append("seq_id");
                sb.append("=");
                sb.append(sequenceId);
            }
        }
    }
}
