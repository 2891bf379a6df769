package com.huawei.hms.ml.scan;

// Stand-in for the scan kit's HmsScan (com.huawei.hms:scan, not served): one decoded code and the
// type flags callers pass to the scan kit.
public class HmsScan {

    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int DATAMATRIX_SCAN_TYPE = 1 << 1;

    private final String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }
}
