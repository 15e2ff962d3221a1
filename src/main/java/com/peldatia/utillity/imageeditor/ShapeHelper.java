/*
 * Maps a shape type to a rounding amount for a stroke, as a fraction of the stroke width.
 */
package com.peldatia.utillity.imageeditor;

/**
 * Simple helper class for shape round factors.
 */
public class ShapeHelper {

    // 도형 종류 Key
    public final static String SHAPE_TYPE_KEY = "SHAPE_TYPE_KEY";

    public static final int SHAPE_RECTANGLE = 1;
    public static final int SHAPE_ROUNDED_RECTANGLE = 2;
    public static final int SHAPE_CIRCLE = 3;

    /**
     * Defaults to the circle type, so getRoundFactor gives half the stroke width unless another
     * type is chosen.
     */
    public static final int DEFAULT_SHAPE = 3;
    public static final int DEFAULT_STROKE_WIDTH = 10;

    public static final int DEFAULT_STROKE_COLOR = 0x00;
    public static final int DEFAULT_STROKE_ALPHA = 100;

    public static final float ROUND_FACTOR_RECTANGLE = 0;// 시작/끝점을 대각선 접점으로한 사각형

    public static final float ROUND_FACTOR_ROUNDED = 0.2f;
    public static final float ROUND_FACTOR_CIRCLE = 0.5f;// 시작/끝점을 대각선 접점으로한 원형


    /**
     * Circles get half the width and rounded rectangles a fifth; rectangles and any unknown type
     * get 0. With the default width of 10, a circle yields 5 and a rounded rectangle 2.
     */
    public static float getRoundFactor(float stroke_width, int stroke_shape)
    {
        float result = 0;

        switch(stroke_shape)
        {
            case SHAPE_CIRCLE:
                result = ROUND_FACTOR_CIRCLE * stroke_width;
                break;
            case SHAPE_ROUNDED_RECTANGLE:
                result = ROUND_FACTOR_ROUNDED * stroke_width;
                break;
            case SHAPE_RECTANGLE:
                result = ROUND_FACTOR_RECTANGLE;
                break;
            default:
                result = ROUND_FACTOR_RECTANGLE;
                break;
        }

        return result;
    }

}
