/*
 * Shows one image full screen between black system bars. Picasso loads it from a URL or from a
 * local file path, depending on the "isUrl" extra. Only local images show a delete option.
 * Pressing it broadcasts BROADCAST_DELETE_IMAGE_POSITION with the position and path taken from the
 * launching intent and then closes, leaving the deletion itself to whichever receiver handles that
 * action. Cancel only closes.
 */
package com.fendatro;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.WebConstants;

import java.io.File;

public class ImageFullScreenActivity extends BaseActivity implements WebConstants {

    /**Views*/
    AppCompatImageView activityImageFullScreenIV;
    TextView activityImageFullScreenCancelTV;
    TextView activityImageFullScreenDeleteTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.color_black));
            window.setNavigationBarColor(getResources().getColor(R.color.color_black));

            /**Dark status bar, so its icons stay light on the black*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears any light-bar flag instead of adding
                // one.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                /**Dark navigation bar as well*/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // No light flag is set here either, so on API 26 and higher both bars keep
                    // light icons.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }

        /**Views Initialize*/
        activityImageFullScreenIV = findViewById(R.id.activityImageFullScreenIV);
        activityImageFullScreenCancelTV = findViewById(R.id.activityImageFullScreenCancelTV);
        activityImageFullScreenDeleteTV = findViewById(R.id.activityImageFullScreenDeleteTV);
        /**Image full screen*/
        if(getIntent().getExtras().getBoolean("isUrl")){
            // Hidden for URL images, so a delete broadcast can only ever carry a local file path.
            activityImageFullScreenDeleteTV.setVisibility(View.GONE);
            Picasso.get()
                    .load(getIntent().getExtras().getString("image"))
                    .into(activityImageFullScreenIV);
        }else{
            activityImageFullScreenDeleteTV.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(new File(getIntent().getExtras().getString("image")))
                    .into(activityImageFullScreenIV);
        }

        activityImageFullScreenDeleteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends both the position and the path, so a receiver can find the image either
                // way. getInt yields 0 if "position" was not supplied. The broadcast is sent
                // before finish(), so it goes out even though this screen closes right away.
                LocalBroadcastManager.getInstance(ImageFullScreenActivity.this.getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_DELETE_IMAGE_POSITION)
                                .putExtra("position", getIntent().getExtras().getInt("position"))
                                .putExtra("image", getIntent().getExtras().getString("image"))
                        );
                finish();
            }
        });

        activityImageFullScreenCancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without broadcasting, so the image is kept.
                finish();
            }
        });
    }
}
