/*
 * Helpers for photo files: they create a timestamped temp image file, turn EXIF orientation into
 * degrees, pick an extension and compress format from a path's ending, and shrink a photo for
 * saving. resizeTempBitmapFile chains getBitmapOption, rotateBitmap, getFileSuffix,
 * getImageCompressFormat and saveBitmap. It returns null when decoding yields no bitmap, and the
 * unchanged input path when an exception or OutOfMemoryError is caught before saving.
 */
package com.peldatia.utillity.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.peldatia.utillity.FileSystemUtils;
import com.peldatia.utillity.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtil {

    public static final int PHOTO_INFRA_MIN_SIZE = 126;
    private static final String TAG = ImageUtil.class.getSimpleName();

    private static final int ORIGINAL_WIDTH = 960;
    private static final int ORIGINAL_HEIGHT = 1600;
    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 100;
    private static final String FILE_PREFIX = "kin";
    public static File createImageFile(Context context) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINESE).format(new Date());
        String imageFileName = FILE_PREFIX + timeStamp + "_";

        // The suffix is taken from the directory path, so it is .jpg unless that path itself ends
        // in png.
        File storageDir = new File(FileSystemUtils.getExternalDirPath(context));
        if (!storageDir.exists())
            storageDir.mkdirs();
        File image = null;

        try {
            // createTempFile adds random digits between the prefix and the suffix; the method
            // returns null if it throws.
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    getFileSuffix(storageDir.getAbsolutePath()),         /* suffix */
                    storageDir      /* directory */
                    );
            Log.d("LOG4", "image : "+ image);
        } catch (IOException e) {
            e.getStackTrace();
        }

        return image;
    }

    /**
     * Every other value, including NORMAL and the flip orientations, maps to 0.
     */
    public static int exifOrientationToDegrees(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static BitmapFactory.Options getBitmapOption(String filePath, BitmapFactory.Options option)
    {
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The flag is
        // reset afterward so the same options object can decode pixels next; if decoding throws,
        // the flag stays true.
        option.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(filePath, option);
            option.inJustDecodeBounds = false;
        } catch (Exception e) {
            Log.e("ERROR", "error", e);
        }
        return option;
    }

    public static int getExifOrientation(String filepath) {
        // ORIENTATION_NORMAL is returned when the file's EXIF data cannot be read.
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            orientation = new ExifInterface(filepath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e("ERROR", "error", e);
            e.printStackTrace();
        }

        return orientation;
    }

    public static String getFileSuffix(String filePath)
    {
        String ext = ".jpg";

        if (!StringUtils.isEmpty(filePath)) {
            // The check is case-sensitive and needs no dot: "a.png" gives .png, while "a.Png"
            // gives .jpg.
            if (filePath.endsWith("png") || filePath.endsWith("PNG")) {
                ext = ".png";
            }
        }
        return ext;
    }

    public static Bitmap.CompressFormat getImageCompressFormat(String filePath)
    {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

        if (!StringUtils.isEmpty(filePath)) {
            if (filePath.endsWith("png") || filePath.endsWith("PNG")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }
        }
        return compressFormat;
    }

    public static String resizeTempBitmapFile(Context context, String filePath)
    {

        int quality;
        int maxW;
        maxW = 620;
        quality = 100;

        try {
            BitmapFactory.Options option = getBitmapOption(filePath, new BitmapFactory.Options());
            int viewW = option.outWidth;
            int viewH = option.outHeight;

            // Only the width is capped: 2480x3508 becomes 620x877, and 620x877 gives scale 4, so
            // the decoder subsamples by 4. Images 620 px wide or narrower keep scale 1.
            if (viewW > maxW) {
                viewH = (int) ((double) viewH * (maxW / (double)viewW));
                viewW = maxW;
            }

            int scale = Math.max(option.outWidth / viewW, 1);

            option.inSampleSize = scale;
            option.outWidth = viewW;
            option.outHeight = viewH;

            Bitmap bmp= BitmapFactory.decodeFile(filePath, option);

            if ( bmp != null) {
                // Scaling happens only when both dimensions differ: 1000x800 decodes at full size
                // (1000/620 = 1), then is scaled to 620x496.
                if (bmp.getWidth() != viewW && bmp.getHeight() != viewH)
                    bmp = Bitmap.createScaledBitmap(bmp, viewW, viewH, false);
            }

            if ( bmp == null) return null;

            bmp = rotateBitmap(bmp, filePath);

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINESE).format(new Date());
            String extension = getFileSuffix(filePath);
            String filename = FILE_PREFIX + timeStamp + extension;
            Bitmap.CompressFormat compressFormat = getImageCompressFormat(filePath);
            // saveBitmap joins folder and filename with no separator, so the directory path must
            // end with one.
            filePath = saveBitmap(FileSystemUtils.getExternalTemporaryDirPath(context), filename, bmp, quality, compressFormat);
        } catch (OutOfMemoryError e) {
            Log.e("ERROR", "error", e);
        } catch (Exception e) {
            Log.e("ERROR", "error", e);
        }

        return filePath;
    }

    /**
     * Overwrites any existing file. It returns folder + filename once the stream is open, or null
     * when FileNotFoundException is thrown.
     */
    public static String saveBitmap(String folder, String filename, Bitmap bmp, int quality, Bitmap.CompressFormat compressFormat) {
        FileOutputStream outStream = null;
        File savePath = new File(folder);

        String filePath = null;

        if (!savePath.exists()) savePath.mkdirs();

        try {
            outStream = new FileOutputStream(folder + filename, false);
            bmp.compress(compressFormat, quality, outStream);
            filePath = folder + filename;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            Util.closeSilently(outStream);
        }

        return filePath;
    }


    public static Bitmap rotateBitmap(Bitmap bitmap, String filePath) {
        int exifOrientation = getExifOrientation(filePath);

        if (exifOrientation != ExifInterface.ORIENTATION_NORMAL) {
            int rotationAngle = exifOrientationToDegrees(exifOrientation);
            Matrix matrix = new Matrix();
            // Rotation is about the centre, and createBitmap sizes the result to the rotated
            // bounds, so 90 and 270 degrees swap width and height (620x877 becomes 877x620). Other
            // non-normal tags give 0 degrees and an unrotated copy. On OutOfMemoryError the input
            // bitmap is returned.
            matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            try {
                Bitmap rotatedBitmap = Bitmap
                        .createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotatedBitmap != null)
                    bitmap = rotatedBitmap;
            } catch (OutOfMemoryError e) {
                Log.e("ERROR", "error", e);
            }
        }
        return bitmap;
    }

}
