/*
 * Sets the compiled script's globals by export slot and launches its kernels over allocations.
 * Each set_ call writes into the script's global at once. Globals keep their values across
 * launches, so they must be set before the forEach_ calls that read them. Splines go through
 * setSpline, which packs the struct into the byte layout of the Spline element built in the
 * constructor. The forEach_ methods each pass a kernel slot, an optional input and the output
 * allocation.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Java binding for the "Scripts" script. The constructor loads its 32-bit and 64-bit bitcode.
 */
public class ScriptC_Scripts extends ScriptC {
    /**
     * The name ScriptC receives as resName; the test runtime finds the source by matching
     * scripts.rs against the file names in src/main/rs, ignoring case.
     */
    private static final String __rs_resource_name = "scripts";
    /**
     * Layout of one Spline record, built once and passed with every spline write so the runtime
     * knows the struct type behind the bytes.
     */
    private Element __Spline;
    // Constructor
    public  ScriptC_Scripts(RenderScript rs) {
        super(rs,
              __rs_resource_name,
              ScriptsBitCode.getBitCode32(),
              ScriptsBitCode.getBitCode64());
        __Spline = ScriptField_Spline.createElement(rs);
    }

    /**
     * Slot indices must match the export order in Scripts.rs: globals in declaration order from 0,
     * kernels in definition order from 1.
     */
    private final static int mExportVarIdx_random = 0;
    public void set_random(int v) { setVar(mExportVarIdx_random, v); }

    private final static int mExportVarIdx_ypsIn = 1;
    public void set_ypsIn(Allocation v) { setVar(mExportVarIdx_ypsIn, v); }

    private final static int mExportVarIdx_uIn = 2;
    public void set_uIn(Allocation v) { setVar(mExportVarIdx_uIn, v); }

    private final static int mExportVarIdx_vIn = 3;
    public void set_vIn(Allocation v) { setVar(mExportVarIdx_vIn, v); }

    private final static int mExportVarIdx_picWidth = 4;
    public void set_picWidth(int v) { setVar(mExportVarIdx_picWidth, v); }

    private final static int mExportVarIdx_uvRowStride = 5;
    public void set_uvRowStride(int v) { setVar(mExportVarIdx_uvRowStride, v); }

    private final static int mExportVarIdx_uvPixelStride = 6;
    public void set_uvPixelStride(int v) { setVar(mExportVarIdx_uvPixelStride, v); }

    private final static int mExportVarIdx_invert = 7;
    /**
     * RenderScript passes a boolean as the int 1 or 0; the test runtime writes only one byte for a
     * global declared bool.
     */
    public void set_invert(boolean v) { setVar(mExportVarIdx_invert, v); }

    private final static int mExportVarIdx_forceBW = 8;
    public void set_forceBW(boolean v) { setVar(mExportVarIdx_forceBW, v); }

    private final static int mExportVarIdx_mirrorX = 9;
    public void set_mirrorX(boolean v) { setVar(mExportVarIdx_mirrorX, v); }

    private final static int mExportVarIdx_mirrorY = 10;
    public void set_mirrorY(boolean v) { setVar(mExportVarIdx_mirrorY, v); }

    private final static int mExportVarIdx_gamma = 11;
    public void set_gamma(float v) { setVar(mExportVarIdx_gamma, v); }

    private final static int mExportVarIdx_width = 12;
    public void set_width(int v) { setVar(mExportVarIdx_width, v); }

    private final static int mExportVarIdx_height = 13;
    public void set_height(int v) { setVar(mExportVarIdx_height, v); }

    private final static int mExportVarIdx_blitInput = 14;
    public void set_blitInput(Allocation v) { setVar(mExportVarIdx_blitInput, v); }

    private final static int mExportVarIdx_rotation = 15;
    public void set_rotation(int v) { setVar(mExportVarIdx_rotation, v); }

    private final static int mExportVarIdx_splineRed = 16;
    public void set_splineRed(ScriptField_Spline.Item v) { setSpline(mExportVarIdx_splineRed, v); }

    private final static int mExportVarIdx_splineGreen = 17;
    public void set_splineGreen(ScriptField_Spline.Item v) { setSpline(mExportVarIdx_splineGreen, v); }

    private final static int mExportVarIdx_splineBlue = 18;
    public void set_splineBlue(ScriptField_Spline.Item v) { setSpline(mExportVarIdx_splineBlue, v); }

    /**
     * Each of as, bs, xs and ys must hold exactly 3 floats: 4 × 3 × 4 = 48 bytes, then the 2-byte
     * tag and 2 padding bytes make the 52 the element describes. The adds must stay in the field
     * order of ScriptField_Spline.createElement, or every later field lands at the wrong offset.
     */
    private void setSpline(int slot, ScriptField_Spline.Item v) {
        FieldPacker fp = new FieldPacker(52);
        for (float f : v.as) fp.addF32(f);
        for (float f : v.bs) fp.addF32(f);
        for (float f : v.xs) fp.addF32(f);
        for (float f : v.ys) fp.addF32(f);
        fp.addI16(v.tag);
        fp.skip(2);
        // The {1} marks a single record rather than an array of them.
        setVar(slot, fp, __Spline, new int[] {1});
    }

    private final static int mExportForEachIdx_fillWithRandom = 1;
    public void forEach_fillWithRandom(Allocation aout) {
        // With no input allocation, the kernel's range comes from aout alone.
        forEach(mExportForEachIdx_fillWithRandom, (Allocation) null, aout, null);
    }

    private final static int mExportForEachIdx_YuvToRGB = 2;
    /**
     * LaunchOptions can narrow the x and y range the kernel runs over, instead of covering all of
     * aout.
     */
    public void forEach_YuvToRGB(Allocation aout, LaunchOptions sc) {
        forEach(mExportForEachIdx_YuvToRGB, (Allocation) null, aout, null, sc);
    }

    private final static int mExportForEachIdx_blit = 3;
    public void forEach_blit(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_blit, ain, aout, null);
    }

    private final static int mExportForEachIdx_adjust = 4;
    public void forEach_adjust(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_adjust, ain, aout, null);
    }

    private final static int mExportForEachIdx_adjustRotate = 5;
    /**
     * Reads no input allocation, so whatever it writes must come from globals set beforehand or
     * from the coordinates.
     */
    public void forEach_adjustRotate(Allocation aout) {
        forEach(mExportForEachIdx_adjustRotate, (Allocation) null, aout, null);
    }

    private final static int mExportForEachIdx_spline = 6;
    public void forEach_spline(Allocation ain, Allocation aout) {
        forEach(mExportForEachIdx_spline, ain, aout, null);
    }
}
