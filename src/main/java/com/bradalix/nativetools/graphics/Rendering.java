/*
 * Turns a YUV_420_888 camera image into an RGBA allocation with a script kernel, then writes it to
 * an output allocation. The output is written plain, through a colour lookup table, through an
 * adjust kernel (gamma, black-and-white, invert, mirror, rotation), or through per-channel
 * splines. CreateRgbAllocationFromYUV420888 sets the renderer's input globals before launching,
 * and callers destroy the RGBA allocation it returns. Some methods create and destroy their own
 * renderer. BlitWithLUT and BlitAdjust use a caller-owned renderer whose globals they overwrite on
 * each call. A static map keeps named spline presets, each with its own lookup table.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicLUT;
import android.renderscript.Type;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Rendering {
    /**
     * Shared generator. TestOutput draws a fresh seed from it for each call.
     */
    final static public Random RANDOM = new Random();

    public static boolean Verbose = false;

    public static void TestOutput(RenderScript rs, Allocation outTexture) {

        // render
        android.util.Log.d("TestOutput","launched");
        if (outTexture==null) {
            android.util.Log.d("TestOutput","outTexture is NULL");
            return;
        }

        android.util.Log.d("TestOutput",outTexture.toString());

        // create renderer
        final ScriptC_Scripts renderer = new ScriptC_Scripts(rs);
        // Seeds the kernel's random global so each test frame differs.
        renderer.set_random(RANDOM.nextInt());

        if (Verbose == true) android.util.Log.d("TestOutput","received " + outTexture.getBytesSize() + " bytes");

        android.util.Log.d("TestOutput","starting foreach..");

        // match to output
        renderer.forEach_fillWithRandom(outTexture);


        android.util.Log.d("TestOutput","foreach success");

        // send results
        outTexture.ioSend();


        // release renderer
        renderer.destroy();
    }


    /**
     * Returns false without touching the image when there is no output. Otherwise it converts the
     * image, copies it with the blit kernel, sends it, and frees both the temporary RGBA
     * allocation and the renderer.
     */
    static public boolean BlitYuv420888toRGB(RenderScript rs, android.media.Image Image, Allocation outTexture) throws UserException {
        if (outTexture==null) {
            if (Verbose == true) android.util.Log.d("BlitYuv420888toRGB","outTexture is NULL");
            return false;
        }

        if (Verbose == true) android.util.Log.d("BlitYuv420888toRGB","launched");

        // create renderer
        final ScriptC_Scripts renderer = new ScriptC_Scripts(rs);
        if (Verbose == true)  android.util.Log.d("BlitYuv420888toRGB","created script");

        // prepare rgb texture
        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, renderer, Image);
        if (Verbose == true) android.util.Log.d("BlitYuv420888toRGB","created rgbTexture");

        // match to output
        if (Verbose == true) android.util.Log.d("BlitYuv420888toRGB","input " + outTexture.getBytesSize() + " -> out " + outTexture.getBytesSize() + " bytes");

        renderer.forEach_blit(rgbTexture, outTexture);

        // send results
        outTexture.ioSend();
        rgbTexture.destroy();

        // release renderer
        renderer.destroy();
        return true;
    }


    /**
     * Copies the three image planes into script allocations and binds them and their strides to
     * the renderer's globals. It then runs the conversion kernel into a new picWidth x picHeight
     * RGBA allocation, which the caller must destroy.
     */
    static public Allocation CreateRgbAllocationFromYUV420888(RenderScript rs,  ScriptC_Scripts renderer, android.media.Image Image) {
        if (Verbose == true) android.util.Log.d("CreateRgbAllocation","launched");


        final int picHeight = Image.getHeight();
        final int picWidth = Image.getWidth();

        if (Verbose == true) android.util.Log.d("CreateRgbAllocation","assembling buffer..");

        android.media.Image.Plane[] planes = Image.getPlanes();

        // Y
        ByteBuffer buffer = planes[0].getBuffer();
        // get() advances the buffer position, so each plane buffer can be copied only once per
        // image.
        // The last Y row may come without its padding, so the array is rounded up to whole rows.
        byte[] ypsIn = new byte[ (buffer.remaining() + planes[0].getRowStride() - 1) / planes[0].getRowStride() * planes[0].getRowStride() ];
        buffer.get( ypsIn, 0, buffer.remaining() );

        // U
        buffer = planes[1].getBuffer();
        byte[] uIn = new byte[ buffer.remaining() ];
        buffer.get( uIn );

        // V
        buffer = planes[2].getBuffer();
        byte[] vIn = new byte[ buffer.remaining() ];
        buffer.get( vIn );

        final int yRowStride   = planes[0].getRowStride();
        final int uvRowStride  = planes[1].getRowStride();
        final int uvPixelStride = planes[1].getPixelStride();

        // ypsIn height = ypsIn.length / yRowStride
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs));
        // The Y allocation is row-stride bytes wide, padding included, and one row per
        // stride-sized chunk high. The kernel can therefore index it with yRowStride directly.
        yuvType.setX(yRowStride).setY(ypsIn.length / yRowStride);
        Allocation ypsAlloc = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);
        ypsAlloc.copyFrom(ypsIn);
        renderer.set_ypsIn(ypsAlloc);

        // U include V
        Type.Builder yuvType2 = new Type.Builder(rs, Element.U8(rs));
        yuvType2.setX( uIn.length );
        // V reuses the type sized from U's length, so the V plane is expected to be the same
        // length as U.
        Allocation uAlloc = Allocation.createTyped(rs, yuvType2.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);
        uAlloc.copyFrom(uIn);
        renderer.set_uIn(uAlloc);
        uIn = null;

        Allocation vAlloc = Allocation.createTyped(rs, yuvType2.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);
        vAlloc.copyFrom(vIn);
        renderer.set_vIn(vAlloc);
        vIn = null;

        renderer.set_picWidth(picWidth);
        renderer.set_uvRowStride(uvRowStride);
        // The chroma row and pixel strides can differ from the luma stride. The kernel gets them
        // to address both chroma planes.
        renderer.set_uvPixelStride(uvPixelStride);

        // Alloc for RGB conversion
        Type.Builder rgbType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(picWidth).setY(picHeight);
        Allocation outAlloc = Allocation.createTyped(rs, rgbType.create(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_GRAPHICS_CONSTANTS);

        if (Verbose == true) android.util.Log.d("CreateRgbAllocation","created yuvBitmap" + picWidth + "x" + picHeight);

        Script.LaunchOptions lo = new Script.LaunchOptions();
        // The launch covers the visible width only. Its height is the Y row count derived from the
        // buffer, not the image height.
        lo.setX(0, picWidth);
        lo.setY(0, ypsIn.length / yRowStride);

        if (Verbose == true) android.util.Log.d("CreateRgbAllocation","launching ForEach..");

        // convert YUV to RGB
        renderer.forEach_YuvToRGB(outAlloc, lo);

        if (Verbose == true) android.util.Log.d("CreateRgbAllocation","ForEach success!");

        // free memory
        ypsAlloc.destroy();
        ypsAlloc = null;
        uAlloc.destroy();
        uAlloc = null;
        vAlloc.destroy();
        vAlloc = null;

        if (Verbose == true) android.util.Log.d("CreateRgbAllocation","returning..");
        return outAlloc;
    }

    /**
     * Builds the script-side struct from a spline. The four arrays are assigned by reference, so
     * later changes to the spline's arrays are visible through the item. tag is narrowed to a
     * short.
     */
    static ScriptField_Spline.Item ToRenderer(ChannelSpline spline) {
        final ScriptField_Spline.Item ret = new ScriptField_Spline.Item();
        ret.as = spline.as;
        ret.bs = spline.bs;
        ret.xs = spline.xs;
        ret.ys = spline.ys;
        ret.tag = (short) spline.tag;

        return ret;
    }

    // ------------------------------------------------------------------------
    // Gallery
    // ------------------------------------------------------------------------

    static String currentPreset;
    /**
     * Presets keyed by id. currentPreset is cleared whenever an existing id is replaced.
     */
    static Map<String, ChannelSplinePreset> _presets = new HashMap<String, ChannelSplinePreset>();

    /**
     * Returns the ids in HashMap iteration order, which has no defined ordering. The list is newly
     * built on each call.
     */
    static public List<String> GetAvailableSplinePresets() {
        List<String> stringArray = new ArrayList<String>();
        for (Map.Entry<String, ChannelSplinePreset> entry : _presets.entrySet())
        {
            String key = entry.getKey();
            stringArray.add(key);
        }
        return stringArray;
    }

    /**
     * Returns true when id already existed. In that case the old preset's LUT is destroyed before
     * a fresh preset with a new LUT takes its slot. The rs context must stay alive as long as the
     * LUT is used.
     */
    static public boolean AddUpdateSplinesPreset(RenderScript rs, String id, ChannelSpline splineR, ChannelSpline splineG, ChannelSpline splineB) {
        ChannelSplinePreset x = _presets.get(id);
        boolean alreadyExists = true;
        if (x == null) {
            alreadyExists = false;
        } else {
            x.Destroy();
        }

        x = new ChannelSplinePreset();
        x.id = id;

        x.splineR = splineR;
        x.splineG = splineG;
        x.splineB = splineB;

        x.cacheR = ToRenderer(splineR);
        x.cacheG = ToRenderer(splineG);
        x.cacheB = ToRenderer(splineB);

        // create LUT

        x.CreateLUT(rs);




        // add to preset map
        _presets.put(id, x);
        if (alreadyExists == true) {
           // todo: notify about update or removal of splines
            currentPreset = null;
        }

        return alreadyExists;
    }

    /**
     * Throws UserException for an unknown id. Otherwise it applies the preset's lookup table
     * straight from the RGBA frame to the output and sends it.
     */
    static public boolean BlitWithPresetYuv420888toRGB(RenderScript rs, android.media.Image Image, Allocation outTexture, String presetId, float gamma, boolean forceBW) throws UserException {

        ChannelSplinePreset preset = _presets.get(presetId);
        if (preset == null) {
            throw new UserException("Preset not found: " + presetId, new Throwable("Oops!"));
        }

        final ScriptC_Scripts renderer = new ScriptC_Scripts(rs);

        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, renderer, Image);
        if (Verbose == true) android.util.Log.d("BlitWithFilters","created rgbTexture");

        // match to output
        preset.ScriptIntrinsicLUT.forEach(rgbTexture, outTexture);

        // send results
        outTexture.ioSend();

        // free memory
        rgbTexture.destroy();

        // release renderer
        renderer.destroy();
        return true;
    }

    /**
     * Applies the lookup table into a temporary allocation of the RGBA frame's type. The adjust
     * kernel then runs with invert and forceBW off, so only gamma, mirroring and rotation take
     * effect here. Only the two temporaries are destroyed; the renderer stays with the caller.
     */
    static public boolean BlitWithLUT (RenderScript rs, ScriptC_Scripts renderer, ScriptIntrinsicLUT rendererLut, android.media.Image Image, Allocation outTexture, int rotation, float gamma, boolean flipH, boolean flipV) throws UserException {

        // prepare rgb texture
        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, renderer, Image);
        final Allocation lutTexture = Allocation.createTyped(rs, rgbTexture.getType(), Allocation.USAGE_SCRIPT);

        if (Verbose == true) android.util.Log.d("BlitWithLUT","applying lut..");

        // match to output
        rendererLut.forEach(rgbTexture, lutTexture);

        if (Verbose == true) android.util.Log.d("BlitWithLUT","rendererLut success");

        // set params
        renderer.set_invert(false);
        renderer.set_forceBW(false);
        renderer.set_gamma(gamma);

        renderer.set_mirrorX(flipH);
        renderer.set_mirrorY(flipV);

        final int outHeight = Image.getHeight();
        final int outWidth = Image.getWidth();

        // set 'unrotated' frame geometry

        renderer.set_width(outWidth);
        renderer.set_height(outHeight);

        if (Verbose == true) android.util.Log.d("BlitWithLUT","Launching adjust..");

        // With no rotation and no flip, the one-to-one adjust kernel is enough. Otherwise the
        // input goes into the blitInput global, and the kernel is launched over the output alone
        // so it can read from any source pixel.
        if ((rotation==0)&&(flipH==false)&&(flipV==false)) {
            // match to output
            renderer.forEach_adjust(lutTexture, outTexture);
        } else {
            // set input and rotation params
            renderer.set_blitInput(lutTexture);

            renderer.set_rotation(rotation);

            // match to output : adjustRotate
            renderer.forEach_adjustRotate(outTexture);
        }

        if (Verbose == true) android.util.Log.d("BlitWithLUT","adjust ok");

        // send results
        if ((outTexture.getUsage() & Allocation.USAGE_IO_OUTPUT)==Allocation.USAGE_IO_OUTPUT)
        {
            outTexture.ioSend();
        }

        lutTexture.destroy();

        // free memory
        rgbTexture.destroy();

        return true;
    }

    /**
     * Same flow as BlitWithLUT without the lookup table: invert and forceBW come from the caller,
     * and the RGBA frame feeds the adjust kernel directly.
     */
    static public boolean BlitAdjust (RenderScript rs, ScriptC_Scripts renderer, android.media.Image Image, Allocation outTexture, int rotation, float gamma, boolean forceBW, boolean invert, boolean flipH, boolean flipV) throws UserException {
        // prepare rgb texture
        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, renderer, Image);

        // set params
        renderer.set_invert(invert);
        renderer.set_forceBW(forceBW);
        renderer.set_gamma(gamma);

        renderer.set_mirrorX(flipH);
        renderer.set_mirrorY(flipV);

        final int outHeight = Image.getHeight();
        final int outWidth = Image.getWidth();

        // set 'unrotated' frame geometry

        renderer.set_width(outWidth);
        renderer.set_height(outHeight);



        // Rotation 0 with no flip skips the rotating kernel. Any other combination, including a
        // flip alone, goes through adjustRotate.
        if ((rotation==0)&&(flipH==false)&&(flipV==false)) {
            // match to output
            renderer.forEach_adjust(rgbTexture, outTexture);
        } else {
            // set rotation param

            renderer.set_rotation(rotation);

            // set input
            renderer.set_blitInput(rgbTexture);

            // match Out

            renderer.forEach_adjustRotate(outTexture);
        }

        // send results
        if ((outTexture.getUsage() & Allocation.USAGE_IO_OUTPUT)==Allocation.USAGE_IO_OUTPUT)
        {
            outTexture.ioSend();
        }

        // free memory
        rgbTexture.destroy();

        return true;
    }

    /**
     * Builds spline structs from the three splines on each call and runs the spline kernel from
     * the RGBA frame to the output. Its own renderer is created here and destroyed at the end.
     */
    static public boolean BlitWithFiltersYuv420888toRGB(RenderScript rs, android.media.Image Image, Allocation outTexture, ChannelSpline splineR, ChannelSpline splineG, ChannelSpline splineB, float gamma, boolean forceBW) throws UserException {
        final ScriptC_Scripts renderer = new ScriptC_Scripts(rs);

        // prepare rgb texture
        final Allocation rgbTexture = CreateRgbAllocationFromYUV420888(rs, renderer, Image);
        if (Verbose == true)android.util.Log.d("BlitWithFilters","created rgbTexture");

        // set params
        renderer.set_forceBW(forceBW);
        renderer.set_gamma(gamma);

        renderer.set_splineRed( ToRenderer(splineR) );
        renderer.set_splineGreen( ToRenderer(splineG) );
        renderer.set_splineBlue( ToRenderer(splineB) );


        // match to output
        renderer.forEach_spline(rgbTexture, outTexture);

        // send results
        outTexture.ioSend();

        // free memory
        rgbTexture.destroy();

        // release renderer
        renderer.destroy();
        return true;
    }
}
