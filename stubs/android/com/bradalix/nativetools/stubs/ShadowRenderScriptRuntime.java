/*
 * Unlike the platform runtime, which runs the bitcode it is handed, this stub ignores that bitcode
 * and the cache directory and builds each script from its .rs source with the host's clang, so
 * tests need clang and the source files.
 */
package com.bradalix.nativetools.stubs;

import android.content.Context;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.RenderScriptCacheDir;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the RenderScript runtime (tests only): a Robolectric shadow of RenderScript's native
 * layer. Allocations live in native memory behind a header (data pointer, x, y) that scripts read;
 * ScriptIntrinsicLUT maps each channel through its table; a ScriptC is compiled from src/main/rs
 * with the host's clang, loaded with JNA, and its globals and kernels are reached by export slot.
 */
@Implements(value = RenderScript.class, isInAndroidSdk = false)
public class ShadowRenderScriptRuntime extends ShadowRenderScript {
    private static final Pattern KERNEL = Pattern.compile("(\\w+)\\s+RS_KERNEL\\s+(\\w+)\\s*\\(([^)]*)\\)");
    private static final Map<Long, Object> objects = new HashMap<>();
    private static final Map<String, Script> compiled = new HashMap<>();
    private static long lastId;

    private static class Alloc {
        Memory header = new Memory(Native.POINTER_SIZE + 8);
        Memory data;
        int size;
    }

    private static class Script {
        String source;
        NativeLibrary lib;
        List<String> globals = new ArrayList<>(), types = new ArrayList<>(), kernels = new ArrayList<>();
        Alloc table;
    }

    private static long add(Object o) {
        objects.put(++lastId, o);
        return lastId;
    }

    private static <T> T get(long id) {
        return (T) objects.get(id);
    }

    @Implementation
    protected static RenderScript internalCreate(Context ctx, int sdkVersion, RenderScript.ContextType ct, int flags) {
        RenderScriptCacheDir.setupDiskCache(ctx.getCodeCacheDir());
        return ShadowRenderScript.internalCreate(ctx, sdkVersion, ct, flags);
    }

    @Implementation
    protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
        // Only the byte size of an element is kept, and kind and normalisation are ignored; the
        // platform keeps them as part of the element.
        for (Element.DataType dt : Element.DataType.values()) {
            if ((int) ReflectionHelpers.getField(dt, "mID") == type) {
                return add((int) ReflectionHelpers.getField(dt, "mSize") * vecSize);
            }
        }
        throw new IllegalArgumentException("data type " + type);
    }

    @Implementation
    protected long rsnElementCreate2(long con, long[] elements, String[] names, int[] arraySizes) {
        int size = 0;
        for (int i = 0; i < elements.length; i++) size += (int) get(elements[i]) * arraySizes[i];
        return add(size);
    }

    @Implementation
    protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
        // Types here are at most 2D: z, mipmaps, cube faces and YUV format are ignored, although
        // the platform supports all of them.
        return add(new int[] {get(eid), x, Math.max(y, 1)});
    }

    @Implementation
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        int[] t = get(type);
        Alloc a = new Alloc();
        a.size = t[0];
        a.data = new Memory((long) t[0] * t[1] * t[2]);
        a.data.clear();
        a.header.setPointer(0, a.data);
        a.header.setInt(Native.POINTER_SIZE, t[1]);
        a.header.setInt(Native.POINTER_SIZE + 4, t[2]);
        return add(a);
    }

    /**
     * The mip level is ignored, whereas the platform writes the given level.
     */
    @Implementation
    protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        Alloc a = get(id);
        a.data.write((long) off * a.size, (byte[]) d, 0, count * a.size);
    }

    @Implementation
    protected void rsnAllocationData2D(long con, long id, int xoff, int yoff, int mip, int face, int w, int h, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        Alloc a = get(id);
        int stride = a.header.getInt(Native.POINTER_SIZE) * a.size;
        for (int row = 0; row < h; row++) {
            a.data.write((long) (yoff + row) * stride + xoff * a.size, (byte[]) d, row * w * a.size, w * a.size);
        }
    }

    /**
     * Copies the raw bytes and ignores dt, mSize and usePadding, all of which the platform acts
     * on.
     */
    @Implementation
    protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize, boolean usePadding) {
        ((Alloc) get(id)).data.read(0, (byte[]) d, 0, ((byte[]) d).length);
    }

    @Implementation
    protected long rsnScriptIntrinsicCreate(long con, int id, long eid) {
        // 3 is ScriptIntrinsicLUT, the only intrinsic the library uses
        if (id != 3) throw new UnsupportedOperationException("intrinsic " + id);
        return add(new Script());
    }

    @Implementation
    protected long rsnScriptCCreate(long con, String resName, String cacheDir, byte[] script, int length) throws Exception {
        Script s = new Script();
        Script built = compiled.get(resName);
        if (built == null) built = compile(resName);
        s.source = built.source;
        s.globals = built.globals;
        s.types = built.types;
        s.kernels = built.kernels;
        // each script gets its own copy of the library, so its own globals
        File copy = new File("target/rs/lib" + resName + "-" + (lastId + 1) + ".so");
        Files.copy(new File(built.lib.getFile().getPath()).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        s.lib = NativeLibrary.getInstance(copy.getAbsolutePath());
        return add(s);
    }

    private static Script compile(String resName) throws Exception {
        Script s = new Script();
        File source = null;
        for (File f : new File("src/main/rs").listFiles()) {
            if (f.getName().toLowerCase().equals(resName + ".rs")) source = f;
        }
        s.source = source.getName();
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?s)/\\*.*?\\*/|//[^\n]*|(?m)^\\s*#[^\n]*", "");
        // top-level declarations: a function's body ends its statement, a struct's does not
        StringBuilder top = new StringBuilder();
        int depth = 0;
        boolean function = false;
        for (char c : text.toCharArray()) {
            if (c == '{' && depth++ == 0) function = top.toString().trim().endsWith(")");
            else if (c == '}' && --depth == 0 && function) top.append(';');
            else if (depth == 0) top.append(c);
        }
        for (String decl : top.toString().split(";")) {
            decl = decl.trim();
            if (decl.isEmpty() || decl.contains("(") || decl.matches("(?s)(static|typedef|const)\\b.*")) continue;
            String[] names = decl.replaceAll("=[^,]*", "").split(",");
            Matcher m = Pattern.compile("(?s)(.*?)(\\w+)\\s*$").matcher(names[0]);
            m.find();
            names[0] = m.group(2);
            for (String name : names) {
                s.globals.add(name.replace("*", "").trim());
                s.types.add(m.group(1).trim());
            }
        }
        // a loop for each kernel, so that clang, not JNA, passes its vector arguments
        StringBuilder c = new StringBuilder("#include \"" + source.getAbsolutePath() + "\"\n");
        Matcher k = KERNEL.matcher(text);
        while (k.find()) {
            s.kernels.add(k.group(2));
            List<String> args = new ArrayList<>();
            for (String param : k.group(3).split(",")) {
                String[] p = param.trim().split("\\s+");
                String name = p[p.length - 1];
                args.add(name.equals("x") || name.equals("y") ? name : "((" + p[0] + " *) in->data)[y * in->x + x]");
            }
            c.append("void __foreach_").append(k.group(2))
                    .append("(rs_allocation in, rs_allocation out, int x0, int x1, int y0, int y1) {\n")
                    .append("    for (uint32_t y = y0; y < y1; y++) for (uint32_t x = x0; x < x1; x++)\n")
                    .append("        ((").append(k.group(1)).append(" *) out->data)[y * out->x + x] = ")
                    .append(k.group(2)).append("(").append(String.join(", ", args)).append(");\n}\n");
        }
        File dir = new File("target/rs");
        dir.mkdirs();
        File main = new File(dir, resName + ".c");
        File lib = new File(dir, "lib" + resName + ".so");
        Files.write(main.toPath(), c.toString().getBytes(StandardCharsets.UTF_8));
        Process clang = new ProcessBuilder("clang", "-shared", "-fPIC", "-O2", "-fno-builtin",
                "-Wno-unknown-pragmas", "-Wno-ignored-attributes", "-include", "stubs/android/rs_stub.h",
                "-x", "c", main.getPath(), "-lm", "-Wl,-Bsymbolic", "-o", lib.getPath())
                .redirectErrorStream(true).start();
        String log = new String(clang.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (clang.waitFor() != 0) throw new IllegalStateException("clang failed on " + source + ":\n" + log);
        s.lib = NativeLibrary.getInstance(lib.getAbsolutePath());
        compiled.put(resName, s);
        return s;
    }

    private static Pointer global(long script, int slot, boolean pointer) {
        Script s = get(script);
        if (slot < 0 || slot >= s.globals.size() || pointer != s.types.get(slot).endsWith("*")) {
            throw new IllegalArgumentException("slot " + slot + " names no such global in " + s.source);
        }
        return s.lib.getGlobalVariableAddress(s.globals.get(slot));
    }

    @Implementation
    protected void rsnScriptSetVarI(long con, long id, int slot, int val) {
        Pointer p = global(id, slot, false);
        // a bool is one byte
        if ("bool".equals(((Script) get(id)).types.get(slot))) p.setByte(0, (byte) val);
        else p.setInt(0, val);
    }

    @Implementation
    protected void rsnScriptSetVarF(long con, long id, int slot, float val) {
        global(id, slot, false).setFloat(0, val);
    }

    @Implementation
    protected void rsnScriptSetVarVE(long con, long id, int slot, byte[] val, long e, int[] dims) {
        global(id, slot, false).write(0, val, 0, val.length);
    }

    @Implementation
    protected void rsnScriptSetVarObj(long con, long id, int slot, long val) {
        Script s = get(id);
        if (s.lib == null) s.table = get(val);
        else global(id, slot, false).setPointer(0, val == 0 ? null : ((Alloc) get(val)).header);
    }

    @Implementation
    protected void rsnScriptBindAllocation(long con, long script, long alloc, int slot) {
        global(script, slot, true).setPointer(0, alloc == 0 ? null : ((Alloc) get(alloc)).data);
    }

    @Implementation
    protected void rsnScriptForEach(long con, long id, int slot, long[] ains, long aout, byte[] params, int[] limits) {
        Script s = get(id);
        // Only the first input is used, and params is ignored. For a LUT the launch limits are
        // ignored as well and the whole input is mapped, unlike the platform, which honours them.
        Alloc in = ains == null ? null : get(ains[0]);
        Alloc out = get(aout);
        if (s.lib == null) {
            // ScriptIntrinsicLUT: red, green, blue and alpha tables of 256 entries each
            byte[] table = s.table.data.getByteArray(0, 1024);
            byte[] pixels = in.data.getByteArray(0, (int) in.data.size());
            for (int i = 0; i < pixels.length; i++) pixels[i] = table[(i % 4) * 256 + (pixels[i] & 0xff)];
            out.data.write(0, pixels, 0, pixels.length);
            return;
        }
        if (slot < 1 || slot > s.kernels.size()) {
            throw new IllegalArgumentException("slot " + slot + " names no kernel in " + s.source);
        }
        Alloc dims = out != null ? out : in;
        int[] range = {0, dims.header.getInt(Native.POINTER_SIZE), 0, dims.header.getInt(Native.POINTER_SIZE + 4)};
        for (int i = 0; limits != null && i < 4; i += 2) {
            if (limits[i + 1] > 0) System.arraycopy(limits, i, range, i, 2);
        }
        Function f = s.lib.getFunction("__foreach_" + s.kernels.get(slot - 1));
        f.invoke(new Object[] {in == null ? null : in.header, out == null ? null : out.header, range[0], range[1], range[2], range[3]});
    }
}
