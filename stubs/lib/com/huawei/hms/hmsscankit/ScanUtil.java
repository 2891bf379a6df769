package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

// Stand-in for the scan kit's ScanUtil (com.huawei.hms:scanplus, not served): building a code
// bitmap and decoding a still bitmap are handed on to ZXing core (com.google.zxing:core).
public final class ScanUtil {

    private ScanUtil() {
    }

    private static BarcodeFormat formatOf(int scanType) {
        switch (scanType) {
            case HmsScan.QRCODE_SCAN_TYPE:
                return BarcodeFormat.QR_CODE;
            case HmsScan.DATAMATRIX_SCAN_TYPE:
                return BarcodeFormat.DATA_MATRIX;
            // Only QR and Data Matrix are mapped here, and any other scan type throws, while the
            // scan kit also reads formats such as EAN-13 and PDF417.
            default:
                throw new IllegalArgumentException("Unsupported scan type: " + scanType);
        }
    }

    /** Dark modules are black, the rest take the option's background colour. */
    public static Bitmap buildBitmap(String content, int type, int width, int height,
                                     HmsBuildBitmapOption options) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (options.margin != null) {
            hints.put(EncodeHintType.MARGIN, options.margin);
        }
        BitMatrix matrix = new MultiFormatWriter().encode(content, formatOf(type), width, height, hints);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : options.backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One result per decoded code; an empty array when the bitmap holds none. */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Transparent pixels are read as if the image lay on white paper.
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = Color.alpha(p);
            if (a != 0xFF) {
                int r = (Color.red(p) * a + 0xFF * (0xFF - a)) / 0xFF;
                int g = (Color.green(p) * a + 0xFF * (0xFF - a)) / 0xFF;
                int b = (Color.blue(p) * a + 0xFF * (0xFF - a)) / 0xFF;
                pixels[i] = Color.rgb(r, g, b);
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);

        List<BarcodeFormat> formats = new ArrayList<>();
        for (int type : options.scanTypes) {
            formats.add(formatOf(type));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
            } catch (ReaderException e2) {
                return new HmsScan[0];
            }
        }
        // Only the decoded text is kept here, whereas the scan kit's HmsScan also reports the code
        // type and the code's position in the image.
        return new HmsScan[] {new HmsScan(result.getText())};
    }
}
