/*
 * Checks NativeBuffers against a 6 × 4 photo whose pixels all differ. Files and assets come back
 * as buffers holding their exact bytes, or as null when missing. Bitmaps and encoded photos become
 * rewound buffers of red, green and blue floats, each channel as value / 255. These are taken from
 * a centred square whose side a scale factor can shrink.
 */
package com.bradalix.nativetools.buffers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeBuffersTest {
    /**
     * The zero in the middle means assertArrayEquals also checks the bytes after it; the asset
     * model.bin is expected to hold exactly these 11 bytes.
     */
    private static final byte[] MODEL = {'m', 'o', 'd', 'e', 'l', 0, 'b', 'y', 't', 'e', 's'};

    private static byte[] bytesOf(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** A 6x4 PNG whose every pixel has its own colour. */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 6; x++) {
                // Red grows with x and green with y, so no two pixels match. For example, (2, 1)
                // is rgb(80, 60, 180), and blue never drops below 250 - 150 - 30 = 70.
                bitmap.setPixel(x, y, Color.rgb(40 * x, 60 * y, 250 - 30 * x - 10 * y));
            }
        }
        return bitmap;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoding gives back these exact pixels and assertSquare can compare
        // with no tolerance.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The floats of a size x size square of the photo whose top-left corner is (left, top). */
    private static void assertSquare(ByteBuffer floats, Bitmap photo, int left, int top, int size) {
        assertEquals(0, floats.position());
        // Each pixel takes three floats of 4 bytes, so a 4 × 4 square needs 192 bytes.
        assertEquals(size * size * 3 * 4, floats.capacity());
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int pixel = photo.getPixel(left + x, top + y);
                assertEquals(Color.red(pixel) / 255.0f, floats.getFloat(), 0f);
                assertEquals(Color.green(pixel) / 255.0f, floats.getFloat(), 0f);
                assertEquals(Color.blue(pixel) / 255.0f, floats.getFloat(), 0f);
            }
        }
    }

    @Test
    public void mapsAnAssetInsideTheApk() {
        ByteBuffer buffer = NativeBuffers.GetAssetsFileAsByteBuffer(RuntimeEnvironment.getApplication(), "model.bin");
        assertArrayEquals(MODEL, bytesOf(buffer));
        assertNull(NativeBuffers.GetAssetsFileAsByteBuffer(RuntimeEnvironment.getApplication(), "missing.bin"));
    }

    @Test
    public void mapsAWholeFile() throws Exception {
        File file = File.createTempFile("model", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), MODEL);
        assertArrayEquals(MODEL, bytesOf(NativeBuffers.GetFileAsByteBuffer(file.getPath())));
        assertNull(NativeBuffers.GetFileAsByteBuffer(file.getPath() + ".missing"));
    }

    @Test
    public void bitmapBecomesRewoundNativeFloatsAndIsRecycled() {
        // Columns 1 to 4 are the square that a centred crop of the 6 × 4 photo keeps, since (6 -
        // 4) / 2 = 1.
        Bitmap bitmap = Bitmap.createBitmap(photo(), 1, 0, 4, 4);
        ByteBuffer floats = NativeBuffers.GetRrbByteBuffer(bitmap);
        assertEquals(ByteOrder.nativeOrder(), floats.order());
        // The bitmap passed in is recycled, so the expected pixels come from a fresh photo().
        assertTrue(bitmap.isRecycled());
        assertSquare(floats, photo(), 1, 0, 4);
    }

    @Test
    public void photoBecomesItsCentredSquare() {
        ByteBuffer floats = NativeBuffers.GetPhotoAsRgbByteBuffer(png(photo()), 4, 4);
        assertSquare(floats, photo(), 1, 0, 4);
    }

    @Test
    public void emptyOrUndecodablePhotoGivesNull() {
        assertNull(NativeBuffers.GetPhotoAsRgbByteBuffer(null, 4, 4));
        assertNull(NativeBuffers.GetPhotoAsRgbByteBuffer(new byte[0], 4, 4));
        assertNull(NativeBuffers.GetPhotoAsRgbByteBuffer(new byte[] {1, 2, 3, 4}, 4, 4));
        assertNull(NativeBuffers.GetPhotoAsRgbByteBuffer(new byte[0], 4, 4, 0.5f));
        assertNull(NativeBuffers.GetPhotoAsRgbByteBuffer(new byte[] {1, 2, 3, 4}, 4, 4, 0.5f));
    }

    @Test
    public void customScaleCropsTheCentredSmallerSquare() {
        // Scale 0.5 makes the square's side 4 × 0.5 = 2, centred at ((6 - 2) / 2, (4 - 2) / 2) =
        // (2, 1), which is already the requested 2 × 2.
        assertSquare(NativeBuffers.GetPhotoAsRgbByteBuffer(png(photo()), 2, 2, 0.5f), photo(), 2, 1, 2);
        Bitmap resized = NativeBuffers.СropAndResizeBitmap(png(photo()), 3, 5, 0.5f);
        // The result takes the requested 3 × 5 even though the cropped square is not that shape.
        assertEquals(3, resized.getWidth());
        assertEquals(5, resized.getHeight());
        // a whole square photo at its own size: crop and resize hand back the decoded bitmap
        Bitmap square = Bitmap.createBitmap(photo(), 1, 0, 4, 4);
        assertSquare(NativeBuffers.GetPhotoAsRgbByteBuffer(png(square), 4, 4, 1f), square, 0, 0, 4);
    }
}
