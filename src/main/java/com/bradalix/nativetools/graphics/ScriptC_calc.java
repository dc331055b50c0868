/*
 * Loads the script named by the resource name from 32- and 64-bit bitcode. Two struct-field
 * allocations can be bound to its exported variables at slots 0 and 1. Each bind stores the Java
 * object so the matching getter returns it, and binding null detaches the variable's allocation.
 */
package com.bradalix.nativetools.graphics;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_calc extends ScriptC {
    private static final String __rs_resource_name = "calc";
    // Constructor
    public  ScriptC_calc(RenderScript rs) {
        super(rs,
              __rs_resource_name,
              calcBitCode.getBitCode32(),
              calcBitCode.getBitCode64());
    }

    private final static int mExportVarIdx_scaleParams = 0;
    /**
     * Holds the last object passed to bind_scaleParams. get_scaleParams returns it as is.
     */
    private ScriptField_ScaleSurfaceParams mExportVar_scaleParams;
    public void bind_scaleParams(ScriptField_ScaleSurfaceParams v) {
        mExportVar_scaleParams = v;
        // A null argument unbinds slot 0. Otherwise the field's backing allocation is bound.
        if (v == null) bindAllocation(null, mExportVarIdx_scaleParams);
        else bindAllocation(v.getAllocation(), mExportVarIdx_scaleParams);
    }

    public ScriptField_ScaleSurfaceParams get_scaleParams() {
        return mExportVar_scaleParams;
    }

    private final static int mExportVarIdx_scaleResult = 1;
    private ScriptField_ScaleSurfaceResult mExportVar_scaleResult;
    public void bind_scaleResult(ScriptField_ScaleSurfaceResult v) {
        mExportVar_scaleResult = v;
        // Same rule as for slot 0: null unbinds slot 1, otherwise the result field's allocation is
        // bound.
        if (v == null) bindAllocation(null, mExportVarIdx_scaleResult);
        else bindAllocation(v.getAllocation(), mExportVarIdx_scaleResult);
    }

    public ScriptField_ScaleSurfaceResult get_scaleResult() {
        return mExportVar_scaleResult;
    }

}
