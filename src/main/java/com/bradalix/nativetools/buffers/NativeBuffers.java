package com.bradalix.nativetools.buffers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Static helpers that turn model files and photos into byte buffers. Every method returns null
 * instead of throwing when input is empty or a file or image cannot be read.
 */
public final class NativeBuffers {
    /**
     * Memory-map the model file in Assets.
     */
    public static MappedByteBuffer GetAssetsFileAsByteBuffer(Context context, String modelPath)  {
        // The asset descriptor can point into a larger packaged file, so the mapping below
        // uses its start offset and declared length to cover exactly this asset.
        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelPath);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // The mapping is read-only. On IOException the error is logged and null is returned.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch (IOException err) {
            Log.d("GetFileAsByteBuffer", err.toString());
            return null;
        }
    }

    /**
     * Maps the whole file from offset 0 to its current size. Returns null on IOException.
     */
    public static MappedByteBuffer GetFileAsByteBuffer(String modelPath)  {
        try (FileInputStream inputStream = new FileInputStream(modelPath)) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = 0;
            long declaredLength = fileChannel.size();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        } catch (IOException e) {
            Log.e("GetFileAsByteBuffer", "IOException occurred", e);
        }
        return null;
    }


    public static ByteBuffer GetRrbByteBuffer(Bitmap resizedBitmap) {
        // The size is width x height x 3 channels x 4 bytes per float. For example, 224x224 gives
        // 602112 bytes.
        int modelInputSize = resizedBitmap.getWidth() * resizedBitmap.getHeight() * 4 * 3;
        ByteBuffer imgData = ByteBuffer.allocateDirect(modelInputSize);
        // Native byte order lets native code on the same device read the floats without byte
        // swapping.
        imgData.order(ByteOrder.nativeOrder());
        int[] intValues = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
        resizedBitmap.getPixels(intValues, 0, resizedBitmap.getWidth(), 0, 0,
                resizedBitmap.getWidth(), resizedBitmap.getHeight());
        for (final int pv : intValues) {
            // Alpha is dropped. Each channel is scaled from 0..255 into 0.0..1.0, in R, G, B order
            // per pixel.
            imgData.putFloat(((pv >> 16) & 0xff) / 255.0f);  // float RED
            imgData.putFloat(((pv >> 8) & 0xff) / 255.0f);   // float GREEN
            imgData.putFloat((pv & 0xff) / 255.0f);          // float BLUE
        }
        // The input bitmap is recycled here, so callers must not use it after this call.
        resizedBitmap.recycle();
        // Rewinding puts the position back to 0 so the consumer reads from the first float.
        imgData.rewind();
        return imgData;
    }

    /**
     * Returns null for null or empty data, or when the image cannot be decoded.
     */
    public static ByteBuffer GetPhotoAsRgbByteBuffer(byte[] data, int targetWidth, int targetHeight, float customScale) {
        if (null == data || data.length == 0) {
            return null;
        }

        Bitmap resizedBitmap = СropAndResizeBitmap(data, targetWidth, targetHeight, customScale);

        if (resizedBitmap == null) {
            return null;
        }

        return GetRrbByteBuffer(resizedBitmap);
    }

    public static ByteBuffer GetPhotoAsRgbByteBuffer(byte[] data, int targetWidth, int targetHeight) {
        if (null == data || data.length == 0) {
            return null;
        }

        // преобразуем массив байт в BitMap
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        if (bitmap == null) {
            return null;
        }

        // находим меньший размер (ширина или высота) и используем его для обрезки квадратом
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        // рассчитываем смещение для центрирования квадрата
        int x = (bitmap.getWidth() - size) / 2;
        // This is a centred square crop. For example, 640x480 gives size 480, x = 80, y = 0.
        int y = (bitmap.getHeight() - size) / 2;

        // обрезаем изображение до квадрата
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);

        // изменяем размер изображения под текущее разрешение (linear == true, inputSize x inputSize px)
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, targetWidth, targetHeight, true);

        ByteBuffer imgData = GetRrbByteBuffer(resizedBitmap);

        bitmap.recycle();
        croppedBitmap.recycle();
        resizedBitmap.recycle();

        return imgData;
    }

    /**
     * Returns a new bitmap of targetWidth x targetHeight. The caller owns it and must recycle it.
     */
    public static Bitmap СropAndResizeBitmap(
        byte[] data, int targetWidth, int targetHeight, float customScale) {
        if (null == data || data.length == 0) {
            return null;
        }

        // преобразуем массив байт в BitMap
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        if (originalBitmap == null) {
            return null;
        }

        // Получаем ширину и высоту исходного изображения
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // рассчитываем размер обрезки с учетом customScale
        // Берем минимальную сторону, т.к либо обрезаем по высоте, либо обрезаем по ширине
        int cropSize = Math.round(Math.min(width, height) * customScale);

        // рассчитываем смещение для центрирования изображения
        int x = (width - cropSize) / 2; //= 0 при width<height
        int y = (height - cropSize) / 2; //= 0 при width>height

        // обрезаем исходное изображение по рассчитанным размеру и смещению
        Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, x, y, cropSize, cropSize);

        // Create the resized bitmap.
        // изменяем размер изображения под текущее разрешение (linear == true, inputSize x inputSize px)
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, targetWidth, targetHeight, true);

        // освобождаем память от лишних битмапов
        if (originalBitmap != resizedBitmap) originalBitmap.recycle();
        // Only the resized bitmap survives. The decoded original and the crop are recycled before
        // returning, unless the crop and resize handed back that same bitmap.
        if (croppedBitmap != resizedBitmap) croppedBitmap.recycle();

        return resizedBitmap;
    }
}
