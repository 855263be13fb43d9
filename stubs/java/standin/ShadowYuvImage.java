/*
 * Converts the crop rectangle of an NV21 picture to RGB pixel by pixel and writes it as JPEG
 * through ImageIO, with false for failure.
 */
package standin;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for the phone's JPEG encoder behind YuvImage.compressToJpeg, which Robolectric leaves
 * without a body (it writes nothing): NV21 pictures are written as JPEG with the JDK's ImageIO.
 * The YUV samples are taken as JPEG's own (full range), as Android's encoder takes them.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream stream) {
        // Any other format, YUY2 included, gives false in this stub, while Android's encoder
        // accepts YUY2 as well.
        if (real.getYuvFormat() != ImageFormat.NV21)
            return false;
        byte[] yuv = real.getYuvData();
        int[] strides = real.getStrides();
        int uvStart = strides[0] * real.getHeight();
        BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < r.height(); y++)
            for (int x = 0; x < r.width(); x++) {
                int sx = r.left + x, sy = r.top + y;
                int lum = yuv[sy * strides[0] + sx] & 0xff;
                int c = uvStart + sy / 2 * strides[1] + (sx & ~1);
                int v = (yuv[c] & 0xff) - 128, u = (yuv[c + 1] & 0xff) - 128;
                img.setRGB(x, y, clip(lum + 1.402 * v) << 16 | clip(lum - 0.344136 * u - 0.714136 * v) << 8
                        | clip(lum + 1.772 * u));
            }
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // A quality outside 0..100 is clamped in this stub, while Android throws
        // IllegalArgumentException.
        p.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            w.setOutput(out);
            w.write(null, new IIOImage(img, null, null), p);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            w.dispose();
        }
    }

    private static int clip(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
