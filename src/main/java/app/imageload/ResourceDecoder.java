/*
 * Contract for turning a source into a Resource, where handles decides whether this decoder
 * applies.
 */
package app.imageload;

import java.io.IOException;

import com.bumptech.glide.load.engine.Resource;

public interface ResourceDecoder<T,Z> {
    boolean handles(T source,Options options) throws IOException;
    Resource<Z> decode(T source,int i,int j,Options options) throws IOException;
}
