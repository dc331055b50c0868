package com.bradalix.nativetools.stubs;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for a camera frame (tests only): a YUV_420_888 Image made from ARGB pixels (full-range
 * BT.601), as a camera's ImageReader hands it over: Y rows padded wider than the frame but the
 * last one, U and V interleaved (pixel stride 2) in one chroma buffer, V one byte after U.
 */
public class CameraImage extends Image {
    private static final int PADDING = 8;
    private final int width, height;
    private final Plane[] planes;

    public CameraImage(int[] argb, int width, int height) {
        this.width = width;
        this.height = height;
        int yStride = width + PADDING, uvStride = width + PADDING;
        byte[] y = new byte[yStride * height];
        byte[] uv = new byte[uvStride * (height / 2) + 1];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * yStride + col] = clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (row % 2 == 0 && col % 2 == 0) {
                    uv[row / 2 * uvStride + col] = clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                    uv[row / 2 * uvStride + col + 1] = clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                }
            }
        }
        planes = new Plane[] {plane(ByteBuffer.wrap(y, 0, y.length - PADDING), yStride, 1),
                plane(ByteBuffer.wrap(uv, 0, uv.length - 1).slice(), uvStride, 2),
                plane(ByteBuffer.wrap(uv, 1, uv.length - 1).slice(), uvStride, 2)};
    }

    private static byte clamp(double v) {
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    public int getFormat() { return ImageFormat.YUV_420_888; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public long getTimestamp() { return 0; }
    public int getTransform() { return 0; }
    public int getScalingMode() { return 0; }
    public Plane[] getPlanes() { return planes; }
    public void close() { }
}
