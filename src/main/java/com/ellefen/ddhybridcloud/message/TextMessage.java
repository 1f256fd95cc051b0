/*
 * A Message of type 22 that extends its parent's serialized fields with one attribute name
 * pattern, written and read with writeString and readString, so a null pattern travels as length
 * -1.
 */
package com.ellefen.ddhybridcloud.message;

import java.io.IOException;

public class TextMessage extends AbstractTripleStringMessage {
    private String attributeNamePattern;

    public TextMessage() {
        super(22);
    }

    @Override
    public void writeTo(DataWriter out) throws IOException {
        // The attribute name pattern follows the parent's fields, and readFrom uses the same order.
        super.writeTo(out);
        out.writeString(attributeNamePattern);
    }

    @Override
    public void readFrom(DataReader in) throws IOException {
        super.readFrom(in);
        // A pattern written as null comes back as null, and an empty pattern comes back as "".
        attributeNamePattern = in.readString();
    }

    public String getAttributeNamePattern() {
        return attributeNamePattern;
    }

    public void setAttributeNamePattern(String attributeNamePattern) {
        this.attributeNamePattern = attributeNamePattern;
    }
}
