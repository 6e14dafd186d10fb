/*
 * An output stream that accepts every byte written to it and discards it.
 */
package com.talrorel.codepage;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
    public NullOutputStream () {
        super ();
    }

    @Override
    public void write (int b) throws IOException {
        // nada
    }
}
