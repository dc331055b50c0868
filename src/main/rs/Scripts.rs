#pragma version(1)
#pragma rs java_package_name(com.bradalix.nativetools.graphics)

typedef struct Spline {
    float as[3];
    float bs[3];
    float xs[3];
    float ys[3];
    short tag;
} Spline_t;

// Export order gives the slots ScriptC_Scripts sets: keep it in step with the binding.
int random;
rs_allocation ypsIn, uIn, vIn;
int picWidth, uvRowStride, uvPixelStride;
bool invert, forceBW, mirrorX, mirrorY;
float gamma;
// the unrotated frame
int width, height;
rs_allocation blitInput;
// clockwise degrees: 0, 90, 180 or 270
int rotation;
Spline_t splineRed, splineGreen, splineBlue;

// the same curve as ChannelSplinePreset.ComputeSplineY
static float splineY(const Spline_t *s, float x) {
    int i = (x > s->xs[1]) ? 1 : 0;
    float t = (x - s->xs[i]) / (s->xs[i + 1] - s->xs[i]);
    float y = (1.0f - t) * s->ys[i] + t * s->ys[i + 1] + (t * (1.0f - t) * (s->as[i] * (1.0f - t) + s->bs[i] * t));
    return clamp(y, 0.0f, 1.0f);
}

// forceBW, then invert, then gamma; alpha is kept
static uchar4 finish(float4 c) {
    if (forceBW) {
        c.r = c.g = c.b = 0.299f * c.r + 0.587f * c.g + 0.114f * c.b;
    }
    if (invert) {
        c.rgb = 1.0f - c.rgb;
    }
    c.r = pow(c.r, 1.0f / gamma);
    c.g = pow(c.g, 1.0f / gamma);
    c.b = pow(c.b, 1.0f / gamma);
    return rsPackColorTo8888(c);
}

uchar4 RS_KERNEL fillWithRandom(uint32_t x, uint32_t y) {
    uint32_t h = (x * 73856093u) ^ (y * 19349663u) ^ (uint32_t) random;
    h ^= h >> 13;
    h *= 0x5bd1e995u;
    h ^= h >> 15;
    uchar4 out = {h & 0xff, (h >> 8) & 0xff, (h >> 16) & 0xff, 255};
    return out;
}

// full-range BT.601; U and V are read at the same index, so interleaved planes work
uchar4 RS_KERNEL YuvToRGB(uint32_t x, uint32_t y) {
    uint32_t uvIndex = uvRowStride * (y / 2) + uvPixelStride * (x / 2);
    float Y = rsGetElementAt_uchar(ypsIn, x, y);
    float U = rsGetElementAt_uchar(uIn, uvIndex) - 128.0f;
    float V = rsGetElementAt_uchar(vIn, uvIndex) - 128.0f;
    float4 rgb = {Y + 1.402f * V, Y - 0.344136f * U - 0.714136f * V, Y + 1.772f * U, 255.0f};
    return rsPackColorTo8888(rgb / 255.0f);
}

uchar4 RS_KERNEL blit(uchar4 in) {
    return in;
}

uchar4 RS_KERNEL adjust(uchar4 in) {
    return finish(rsUnpackColor8888(in));
}

// mirrors the output position, then turns it back through rotation onto blitInput
uchar4 RS_KERNEL adjustRotate(uint32_t x, uint32_t y) {
    bool turned = rotation == 90 || rotation == 270;
    if (mirrorX) x = (turned ? height : width) - 1 - x;
    if (mirrorY) y = (turned ? width : height) - 1 - y;
    uint32_t sx = x, sy = y;
    if (rotation == 90) {
        sx = y;
        sy = height - 1 - x;
    } else if (rotation == 180) {
        sx = width - 1 - x;
        sy = height - 1 - y;
    } else if (rotation == 270) {
        sx = width - 1 - y;
        sy = x;
    }
    return finish(rsUnpackColor8888(rsGetElementAt_uchar4(blitInput, sx, sy)));
}

uchar4 RS_KERNEL spline(uchar4 in) {
    float4 c = rsUnpackColor8888(in);
    c.r = splineY(&splineRed, c.r);
    c.g = splineY(&splineGreen, c.g);
    c.b = splineY(&splineBlue, c.b);
    return finish(c);
}
