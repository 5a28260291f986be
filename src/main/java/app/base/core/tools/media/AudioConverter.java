package app.base.core.tools.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers for media files, bitmaps, scores and request signing.
 */
public class AudioConverter {
    // app.media.AudioRecorder's format: 16 kHz, mono, 16-bit PCM.
    static final int SAMPLE_RATE = 16000, CHANNELS = 1, BITS = 16;
    static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    static final SecureRandom RANDOM = new SecureRandom();

    /** Draws a drawable into a new w x h bitmap; filter smooths a scaled bitmap drawable. */
    public static Bitmap loadScaledBitmap(Context context, int resId, int w, int h, boolean filter) {
        Drawable d = context.getResources().getDrawable(resId, context.getTheme());
        if (d instanceof BitmapDrawable) ((BitmapDrawable) d).setFilterBitmap(filter);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(out));
        return out;
    }

    /** A copy of base with top centred over it at alpha percent opacity, its side ratio of base's shorter side. */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap top, int alpha, float ratio) {
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        float side = Math.min(out.getWidth(), out.getHeight()) * ratio;
        float left = (out.getWidth() - side) / 2, topY = (out.getHeight() - side) / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(alpha * 255 / 100);
        new Canvas(out).drawBitmap(top, null, new RectF(left, topY, left + side, topY + side), paint);
        return out;
    }

    /** A new bitmap: the QR code with the logo opaque in its centre. */
    public static Bitmap addLogo(Bitmap qr, Bitmap logo, float ratio) {
        return overlayBitmap(qr, logo, 100, ratio);
    }

    /** Encodes content as a w x h QR code (ZXing), dark on light, with an optional centred logo; null if it can't. */
    public static Bitmap createQrCode(String content, int w, int h, String charset, String ecLevel, String margin,
                                      int colorDark, int colorLight, Bitmap logo, float logoRatio) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(ecLevel));
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = matrix.get(x, y) ? colorDark : colorLight;
        Bitmap bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return logo == null ? bmp : addLogo(bmp, logo, logoRatio);
    }

    /** Writes the recorder's raw PCM as a WAV file; deletePcm removes the PCM afterwards. No PCM, no WAV. */
    public static void pcmToWav(String pcmPath, String wavPath, boolean deletePcm) {
        File pcm = new File(pcmPath);
        if (!pcm.isFile()) return;
        long dataLen = pcm.length();
        int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wavPath)) {
            byte[] header = new byte[44];
            writeAscii(header, 0, "RIFF");
            writeLE(header, 4, 36 + dataLen, 4);
            writeAscii(header, 8, "WAVEfmt ");
            writeLE(header, 16, 16, 4);
            writeLE(header, 20, 1, 2);
            writeLE(header, 22, CHANNELS, 2);
            writeLE(header, 24, SAMPLE_RATE, 4);
            writeLE(header, 28, byteRate, 4);
            writeLE(header, 32, CHANNELS * BITS / 8, 2);
            writeLE(header, 34, BITS, 2);
            writeAscii(header, 36, "data");
            writeLE(header, 40, dataLen, 4);
            out.write(header);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (IOException e) {
            new File(wavPath).delete();
            return;
        }
        if (deletePcm) pcm.delete();
    }

    static void writeAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) b[off + i] = (byte) s.charAt(i);
    }

    static void writeLE(byte[] b, int off, long v, int len) {
        for (int i = 0; i < len; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** len random letters and digits. */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }

    /** Names of the files in dir, in a list the caller may add to; empty if dir has none. */
    public static ArrayList<String> listFileNames(String dir) {
        ArrayList<String> names = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile()) names.add(f.getName());
        return names;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Deletes dir with everything in it. */
    public static void deleteDir(String dir) {
        deleteFile(new File(dir));
    }

    static void deleteFile(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children) deleteFile(c);
        f.delete();
    }

    /** Fits the view's compound drawable at index (0 left, 1 top, 2 right, 3 bottom) to its text line height. */
    public static void adjustView(TextView view, int index) {
        Drawable[] ds = view.getCompoundDrawablesRelative();
        Drawable d = ds[index];
        if (d == null || d.getIntrinsicHeight() <= 0) return;
        int h = view.getLineHeight();
        d.setBounds(0, 0, d.getIntrinsicWidth() * h / d.getIntrinsicHeight(), h);
        ds[index] = d;
        view.setCompoundDrawablesRelative(ds[0], ds[1], ds[2], ds[3]);
    }

    // 0-100 to 0-5: one star per full 20 points (59 -> 2, 60 -> 3, 100 -> 5), clamped to 0..5.
    public static int roundScore(double score) {
        return Math.max(0, Math.min(5, (int) (score / 20)));
    }

    /** Praise or encouragement for a 0-100 score. */
    public static String getComment(double score) {
        if (score >= 90) return "太棒了！继续保持！";
        if (score >= 75) return "很好，再接再厉！";
        if (score >= 60) return "不错，还可以更好！";
        return "别灰心，再试一次吧！";
    }

    /** Area in px² where the two rectangles overlap, 0 if they don't. */
    public static double overlapArea(Rect a, Rect b) {
        Rect r = new Rect();
        return r.setIntersect(a, b) ? (double) r.width() * r.height() : 0;
    }

    /** A WeChat transaction id: the type plus the current time. */
    public static String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /** PNG bytes of bmp (for WXMediaMessage.thumbData); recycle frees bmp afterwards. */
    public static byte[] bitmapToBytes(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) bmp.recycle();
        return out.toByteArray();
    }

    /** WeChat is installed and recent enough to pay. */
    public static boolean isWxAppUsable(IWXAPI api) {
        return api.isWXAppInstalled() && api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
    }

    public static String getMobileInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /** The request signature: all params but "signal", sorted by key, "k=v" joined by "&", MD5 of the UTF-8, lowercase hex. mode 0 is the only one. */
    public static String makeSignal(Map<String, String> params, int mode) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
            // Gson leaves null values out of the request, so they are left out of the signature too.
            if (e.getKey().equals("signal") || e.getValue() == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(String.valueOf(e.getValue()));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
