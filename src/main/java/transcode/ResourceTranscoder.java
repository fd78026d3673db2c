package transcode;

import app.imageload.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * An interface for converting one type of resource to another.
 *
 * @param <Z> The type of resource this resource transcoder can convert from.
 * @param <R> The type of resource this resource transcoder can convert to.
 */
public interface ResourceTranscoder<Z, R> {

  /**
   * Converts the given resource and returns a new resource of the new type.
   *
   * @param toTranscode The Resource to convert.
   * @return The new resource.
   */
  Resource<R> transcode(Resource<Z> toTranscode, Options options);
}
