package com.bradalix.nativetools.graphics;

import android.renderscript.Element;
import android.renderscript.RenderScript;

/**
 * Java binding for the Spline_t struct of the "Scripts" script: 12 floats, a short and 2 bytes of
 * padding, 52 bytes in all.
 */
public class ScriptField_Spline extends android.renderscript.Script.FieldBase {
    static public class Item {
        public float[] as = new float[3];
        public float[] bs = new float[3];
        public float[] xs = new float[3];
        public float[] ys = new float[3];
        public short tag;
    }

    public static Element createElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.F32(rs), "as", 3);
        eb.add(Element.F32(rs), "bs", 3);
        eb.add(Element.F32(rs), "xs", 3);
        eb.add(Element.F32(rs), "ys", 3);
        eb.add(Element.I16(rs), "tag");
        eb.add(Element.U16(rs), "#rs_padding_1");
        return eb.create();
    }
}
