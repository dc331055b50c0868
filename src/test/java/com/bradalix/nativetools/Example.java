/*
 * Reads the photo file named by the photo system property, turns it into a 224 × 224 buffer of
 * floats and prints its first pixel. It then trims the photo to even sides and wraps it as a YUV
 * camera frame. Next it registers the warm preset and renders the frame through it into an RGBA
 * allocation, which is saved as target/example.png.
 */
package com.bradalix.nativetools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.bradalix.nativetools.buffers.NativeBuffers;
import com.bradalix.nativetools.graphics.ChannelSpline;
import com.bradalix.nativetools.graphics.Rendering;
import com.bradalix.nativetools.stubs.CameraImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What an app does with the library: a model input from a photo, then the photo as a camera frame
 * through a colour-curve preset. Run: mvn -q test -Dtest=Example -Dphoto=<a JPEG or PNG file>
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Knots sit at x = 0, 0.5 and 1 with the given ys; as and bs keep their zero defaults.
     */
    private static ChannelSpline curve(float... ys) {
        ChannelSpline spline = new ChannelSpline();
        spline.xs = new float[] {0f, 0.5f, 1f};
        spline.ys = ys;
        return spline;
    }

    @Test
    public void run() throws Exception {
        // Without -Dphoto the property is null, and Paths.get throws a NullPointerException.
        byte[] photo = Files.readAllBytes(Paths.get(System.getProperty("photo")));
        ByteBuffer input = NativeBuffers.GetPhotoAsRgbByteBuffer(photo, 224, 224);
        System.out.println("first pixel: " + input.getFloat() + " " + input.getFloat() + " " + input.getFloat());

        // a camera frame of the photo, cut to even sides as YUV 4:2:0 needs
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // Clearing the low bit rounds down to even: 641 × 481 becomes 640 × 480.
        int width = bitmap.getWidth() & ~1, height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());
        // Red's middle knot rises to 0.65, and blue's falls to 0.35 with its top capped at 0.9,
        // while green stays straight.
        Rendering.AddUpdateSplinesPreset(rs, "warm", curve(0f, 0.65f, 1f), curve(0f, 0.5f, 1f), curve(0f, 0.35f, 0.9f));
        Type type = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create();
        Allocation out = Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
        Rendering.BlitWithPresetYuv420888toRGB(rs, new CameraImage(argb, width, height), out, "warm", 1f, false);

        byte[] rgba = new byte[out.getBytesSize()];
        // The bytes are R, G, B, A for each pixel, the same memory order an ARGB_8888 bitmap uses,
        // so they copy over unchanged.
        out.copyTo(rgba);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        File png = new File("target/example.png");
        try (FileOutputStream stream = new FileOutputStream(png)) {
            result.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("preset applied: " + png.getAbsolutePath());
    }
}
