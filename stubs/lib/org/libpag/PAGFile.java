package org.libpag;

// Stand-in for libpag's PAGFile (com.tencent.tav:libpag): its native libpag.so can't load on the
// JVM. Nothing is decoded; the file only carries the loaded bytes to a PAGView, which draws nothing.
public class PAGFile {

    private final byte[] data;

    private PAGFile(byte[] data) {
        this.data = data;
    }

    /** Null when there is nothing to load. */
    public static PAGFile Load(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return new PAGFile(bytes.clone());
    }
}
