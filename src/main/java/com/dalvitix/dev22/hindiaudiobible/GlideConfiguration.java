package com.dalvitix.dev22.hindiaudiobible;

import com.bumptech.glide.f_2;

/**
 * Only this one builder field is changed here.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decode images preferring the ARGB_8888 format
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
