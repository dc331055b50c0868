/*
 * Runs Rendering's blits on an 8 × 4 frame of four solid blocks, turned into a YUV_420_888 camera
 * image. Each test reads the RGBA output back and checks every block's colour to within 4 per
 * channel, with full alpha. The cases cover plain conversion, spline presets, per-channel filters,
 * a rotated LUT blit, the adjust options and binding the calc script's structs.
 */
package com.bradalix.nativetools.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.media.Image;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicLUT;
import android.renderscript.Type;

import com.bradalix.nativetools.stubs.CameraImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
    /**
     * Block edges fall at x = 4 and y = 2, both even, so each 2 × 2 chroma sample lies inside one
     * colour and the round trip stays close.
     */
    private static final int W = 8, H = 4;
    // the frame's four 4x2 blocks: top-left, top-right, bottom-left, bottom-right
    private static final int TL = Color.rgb(200, 40, 40), TR = Color.rgb(40, 200, 40),
            BL = Color.rgb(40, 40, 200), BR = Color.rgb(128, 128, 128);
    private final RenderScript rs = RenderScript.create(RuntimeEnvironment.getApplication());

    private static Image frame() {
        int[] argb = new int[W * H];
        for (int i = 0; i < argb.length; i++) {
            // The column is i % W and the row is i / W: i = 13 is column 5, row 1, so TR.
            boolean left = i % W < W / 2, top = i / W < H / 2;
            argb[i] = top ? (left ? TL : TR) : (left ? BL : BR);
        }
        return new CameraImage(argb, W, H);
    }

    private Allocation output(int width, int height) {
        Type type = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create();
        return Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
    }

    private static int[] read(Allocation out) {
        byte[] bytes = new byte[out.getBytesSize()];
        out.copyTo(bytes);
        int[] argb = new int[bytes.length / 4];
        for (int i = 0; i < argb.length; i++) {
            // Each pixel's bytes are R, G, B, A in that order.
            argb[i] = Color.argb(bytes[4 * i + 3] & 0xff, bytes[4 * i] & 0xff, bytes[4 * i + 1] & 0xff, bytes[4 * i + 2] & 0xff);
        }
        return argb;
    }

    private static void assertColour(int expected, int actual) {
        String message = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
        assertEquals(message, 255, Color.alpha(actual));
        assertEquals(message, Color.red(expected), Color.red(actual), 4);
        assertEquals(message, Color.green(expected), Color.green(actual), 4);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 4);
    }

    /** Each block of a W x H output, read back, against the colours given in TL, TR, BL, BR order. */
    private static void assertBlocks(Allocation out, int... colours) {
        int[] pixels = read(out);
        for (int i = 0; i < pixels.length; i++) {
            // The row half picks 0 or 2, and the column half adds 0 or 1: i = 29 is row 3, column
            // 5, so index 3, BR.
            assertColour(colours[(i / W < H / 2 ? 0 : 2) + (i % W < W / 2 ? 0 : 1)], pixels[i]);
        }
    }

    private static int inverted(int c) {
        return Color.rgb(255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c));
    }

    private static ChannelSpline curve(float... ys) {
        ChannelSpline spline = new ChannelSpline();
        spline.xs = new float[] {0f, 0.5f, 1f};
        spline.ys = ys;
        return spline;
    }

    @Test
    public void testOutputFillsOpaqueNoise() {
        Allocation out = output(W, H);
        Rendering.TestOutput(rs, out);
        int[] pixels = read(out);
        for (int pixel : pixels) assertEquals(255, Color.alpha(pixel));
        // With random noise, more than half of the 32 pixels should differ; the null output after
        // it must pass without throwing.
        assertTrue(Arrays.stream(pixels).distinct().count() > pixels.length / 2);
        Rendering.TestOutput(rs, null);
    }

    @Test
    public void blitsFrameAsItsColours() throws Exception {
        Allocation out = output(W, H);
        assertTrue(Rendering.BlitYuv420888toRGB(rs, frame(), out));
        assertBlocks(out, TL, TR, BL, BR);
        assertFalse(Rendering.BlitYuv420888toRGB(rs, frame(), null));
    }

    @Test
    public void presetsAreAddedReplacedAndListed() throws Exception {
        ChannelSpline straight = curve(0f, 0.5f, 1f);
        // The first add returns false, and replacing the same name returns true.
        assertFalse(Rendering.AddUpdateSplinesPreset(rs, "straight", straight, straight, straight));
        assertTrue(Rendering.AddUpdateSplinesPreset(rs, "straight", straight, straight, straight));
        ChannelSpline down = curve(1f, 0.5f, 0f);
        Rendering.AddUpdateSplinesPreset(rs, "inverted", down, down, down);
        // containsAll is used so that any other names the list holds do not fail the test.
        assertTrue(Rendering.GetAvailableSplinePresets().containsAll(Arrays.asList("straight", "inverted")));

        Allocation out = output(W, H);
        Rendering.BlitWithPresetYuv420888toRGB(rs, frame(), out, "straight", 1f, false);
        assertBlocks(out, TL, TR, BL, BR);
        Rendering.BlitWithPresetYuv420888toRGB(rs, frame(), out, "inverted", 1f, false);
        // The falling curve maps each channel c to 255 - c.
        assertBlocks(out, inverted(TL), inverted(TR), inverted(BL), inverted(BR));
        assertThrows(UserException.class, () -> Rendering.BlitWithPresetYuv420888toRGB(rs, frame(), out, "unknown", 1f, false));
    }

    @Test
    public void lutBlitTurnsClockwise() throws Exception {
        // A 90° turn swaps the sides, so the output is H wide and W tall.
        Allocation out = output(H, W);
        Rendering.BlitWithLUT(rs, new ScriptC_Scripts(rs), ScriptIntrinsicLUT.create(rs, Element.U8_4(rs)), frame(), out, 90, 1f, false, false);
        int[] pixels = read(out);
        // Turning clockwise puts the source's top-left block at the output's top-right, index H -
        // 1 = 3, and its bottom-left at index 0.
        assertColour(TL, pixels[H - 1]);
        assertColour(BL, pixels[0]);
        // The source's top-right ends at the last pixel, 31, and its bottom-right at the start of
        // the last row, 28.
        assertColour(TR, pixels[(W - 1) * H + H - 1]);
        assertColour(BR, pixels[(W - 1) * H]);
    }

    @Test
    public void adjustGreysInvertsFlipsAndLifts() throws Exception {
        ScriptC_Scripts renderer = new ScriptC_Scripts(rs);
        Allocation out = output(W, H);
        Rendering.BlitAdjust(rs, renderer, frame(), out, 0, 1f, true, true, false, false);
        // Pixel 0 is in TL: 0.299·200 + 0.587·40 + 0.114·40 = 87.84, which inverts to 167.16 and
        // rounds to 167.
        int grey = Math.round(255 - (0.299f * 200 + 0.587f * 40 + 0.114f * 40));
        assertColour(Color.rgb(grey, grey, grey), read(out)[0]);

        Rendering.BlitAdjust(rs, renderer, frame(), out, 0, 1f, false, false, true, false);
        // This flag swaps the left and right blocks of each half.
        assertBlocks(out, TR, TL, BR, BL);

        Rendering.BlitAdjust(rs, renderer, frame(), out, 0, 2f, false, false, false, false);
        // Gamma 2 on the BR grey gives 255 × (128 / 255)^(1/2) ≈ 180.67, so 181.
        assertColour(Color.rgb(181, 181, 181), read(out)[W * H - 1]);
    }

    @Test
    public void filtersActOnTheirOwnChannels() throws Exception {
        Allocation out = output(W, H);
        Rendering.BlitWithFiltersYuv420888toRGB(rs, frame(), out, curve(1f, 0.5f, 0f), curve(0f, 0.5f, 1f), curve(0f, 0f, 0f), 1f, false);
        // Red falls, green is straight and blue is zero: TL (200, 40, 40) gives (55, 40, 0), and
        // BR's 128 grey gives (127, 128, 0).
        assertBlocks(out, Color.rgb(55, 40, 0), Color.rgb(215, 200, 0), Color.rgb(215, 40, 0), Color.rgb(127, 128, 0));
    }

    @Test
    public void calcBindsItsStructs() {
        // calc.rs is compiled; a slot that names no pointer global in it throws
        ScriptC_calc calc = new ScriptC_calc(rs);
        calc.bind_scaleParams(new ScriptField_ScaleSurfaceParams(rs, 1));
        calc.bind_scaleResult(new ScriptField_ScaleSurfaceResult(rs, 1));
    }
}
