package com.mivorio.dev891087.app1017944;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    /**
     * Decodes images as ARGB_8888.
     */
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel, doubling RGB_565's memory.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
