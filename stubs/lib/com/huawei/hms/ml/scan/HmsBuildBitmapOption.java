package com.huawei.hms.ml.scan;

import android.graphics.Color;

// Stand-in for the scan kit's HmsBuildBitmapOption (com.huawei.hms:scan, not served): background
// colour and margin for ScanUtil.buildBitmap.
public class HmsBuildBitmapOption {

    public final int backgroundColor;
    /** Quiet zone around the code, in modules; null leaves ZXing's default. */
    public final Integer margin;

    private HmsBuildBitmapOption(int backgroundColor, Integer margin) {
        this.backgroundColor = backgroundColor;
        this.margin = margin;
    }

    public static class Creator {
        private int backgroundColor = Color.WHITE;
        private Integer margin;

        public Creator setBitmapBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Creator setBitmapMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption(backgroundColor, margin);
        }
    }
}
