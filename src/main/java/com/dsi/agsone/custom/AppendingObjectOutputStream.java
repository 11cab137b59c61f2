/*
 * An object stream that writes no stream header, so its objects can be appended after data written
 * by an ordinary ObjectOutputStream.
 */
package com.dsi.agsone.custom;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class AppendingObjectOutputStream extends ObjectOutputStream {

    public AppendingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        // do not write a header, but reset
        reset();
    }

}
