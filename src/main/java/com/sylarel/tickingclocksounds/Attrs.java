package com.sylarel.tickingclocksounds;

final class Attrs {

    static final class Styleable {
        /** In the order AspectRatioImageView reads them: match flags, parent id, width ratio, height ratio. */
        static final int[] AspectRatioImageView = {
            R.attr.matchDimension, R.attr.ratioParentId, R.attr.widthRatio, R.attr.heightRatio
        };
    }
}
