/*
 * IOException for a closed stream, carrying the code it was built with, CLOSED_BY_SELF (-1) or
 * CLOSED_BY_PEER (-2), stored as given.
 */
package appnet.codec.stream.exception;

import java.io.IOException;

public class StreamClosedException extends IOException {
    public static final int CLOSED_BY_SELF = -1;
    public static final int CLOSED_BY_PEER = -2;
    private final int _cause;

    public StreamClosedException(int cause)
    {
        _cause = cause;
    }

    public int getCloseCause()
    {
        return _cause;
    }
}
