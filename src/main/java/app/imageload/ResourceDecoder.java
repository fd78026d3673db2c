package app.imageload;

import java.io.IOException;

import y0.u_2;

/**
 * Turns a T source into a resource wrapping Z; either call may throw.
 */
public interface ResourceDecoder<T,Z> {
    boolean handles(T source,Options options) throws IOException;
    u_2<Z> decode(T source,int i,int j,Options options) throws IOException;
}
