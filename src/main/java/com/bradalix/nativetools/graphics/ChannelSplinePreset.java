/*
 * Holds one named colour preset: three per-channel splines, their script-struct copies, and an
 * RGBA lookup-table intrinsic baked from the splines. CreateLUT samples each spline at every 8-bit
 * level and fills the table, and Destroy releases it. Rendering builds a new object for each add
 * or update.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.Element;
import android.renderscript.RenderScript;

public class ChannelSplinePreset
{
    public String id;
    public ChannelSpline splineR;
    public ChannelSpline splineG;
    public ChannelSpline splineB;
    public ScriptField_Spline.Item cacheR;
    public ScriptField_Spline.Item cacheG;
    public ScriptField_Spline.Item cacheB;
    public android.renderscript.ScriptIntrinsicLUT ScriptIntrinsicLUT;

    /**
     * The loop only runs for i = 0, so i ends as 0 unless x is past xs[1], in which case it is 1;
     * only the first two intervals are used. Example: xs = {0, 0.4, 1} and x = 0.5 give i = 1, w =
     * 0.6, t ≈ 0.167.
     */
    static float ComputeSplineY(ChannelSpline spline, float x) {
        // поиск интервала на оси X, которому принадлежит значение x
            int ns = 3;
            int i = 0;
            for (i = 0; i < (ns - 2); i++)
            {
                if (x > spline.xs[i + 1])
                {
                    continue;
                }

                break;
            }

            // вычисляем значение сплайна в точке
            float w = (spline.xs[i + 1] - spline.xs[i]);
            float t = (x - spline.xs[i]) / w; // нормализуем точку на оси X
            float y = (1.0f - t) * spline.ys[i] + t * spline.ys[i+1] + (t * (1.0f - t) * (spline.as[i] * (1.0f - t) + spline.bs[i] * t));

            // ограничиваем значение интервалом [0.0f, 1.0f]
            if (y < 0.0f) {
                y = 0.0f;
            }
            if (y > 1.0f) {
                y = 1.0f;
            }

            return y;

    }


    public void CreateLUT(RenderScript rs)
    {
        ScriptIntrinsicLUT = android.renderscript.ScriptIntrinsicLUT.create(rs, Element.U8_4(rs));
        for (int x = 0; x < 256; x++) {
            // Maps index 0..255 onto 0..1. For example, x = 128 gives 0.502; a spline result of
            // 0.6 is stored as round(153.0) = 153. Alpha is always 255.
            float normX = x/255.0f;
            float normY_R = ComputeSplineY(splineR,normX);
            float normY_G = ComputeSplineY(splineG,normX);
            float normY_B = ComputeSplineY(splineB,normX);

            ScriptIntrinsicLUT.setAlpha(x, 255); //A
            ScriptIntrinsicLUT.setRed(x, (int) Math.round(normY_R*255.0)); //R
            ScriptIntrinsicLUT.setGreen(x, (int) Math.round(normY_G*255.0)); //G
            ScriptIntrinsicLUT.setBlue(x, (int) Math.round(normY_B*255.0)); //B
        }
    }

    public void Destroy() {
        if (ScriptIntrinsicLUT != null) ScriptIntrinsicLUT.destroy();
    }
}
