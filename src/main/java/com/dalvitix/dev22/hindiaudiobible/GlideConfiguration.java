/*
 * A Glide module that sets ARGB_8888 as the preferred decode format and adds no components of its
 * own.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images preferring the ARGB_8888 format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default loaders and decoders stay as they are.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
