/*
 * Captures a freehand signature and returns it as a Base64 PNG string through a local broadcast.
 * onCreate sets the drawing colour and stroke width and shows the order id from the extras. The
 * delivered card broadcasts the drawing and closes the screen, while cancel and back close it
 * without broadcasting. onResume reapplies the system UI flags.
 */
package com.fendatro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.divyanshu.draw.widget.DrawView;
import com.fendatro.core.BaseActivity;
import com.fendatro.core.WebConstants;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends BaseActivity implements WebConstants{

    //region Variables
    DrawView activitySignatureDrawView;
    TextView activitySignatureOrderIdTV;
    CardView activitySignatureCancelCV,activitySignatureDeliveredCV;

    // currently selected brush size
    float currentBrushSize = 5.0F;

    //endregion

    //region OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        activitySignatureDrawView = findViewById(R.id.activitySignatureDrawView);
        activitySignatureDrawView.setColor(getResources().getColor(R.color.textColor3));
        activitySignatureDrawView.setStrokeWidth(currentBrushSize);

        activitySignatureOrderIdTV = findViewById(R.id.activitySignatureOrderIdTV);
        activitySignatureCancelCV = findViewById(R.id.activitySignatureCancelCV);
        activitySignatureDeliveredCV = findViewById(R.id.activitySignatureDeliveredCV);

        // Requires an "order_id" extra; with no extras at all, getExtras returns null and this
        // line throws.
        activitySignatureOrderIdTV.setText(getIntent().getExtras().getString("order_id"));

        activitySignatureDeliveredCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the signature under "data"; the image is whatever the
                // drawing view holds at the moment of the tap, blank if nothing was drawn.
                Intent intent = new Intent(BROADCAST_SIGNATURE_RETURNED);
                intent.putExtra("data",bitmapToBase64(activitySignatureDrawView.getBitmap()));
                LocalBroadcastManager.getInstance(SignatureActivity.this).sendBroadcast(intent);
                finish();
            }
        });

        activitySignatureCancelCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume rather than once, so the flags are restored whenever the
        // screen returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAGS);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    //endregion

    //region Functions
    // convert bitmap to base64 image string
    private String bitmapToBase64(Bitmap bitmap) {
        // PNG is lossless, so the quality value 40 is ignored. Base64.DEFAULT wraps the output
        // with line breaks, which the receiver must accept.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    //endregion
}
