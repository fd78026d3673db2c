/*
 * Declares an empty AppGlideModule subclass that sets no Glide options of its own.
 */
package jp.co.dalvozo.newsstand.network;

import com.bumptech.glide.module.AppGlideModule;

public class NewsstandAppGlideModule extends AppGlideModule {}
