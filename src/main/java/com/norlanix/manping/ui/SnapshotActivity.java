/*
 * Full-screen image viewer. It shows the file named by the "extra_filepath" extra and closes when
 * the image is tapped. If no path was passed, it finishes immediately.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norlanix.manping.R;
import com.norlanix.manping.util.ImageHelper;

public class SnapshotActivity extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which is the point up to which window features can
        // still be changed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.snapshot);

        String filePath = getIntent().getStringExtra("extra_filepath");

        if (filePath == null) {
            finish();
        } else {
            ImageView theme = (ImageView) findViewById(R.id.snapshotImage);
            if (theme != null) {
                theme.setImageBitmap(ImageHelper.loadImage(filePath));
                theme.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
