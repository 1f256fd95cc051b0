package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

public class TextMessage extends AbstractTripleStringMessage {
    private String text;

    public TextMessage() {
        super(22);
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        // The text field follows the parent's fields, and readFrom uses the same order.
        super.writeTo(out);
        out.writeString(text);
    }

    @Override
    public void readFrom(DataReader in) throws IOException {
        super.readFrom(in);
        text = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
