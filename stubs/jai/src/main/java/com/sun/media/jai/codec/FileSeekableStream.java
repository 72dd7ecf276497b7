/*
 * Stand-in for the Java Advanced Imaging (JAI) codec class of this name, which no registry here
 * serves. It holds only the members this project calls: a stream over a file, read by JAI "stream".
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileSeekableStream extends InputStream {
    private final RandomAccessFile file;

    public FileSeekableStream(String name) throws IOException {
        file = new RandomAccessFile(name, "r");
    }

    public int read() throws IOException {
        return file.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    public void close() throws IOException {
        file.close();
    }
}
