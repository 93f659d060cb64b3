/*
 * A Glide module that sets decoding options when Glide is built: applyOptions asks for ARGB_8888
 * decoding, and registerComponents adds nothing.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * Decodes images as ARGB_8888.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER states a preference, so Glide's decoders may still choose another format for some
        // images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
