/*
 * Describes a struct of four 32-bit ints, source and destination width and height, as a
 * RenderScript element, and allocates count such records.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Element;
import android.renderscript.RenderScript;

/**
 * Java binding for the ScaleSurfaceParams_t struct of the "calc" script.
 */
public class ScriptField_ScaleSurfaceParams extends android.renderscript.Script.FieldBase {
    public static Element createElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.I32(rs), "srcWidth");
        eb.add(Element.I32(rs), "srcHeight");
        eb.add(Element.I32(rs), "dstWidth");
        eb.add(Element.I32(rs), "dstHeight");
        return eb.create();
    }

    public  ScriptField_ScaleSurfaceParams(RenderScript rs, int count) {
        // init sizes the allocation from mElement, so mElement must be set first; a count of 1
        // gives one 16-byte record.
        mElement = createElement(rs);
        init(rs, count);
    }
}
