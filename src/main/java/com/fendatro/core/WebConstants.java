/*
 * Holds the app's shared constants and a set of default helper methods that any implementing class
 * inherits. The constants are REST endpoint URLs built on one base address, JSON keys, URL
 * placeholder tokens, date formats, broadcast action names and settings keys. The helpers format
 * values for display, parse server timestamps, convert between files, Base64 text and bitmaps,
 * report failed Volley responses to Sentry and show a simple alert dialog. Several helpers share
 * the Images folder under the app's private files directory: saveBitmap writes into it,
 * startCamera points the camera at a fixed file inside it, keepCameraPicture re-saves and removes
 * that file once the activity result arrives, and dropImageFolder empties and removes the folder.
 */
package com.fendatro.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.fendatro.R;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields of an interface are implicitly public, static and final, and default methods reach every
 * implementing class, so implementing this interface gives callers both the constants and the
 * helpers.
 */
public interface WebConstants {

    /* Production username and password */
    public static final String prodUsername = "driver@routeplanner.example";
    public static final String prodPassword = "<PROD_PASSWORD>";
    public static final String HASH_KEY = "<HASH_KEY>";
    public static final String PUB_SUB_URL = "wss://app.routeplanner.example/pubsub/pubsub?format=protobuf";
    public static final String BASE_URL = "https://app.routeplanner.example/api";
    /**
     * Most endpoints below are built from BASE_URL, either through this v2 prefix or with an
     * explicit v1 segment, so changing the host here moves them all; the update check and the
     * pub-sub socket use their own full addresses.
     */
    public static final String API_VERSION_V2 = BASE_URL + "/v2";

    /* API Address */
    public static final String addDocumentAPI = API_VERSION_V2 + "/mobile-app/documentations";
    public static final String addNewPhoneNumberAPI = BASE_URL + "/v1/phone-number";
    public static final String addOrRemoveWorkDayAPI = BASE_URL + "/v1/mobile-app/workdays";
    public static final String addPhoneNumberAPI = BASE_URL + "/v1/phone-number";
    public static final String breakStatusAPI = API_VERSION_V2 + "/mobile-app/break";
    /**
     * Endpoints that end in a query parameter such as date=, day= or startTime=, or in a slash,
     * are incomplete; the caller appends the value or id.
     */
    public static final String completedOrdersListAPI =  API_VERSION_V2 + "/mobile-app/orders/complete?date=";
    public static final String completedStopsListAPI = API_VERSION_V2 + "/mobile-app/stops/complete?date=";
    /**
     * REPLACE_ORDER_ID is declared further down, yet this works because string constants are
     * compile-time constants inlined at build time; the resulting URL still holds the literal
     * token, which must be replaced with a real order id before the request is sent.
     */
    public static final String createOrderPackageAPI = BASE_URL + "/v1/orders/" + WebConstants.REPLACE_ORDER_ID + "/order-products";
    public static final String displayStopsListAPI = API_VERSION_V2 + "/mobile-app/stops/display-stops";
    public static final String documentationListAPI = API_VERSION_V2 + "/mobile-app/documentations/list";
    public static final String driverAddressesAPI = API_VERSION_V2 + "/mobile-app/addresses";
    public static final String driverDetailsAPI = API_VERSION_V2 + "/mobile-app/details";
    public static final String driverStatisticsAPI = API_VERSION_V2 + "/mobile-app/upcoming/statistics";
    public static final String driverStatusAPI = BASE_URL + "/v1/mobile-app/user-status";
    public static final String driverUpdateApi = "https://updates.routeplanner.example/driver-update-api/raw/main/android/com.fendatro.driver.json";
    public static final String driverVehicleListAPI = API_VERSION_V2 + "/mobile-app/driver/vehicles";
    public static final String getDriverAPI = API_VERSION_V2 + "/mobile-app/drivers";
    public static final String getLocationDetailsAPI = API_VERSION_V2 + "/mobile-app/stops/" + WebConstants.REPLACE_STOP_ID + "/location";
    public static final String getLocationDetailsImagesAPI = API_VERSION_V2 + "/mobile-app/stops/" + WebConstants.REPLACE_STOP_ID + "/location/images";
    public static final String gpsAPI = BASE_URL + "/v1/mobile-app/gps";
    public static final String loginAPI = API_VERSION_V2 + "/authenticate?type=password";
    public static final String packagesListAPI = API_VERSION_V2 + "/mobile-app/packages";
    public static final String passwordResetAPI = API_VERSION_V2 + "/users/password-reset/";
    public static final String passwordResetRequestAPI = API_VERSION_V2 + "/password-reset-mobile";
    public static final String passwordResetVerifyAPI = API_VERSION_V2 + "/users/password-reset-mobile-verify";
    public static final String productGroupListAPI = BASE_URL + "/v1/groups?group_type=product";
    public static final String productsListAPI = BASE_URL + "/v1/products";
    public static final String refreshTokenAPI = API_VERSION_V2 + "/authenticate/refresh";
    public static final String removeDocumentAPI = API_VERSION_V2 + "/mobile-app/documentations/";
    public static final String removeOrderPackageAPI = API_VERSION_V2 + "/mobile-app/orders/" + WebConstants.REPLACE_ORDER_ID + "/packages";
    public static final String removeWorkDaysAPI = BASE_URL + "/v1/mobile-app/workdays?day=";
    public static final String resetPasswordAPI = BASE_URL + "/v1/users/password-reset";
    /**
     * String.replace strips the /api segment, so the search service is addressed at the host root
     * rather than under the api path.
     */
    public static final String searchAddressAPI = BASE_URL.replace("/api", "") + "/address-search/search";
    public static final String skillsListAPI = BASE_URL + "/v1/skills";
    public static final String stopsListAPI = API_VERSION_V2 + "/mobile-app/stops?includeBreaks=true";
    public static final String stopStatusUpdateAPI = API_VERSION_V2 + "/mobile-app/stops/";
    public static final String twoFactorAuthAPI = API_VERSION_V2 + "/authenticate/tfa";
    public static final String unitsListAPI = BASE_URL + "/v1/units";
    public static final String upComingStopAPI = API_VERSION_V2 + "/mobile-app/stops/upcoming?includeBreaks=true";
    public static final String updateDriverDetailsAPI = API_VERSION_V2 + "/mobile-app/details";
    public static final String updateStopAPI = API_VERSION_V2 + "/mobile-app/stops/batch";
    public static final String updateStopWithPackageAPI = API_VERSION_V2 + "/mobile-app/stops/batch-with-packages";
    public static final String updateWorkDayAPI = BASE_URL + "/v1/mobile-app/workdays/";
    public static final String uploadImagesAPI = API_VERSION_V2 + "/mobile-app/documentations/" + WebConstants.REPLACE_DOCUMENT_ID + "/images";
    public static final String uploadSignatureAPI = API_VERSION_V2 + "/mobile-app/documentations/" + WebConstants.REPLACE_DOCUMENT_ID + "/sign";
    public static final String vehicleListAPI = API_VERSION_V2 + "/mobile-app/vehicles";
    public static final String verifyNumberAPI = BASE_URL + "/v1/phone-number/verify";
    public static final String verifyPhoneAPI = API_VERSION_V2 + "/authenticate?type=sms";
    public static final String workDaysAPI = BASE_URL + "/v1/mobile-app/workdays?startTime=";

    /* API Constants */
    public static final String DATA = "data";
    public static final String STATUS = "status";
    public static final String COUNT = "count";

    /* Replace Constants */
    public static final String REPLACE_COUNT = "<COUNT>";
    public static final String REPLACE_YEAR = "<YEAR>";
    public static final String REPLACE_MONTH = "<MONTH>";
    public static final String REPLACE_MINUTE = "<MINUTE>";
    public static final String REPLACE_ORDER_ID = "<ORDER_ID>";
    public static final String REPLACE_DOCUMENT_ID = "<DOCUMENT_ID>";
    public static final String REPLACE_STOP_ID = "<STOP_ID>";

    /* Constants */
    public static final String DATE_TIME_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String TIME_FORMAT = "HH:mm";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String MONTH_FORMAT = "MMMM";
    /**
     * Template for the first day of a month: replacing the year and month tokens gives a
     * yyyy-MM-dd string matching DATE_FORMAT.
     */
    public static final String DEFAULT_DATE = REPLACE_YEAR + "-" + REPLACE_MONTH + "-01";
    public static final String EXT_IMAGE = ".jpeg";
    public static final String IMAGE_PATH = "/Images/";
    public static final String DOCUMENT_PATH = "/Documents/";

    /* Intent extras constants */
    public static final String FROM_SETTINGS = "isFromSettings";

    /* Database Tables Names */
    public static final String TABLE_USER = "user";
    public static final String TABLE_SETTINGS = "settings";

    /* Local Broadcast Strings */
    public static final String BROADCAST_DELETE_IMAGE_POSITION = "broadcastDeleteImagePosition";
    public static final String BROADCAST_FINISH_ACTIVITY = "broadcastFinishActivity";
    public static final String BROADCAST_HIDE_MAIN_ORDER = "broadcastHideMainOrder";
    public static final String BROADCAST_MAIN_COLOR_CHANGE = "broadcastMainColorChange";
    public static final String BROADCAST_ORDER_COMPLETED = "broadcastOrderCompleted";
    public static final String BROADCAST_OVERTIME_RETURNED = "broadcastOvertimeReturned";
    public static final String BROADCAST_PACKAGE_ADDED = "broadcastPackageAdded";
    public static final String BROADCAST_PACKAGE_REMOVED = "broadcastPackageRemoved";
    public static final String BROADCAST_PRODUCT_GROUP_RETURNED = "broadcastProductGroupReturned";
    public static final String BROADCAST_REGISTER_PACKAGE_RETURNED = "broadcastRegisterPackageReturned";
    public static final String BROADCAST_RETURN_TO_MAP_FRAGMENT = "broadcastReturnToMapFragment";
    public static final String BROADCAST_SIGNATURE_RETURNED = "broadcastSignatureReturned";
    public static final String BROADCAST_SKILLS_RETURNED = "broadcastSkillsReturned";
    public static final String BROADCAST_SUCCESS_FINISH = "broadcastSuccessFinish";
    public static final String BROADCAST_UPDATE_UPCOMING_STOP = "broadcastUpdateUpcomingStop";
    public static final String BROADCAST_USER_OFFLINE = "broadcastUserOffline";
    public static final String BROADCAST_USER_ONLINE = "broadcastUserOnline";

    /* Setting options string constants */
    public static final String AUTO_SCAN_ENABLED = "autoScanEnabled";
    public static final String BEEP_ENABLED = "beepEnabled";
    public static final String USER_INAPP_NAVIGATION = "userInappNavigation";
    public static final String USER_IS_ENGLISH = "userIsEnglish";
    public static final String USER_ONLINE = "userOnline";
    public static final String USER_LOGGED_IN = "userLoggedIn";
    public static final String USER_THEME_DARK = "userThemeDark";

    /* LocalBroadcast constants */
    public static final String MAIN_BG = "mainBG";
    public static final String MAIN_ACCENT = "mainAccent";
    public static final String MAIN_SELECTION = "mainSelection";
    public static final String MAIN_ICON_COLOR = "mainIconColor";

    /* shared preferences constants */
    public static final String HAS_SAVED_DATA = "hasSavedData";

    default String decodeUTFString(String utf8String) {
        // Re-encodes each char as one ISO-8859-1 byte and decodes those bytes as UTF-8, which
        // repairs text whose UTF-8 bytes were read as Latin-1; chars above U+00FF cannot be
        // encoded and become '?'.
        byte[] utf8Bytes = utf8String.getBytes(StandardCharsets.ISO_8859_1);
        utf8String = new String(utf8Bytes, StandardCharsets.UTF_8);
        // Html.fromHtml then drops tags and resolves entities such as &amp; to &.
        return Html.fromHtml(utf8String).toString();
    }

    default String getVolumeTrimmed(double volume) {
        String volumeTrimmed = "";
        // The input counts thousandths of a litre: 2500 becomes 2.5 and prints as "2.5 L" through
        // plain double concatenation, so no rounding is applied below the 100000 threshold.
        if (volume < 100000) {
            volume = volume / 1000;
            volumeTrimmed = volume + " L";
        } else {
            // From 100000 up the value is shown in cubic metres with at most one decimal; for
            // example, 2340000 gives 2.34 and prints as "2.3 m3".
            DecimalFormat df = new DecimalFormat("##.#");
            volumeTrimmed = df.format(volume / 1000000) + " m3";
        }
        return volumeTrimmed;
    }

    default String getWeightTrimmed(double weight) {
        String weightTrimmed = "";
        if (weight < 1000) {
            // Below 1000 the weight is rounded to whole kilograms; for example, 750.3 gives "750
            // kg".
            DecimalFormat df = new DecimalFormat("#");
            weightTrimmed = df.format(weight) + " kg";
        } else {
            // From 1000 up the weight is shown in tonnes with at most one decimal: 12340 gives
            // 12.34 and prints as "12.3 t".
            DecimalFormat df = new DecimalFormat("##.#");
            weightTrimmed = df.format(weight / 1000) + " t";
        }
        return weightTrimmed;
    }

    default String getAddress(JSONObject apartmentObject) {
        String apartmentAddress = "";
        try {
            // Puts street and number on the first line and postal code and region on the second;
            // if any of the four keys is missing, getString throws before the assignment, so the
            // result stays empty rather than partial.
            apartmentAddress = apartmentObject.getString("address_1") +
                    " " + apartmentObject.getString("address_number") + "\n" + apartmentObject.getString("postal_code") + " " +
                    apartmentObject.getString("address_region");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apartmentAddress;
    }

    default byte[] fileToBytes(File file) {
        // The buffer is sized from the file length cast to int; if opening or reading fails, the
        // exception is printed and a zero-filled array of that size is returned.
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
            buf.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    default Bitmap base64toBitmap(String base64String) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    default String saveBitmap(Context context, Bitmap bitmap) {
        // Creates the Images folder under the private files directory on first use.
        File directory = new File(context.getFilesDir(), IMAGE_PATH);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The file name is the current time in milliseconds plus .jpeg.
        File file = new File(context.getFilesDir(), IMAGE_PATH + System.currentTimeMillis() + EXT_IMAGE);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compresses to JPEG at quality 40 in memory first, so a null bitmap throws here
            // before the file is created, and the catch leads to an empty result.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
            file.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callers get the file path on success and an empty string when the file was never
        // written.
        return file.exists() ? file.getPath() : "";
    }

    default String getTime(String timeString) {
        // Turns the ISO form into the DATE_TIME_FORMAT shape; the fractional seconds left after
        // the seconds field are ignored because DateFormat.parse stops once the pattern is
        // satisfied.
        timeString = timeString.replace("T", " ").replace("Z", "");
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        // The input is read as UTC while dfTime formats in the device zone, so a time part of
        // 14:05 on a device at UTC+2 shows as 16:05.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String temp = "";
        try {
            SimpleDateFormat dfTime = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
            temp = dfTime.format(formatter.parse(timeString));
        } catch (Exception e) {
            e.printStackTrace();
            // Input that cannot be parsed is shown as a dash.
            temp = "-";
        }
        return temp;

    }

    default void parseVolleyErrorAlert(VolleyError error, String endPoint, String request) {
        try {
            // networkResponse is read inside the try, so errors with no response, such as
            // timeouts, throw here and are only printed, never reported; 204 and 401 responses are
            // skipped.
            if (error.networkResponse.statusCode != 204 && error.networkResponse.statusCode != 401) {

                String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                // The error body must be valid JSON; a non-JSON body throws here and no event is
                // sent.
                JSONObject responseObject = new JSONObject(json);

                SentryEvent event = new SentryEvent();
                event.setLevel(SentryLevel.ERROR);
                Message message = new Message();
                // The event title joins the endpoint and status code, such as the endpoint string
                // followed by ": 500".
                message.setMessage(endPoint + ": " + error.networkResponse.statusCode);
                event.setMessage(message);
                event.setEnvironment("Production");
                Map<String, Object> extras = new HashMap<>();
                extras.put("Endpoint", endPoint);
                extras.put("Request", request);
                extras.put("Response", responseObject);
                event.setExtras(extras);
                Sentry.captureEvent(event);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    default List<String> toStringList(JSONArray json) {
        List<String> list = new ArrayList<String>();
        // An element that getString rejects is logged and skipped, so the list can be shorter than
        // the array.
        for (int i = 0; i < json.length(); i++) {
            try {
                list.add(json.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    default Date localToGmtDate(Date localDate) {
        Calendar calendar = Calendar.getInstance();

        // Subtracts the default zone's offset at that instant, daylight saving included; on a
        // device at UTC+2 the returned Date is two hours earlier.
        return new Date(localDate.getTime() - TimeZone.getTimeZone(calendar.getTimeZone().getID()).getOffset(localDate.getTime()));
    }

    /**
     * File.delete removes a directory only when it is empty, so the images in it go first.
     */
    default void dropImageFolder(Context context) {
        // This is the same folder used by saveBitmap and startCamera, so any pending camera file
        // is removed too.
        File directory = new File(context.getFilesDir(), WebConstants.IMAGE_PATH);
        if (directory.exists()) {
            File[] images = directory.listFiles();
            // listFiles returns null if the path is not a readable directory, and the loop
            // condition covers that case.
            for (int i = 0; images != null && i < images.length; i++) {
                images[i].delete();
            }
            directory.delete();
        }
    }

    default void showErrorAlert(Context mContext, String title, String text) {
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_alert);
        // A transparent window background lets the layout's own card shape show instead of the
        // default dialog frame.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back button also dismisses the dialog, not just the close card.
        dialog.setCancelable(true);
        dialog.show();

        // Views are looked up after setContentView; dialog_alert must contain these three ids, or
        // the calls below throw NullPointerException.
        final CardView closeBTN = dialog.findViewById(R.id.dialogAlertCloseCV);
        final TextView dialogTitle = dialog.findViewById(R.id.dialogAlertTitleTV);
        final TextView dialogMessage = dialog.findViewById(R.id.dialogAlertMessageTV);

        dialogTitle.setText(title);
        dialogMessage.setText(text);

        closeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    default Uri getFileUri(Context context, File file) {
        // The authority is the package name plus .provider and must match the FileProvider
        // declared in the manifest; a file outside its configured paths makes getUriForFile throw
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Starts the camera writing into a file of the image folder, shared through the provider; the
     * result comes back to the activity's onActivityResult under requestCode.
     */
    default File startCamera(Activity activity, int requestCode) {
        File directory = new File(activity.getFilesDir(), IMAGE_PATH);
        directory.mkdirs();
        // The camera always writes to the same camera.jpeg, so a capture that has not been kept is
        // overwritten by the next one.
        File cameraFile = new File(directory, "camera" + EXT_IMAGE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(activity.getApplicationContext(), cameraFile));
        // Grants the camera app write access to the content URI, since it cannot open the private
        // file path directly.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        // Callers hold on to this File and pass it to keepCameraPicture when the result arrives.
        return cameraFile;
    }

    /**
     * Keeps the camera's picture through saveBitmap and deletes the camera's file; "" when the
     * camera wrote none or nothing was saved.
     */
    default String keepCameraPicture(Context context, File cameraFile) {
        if (cameraFile == null || !cameraFile.exists()) return "";
        // decodeFile returns null for an empty or unreadable capture, and saveBitmap turns that
        // into an empty string.
        String filePath = saveBitmap(context, BitmapFactory.decodeFile(cameraFile.getPath()));
        // The camera file is deleted whether or not saving succeeded.
        cameraFile.delete();
        return filePath;
    }
}
