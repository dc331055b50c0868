/*
 * Describes a struct of one float scale and two ints, width and height, as a RenderScript element,
 * and allocates count such records.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Element;
import android.renderscript.RenderScript;

/**
 * Java binding for the ScaleSurfaceResult_t struct of the "calc" script.
 */
public class ScriptField_ScaleSurfaceResult extends android.renderscript.Script.FieldBase {
    public static Element createElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.F32(rs), "scale");
        eb.add(Element.I32(rs), "width");
        eb.add(Element.I32(rs), "height");
        return eb.create();
    }

    public  ScriptField_ScaleSurfaceResult(RenderScript rs, int count) {
        // Set before init, which sizes the allocation from it: one float and two ints make a
        // 12-byte record.
        mElement = createElement(rs);
        init(rs, count);
    }
}
