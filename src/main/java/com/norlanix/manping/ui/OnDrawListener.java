/*
 * Callback interface that receives a view and its drawing canvas.
 */
package com.norlanix.manping.ui;

import android.graphics.Canvas;
import android.view.View;

public interface OnDrawListener
{
    public void onFirstDraw(View view, Canvas canvas);
}
