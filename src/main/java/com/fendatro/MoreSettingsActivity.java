/*
 * Settings screen that shows which navigation mode is the default. It also lets the user change
 * the app language or the navigation mode, or open MyAddressActivity. Both choices are read from
 * and written to the inherited settingsDataSource. A language pick stores the flag and then
 * restarts the app from SplashActivity by finishing and killing the current process. A navigation
 * pick only updates the stored flag and the label on this screen.
 */
package com.fendatro;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendatro.core.BaseActivity;
import com.fendatro.core.WebConstants;

import java.util.Objects;

public class MoreSettingsActivity extends BaseActivity implements WebConstants{

    LinearLayout activityMoreSettingsBackLL,activityMoreSettingsNavigationLL;
    RelativeLayout activityMoreSettingsMyAddressRL, activityMoreSettingsLanguageEditRL;
    TextView activityMoreSettingsDefaultNavigationTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_settings);

        // Same system bar styling as the other screens: coloured bars on API 21 and up, and dark
        // status icons on 23 and up. On 26 and up the combined flags replace the status-only flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.solid));
            window.setNavigationBarColor(getResources().getColor(R.color.solid));


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                decorView
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        }

        activityMoreSettingsBackLL = findViewById(R.id.activityMoreSettingsBackLL);
        activityMoreSettingsNavigationLL = findViewById(R.id.activityMoreSettingsNavigationLL);
        activityMoreSettingsMyAddressRL = findViewById(R.id.activityMoreSettingsMyAddressRL);
        activityMoreSettingsLanguageEditRL = findViewById(R.id.activityMoreSettingsLanguageEditRL);
        activityMoreSettingsDefaultNavigationTV = findViewById(R.id.activityMoreSettingsDefaultNavigationTV);

        // The label shows the stored navigation mode when the screen is created; the navigation
        // dialog keeps it current afterwards.
        if(settingsDataSource.isUserNavigationIsInapp())
            activityMoreSettingsDefaultNavigationTV.setText(getResources().getString(R.string.inapp_navigation));
        else
            activityMoreSettingsDefaultNavigationTV.setText(getResources().getString(R.string.external_navigation));

        activityMoreSettingsLanguageEditRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguageDialog();
            }
        });

        activityMoreSettingsMyAddressRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(),MyAddressActivity.class));
            }
        });

        activityMoreSettingsNavigationLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseNavigationDialog();
            }
        });

        activityMoreSettingsBackLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Back simply closes the screen. Nothing needs saving, since each choice is stored as soon as
     * it is picked.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void changeLanguageDialog() {
        // Choose Language Alert Dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_choose_language);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        LinearLayout norskLayout = dialog.findViewById(R.id.dialogChooseLanguageNorskLL);
        LinearLayout englishLayout = dialog.findViewById(R.id.dialogChooseLanguageEnglishLL);
        RadioButton dialogChooseLanguageNorskRB = dialog.findViewById(R.id.dialogChooseLanguageNorskRB);
        RadioButton dialogChooseLanguageEnglishRB = dialog.findViewById(R.id.dialogChooseLanguageEnglishRB);

        // The radio buttons start from the stored language flag: true means English, false means
        // Norsk.
        if(settingsDataSource.isUserIsEnglish()) {
            //Norsk
            dialogChooseLanguageNorskRB.setChecked(false);
            //English
            dialogChooseLanguageEnglishRB.setChecked(true);
        }
        else {
            //Norsk
            dialogChooseLanguageNorskRB.setChecked(true);
            //English
            dialogChooseLanguageEnglishRB.setChecked(false);
        }

        //English select
        englishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the restart so the relaunched process reads the new
                // language. The choice is not compared with the current one, so picking the
                // language already in use still restarts the app.
                settingsDataSource.setUserLanguage(true);

                //Norsk
                dialogChooseLanguageNorskRB.setChecked(false);
                //English
                dialogChooseLanguageEnglishRB.setChecked(true);

                dialog.dismiss();

                // Splash is started before this activity finishes and the process is killed, so
                // the app resumes at the splash screen and not on this settings page.
                startActivity(new Intent(getApplicationContext(),SplashActivity.class));
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        //Norsk select
        norskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the English handler, with the flag set to false.
                settingsDataSource.setUserLanguage(false);

                //Norsk
                dialogChooseLanguageNorskRB.setChecked(true);
                //English
                dialogChooseLanguageEnglishRB.setChecked(false);

                dialog.dismiss();

                startActivity(new Intent(getApplicationContext(),SplashActivity.class));
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Choose Language Alert Dialog Complete
    }

    private void chooseNavigationDialog() {
        // Choose Navigation Alert Dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_choose_navigation);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        LinearLayout extLayout = dialog.findViewById(R.id.dialogChooseNavigationExtLL);
        LinearLayout inAppLayout = dialog.findViewById(R.id.dialogChooseNavigationInAppLL);
        RadioButton dialogChooseNavigationExtRB = dialog.findViewById(R.id.dialogChooseNavigationExtRB);
        RadioButton dialogChooseNavigationInAppRB = dialog.findViewById(R.id.dialogChooseNavigationInAppRB);

        // isUserNavigationIsInapp returning true checks the in-app option; false checks the
        // external one.
        if(settingsDataSource.isUserNavigationIsInapp()) {
            //External
            dialogChooseNavigationExtRB.setChecked(false);
            //Inapp
            dialogChooseNavigationInAppRB.setChecked(true);
        }
        else {
            //External
            dialogChooseNavigationExtRB.setChecked(true);
            //Inapp
            dialogChooseNavigationInAppRB.setChecked(false);
        }

        //External select
        extLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike a language change, this needs no restart: the flag is stored and the
                // label on the settings screen is updated in place.
                settingsDataSource.setUserNavigationInapp(false);

                activityMoreSettingsDefaultNavigationTV.setText(getResources().getString(R.string.external_navigation));

                //Inapp
                dialogChooseNavigationInAppRB.setChecked(false);
                //External
                dialogChooseNavigationExtRB.setChecked(true);

                // The radio buttons are toggled just before dismissal, so the new selection is
                // only briefly visible in the dialog.
                dialog.dismiss();
            }
        });

        //Inapp select
        inAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDataSource.setUserNavigationInapp(true);

                activityMoreSettingsDefaultNavigationTV.setText(getResources().getString(R.string.inapp_navigation));

                //Inapp
                dialogChooseNavigationInAppRB.setChecked(true);
                //External
                dialogChooseNavigationExtRB.setChecked(false);

                dialog.dismiss();
            }
        });
        // Choose Navigation Alert Dialog Complete
    }
}
