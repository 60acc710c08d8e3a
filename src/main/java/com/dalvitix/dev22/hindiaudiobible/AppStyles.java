/*
 * Groups a static alias to the generated AspectRatioImageView attribute array; neither class can
 * be instantiated.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * The attribute sets that the app's custom views read.
 */
final class AppStyles {
    private AppStyles() {
    }

    static final class Styleable {
        /** aspectFit, heightRatio, parentId, widthRatio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
