/*
 * Returns a gif's encoded data as a byte array taken from its underlying buffer. Unlike the bitmap
 * transcoder, it leaves the input resource unrecycled.
 */
package transcode;

import java.nio.ByteBuffer;

import com.bumptech.glide.load.resource.bytes.BytesResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.ByteBufferUtil;

import app.imageload.Options;

import com.bumptech.glide.load.engine.Resource;

/**
 * An {@link ResourceTranscoder} that converts a gif resource into a byte array.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
  @Override
  public Resource<byte[]> transcode(Resource<GifDrawable> toTranscode, Options options) {
    ByteBuffer buffer = toTranscode.get().getBuffer();
    // ByteBufferUtil.toBytes turns the buffer's contents into the array the returned resource
    // holds.
    return new BytesResource(ByteBufferUtil.toBytes(buffer));
  }
}
