/*
 * Stand-in for the RenderScript script headers (tests only): what the project's .rs files use, for
 * the host's clang. An rs_allocation is the header that ShadowRenderScriptRuntime writes.
 */
typedef unsigned char uchar;
typedef unsigned int uint32_t;
typedef uchar uchar4 __attribute__((ext_vector_type(4)));
typedef float float4 __attribute__((ext_vector_type(4)));
#define bool _Bool
#define RS_KERNEL
#define OVERLOADABLE __attribute__((overloadable))
typedef struct { void *data; int x; int y; } *rs_allocation;

float powf(float, float);
static inline float OVERLOADABLE pow(float v, float e) { return powf(v, e); }
static inline float OVERLOADABLE clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
static inline float4 OVERLOADABLE clamp(float4 v, float lo, float hi) {
    float4 out = {clamp(v.x, lo, hi), clamp(v.y, lo, hi), clamp(v.z, lo, hi), clamp(v.w, lo, hi)};
    return out;
}

static inline uchar OVERLOADABLE rsGetElementAt_uchar(rs_allocation a, uint32_t x) {
    return ((uchar *) a->data)[x];
}
static inline uchar OVERLOADABLE rsGetElementAt_uchar(rs_allocation a, uint32_t x, uint32_t y) {
    return ((uchar *) a->data)[y * a->x + x];
}
static inline uchar4 rsGetElementAt_uchar4(rs_allocation a, uint32_t x, uint32_t y) {
    return ((uchar4 *) a->data)[y * a->x + x];
}
static inline float4 rsUnpackColor8888(uchar4 c) {
    return __builtin_convertvector(c, float4) / 255.0f;
}
static inline uchar4 rsPackColorTo8888(float4 c) {
    return __builtin_convertvector(clamp(c, 0.0f, 1.0f) * 255.0f + 0.5f, uchar4);
}
