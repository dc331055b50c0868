package com.bradalix.nativetools.graphics;

/**
 * One channel's colour curve: three knots (xs, ys), with as and bs bending each of the two
 * segments between them.
 */
public class ChannelSpline
{
    public float[] xs = new float[3];
    public float[] ys = new float[3];
    public float[] as = new float[3];
    public float[] bs = new float[3];
    public int tag;
}
