package com.galbenia.app884013;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Every other builder setting is left as the builder already holds it.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 when decoding images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
