package app.imageload;

import y0.u_2;

/**
 * Encodes a wrapped resource; the strategy may differ with the options given.
 */
public interface ResourceEncoder<T> extends Encoder<u_2<T>> {
    EncodeStrategy getEncodeStrategy(Options options);
}
