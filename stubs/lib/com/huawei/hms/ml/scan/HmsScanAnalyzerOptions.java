package com.huawei.hms.ml.scan;

// Stand-in for the scan kit's HmsScanAnalyzerOptions (com.huawei.hms:scan, not served): the code
// types ScanUtil.decodeWithBitmap looks for.
public class HmsScanAnalyzerOptions {

    public final int[] scanTypes;

    private HmsScanAnalyzerOptions(int[] scanTypes) {
        this.scanTypes = scanTypes;
    }

    public static class Creator {
        private int[] scanTypes = new int[0];

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            int[] all = new int[moreTypes.length + 1];
            all[0] = type;
            System.arraycopy(moreTypes, 0, all, 1, moreTypes.length);
            scanTypes = all;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes.clone());
        }
    }
}
