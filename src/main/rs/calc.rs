#pragma version(1)
#pragma rs java_package_name(com.bradalix.nativetools.graphics)

typedef struct ScaleSurfaceParams {
    int srcWidth;
    int srcHeight;
    int dstWidth;
    int dstHeight;
} ScaleSurfaceParams_t;

typedef struct ScaleSurfaceResult {
    float scale;
    int width;
    int height;
} ScaleSurfaceResult_t;

// Export order gives the slots ScriptC_calc binds: scaleParams is 0, scaleResult is 1.
ScaleSurfaceParams_t *scaleParams;
ScaleSurfaceResult_t *scaleResult;
