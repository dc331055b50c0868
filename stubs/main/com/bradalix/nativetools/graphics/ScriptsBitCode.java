package com.bradalix.nativetools.graphics;

/**
 * Stand-in for the bitcode class that llvm-rs-cc writes beside the binding of Scripts.rs. No registry
 * serves that compiler, so both arrays are empty; under tests the RenderScript stand-in compiles
 * src/main/rs/Scripts.rs itself.
 */
public class ScriptsBitCode {
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
