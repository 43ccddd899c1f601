/*
 * Robolectric tests for the notes of stop 201 (order 5001), run against the fake backend.
 * notesScreen opens AddNoteActivity for that stop as a delivery and waits until both of its lists
 * are filled. Each test then takes one kind of note through its form: damage, waiting time, no one
 * there, unable to handle, or archiving. Every Done tap is expected to raise the alert for the
 * first field still missing, so the order of the type, sign and click steps matters. At the end,
 * each test reads the stored note back through lastNote. The last test opens PickDriverActivity
 * directly with a signature file it prepares itself.
 */
package com.fendatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J34 (a stop's notes) and J44–J47, started from the notes screen of stop 201 (order 5001). */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest extends JobTestBase {

    /**
     * notesShown is the number of notes the backend holds, 1 in the fixture or 2 once a test adds
     * one. Exactly one stop row is expected for stop 201.
     */
    private AddNoteActivity notesScreen(int notesShown) {
        AddNoteActivity activity = Host.launch(AddNoteActivity.class,
                new Intent(app, AddNoteActivity.class).putExtra("stop_ids", "[201]").putExtra("isDelivery", true));
        RecyclerView notes = activity.findViewById(R.id.activityAddNoteNotesRV);
        RecyclerView stops = activity.findViewById(R.id.activityAddNoteStopsRV);
        idleUntil(() -> notes.getAdapter().getItemCount() == notesShown && stops.getAdapter().getItemCount() == 1);
        return activity;
    }

    private JSONObject lastNote() throws Exception {
        // The last entry of the backend's notes array is taken as the note the test has just sent.
        return notes().getJSONObject(notes().length() - 1);
    }

    @Test
    public void notesScreenListsNotesAndOpensTheNoteScreens() {
        AddNoteActivity activity = notesScreen(1);
        row(activity.findViewById(R.id.activityAddNoteNotesRV), 0).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(NoteDetailsActivity.class.getName(), details.getComponent().getClassName());
        // 7001 is the id of the fixture's only note.
        assertTrue(details.getStringExtra("data").contains("7001"));

        click(activity, R.id.activityAddNoteNoOneThereTV);
        Intent delay = shadowOf(app).getNextStartedActivity();
        assertEquals(NoteDelayStopActivity.class.getName(), delay.getComponent().getClassName());
        // The delay screen gets the order id of the ticked stop, 5001.
        assertEquals("[5001]", delay.getStringExtra("data"));

        // With the stop unticked the note is about no order.
        row(activity.findViewById(R.id.activityAddNoteStopsRV), 0).performClick();
        click(activity, R.id.activityAddNoteWaitingTimeTV);
        // Once the only stop is unticked, the waiting-time screen gets an empty order list.
        assertEquals("[]", shadowOf(app).getNextStartedActivity().getStringExtra("data"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the pictures as a phone does
    public void damageNoteNeedsACommentAndIsSentWithItsPicture() throws Exception {
        AddNoteActivity activity = notesScreen(1);
        click(activity, R.id.activityAddNoteDamageTV);
        click(activity, R.id.activityAddNoteDoneCV);
        // A damage note without a comment is refused, and the note count below shows nothing was
        // posted.
        assertEquals(app.getString(R.string.please_enter_some_description), Host.alertMessage());
        assertEquals(1, notes().length());

        // The first cell of the image grid is the chooser that takePhoto answers.
        row(activity.findViewById(R.id.activityAddNoteImagesRV), 0).findViewById(R.id.itemGridImageChooseCV).performClick();
        takePhoto(activity);
        type(activity, R.id.activityAddNoteCommentET, "Crushed box");
        click(activity, R.id.activityAddNoteDoneCV);
        idleUntil(activity::isFinishing);
        JSONObject note = lastNote();
        assertEquals("damage", note.getString("type"));
        assertEquals("Crushed box", note.getString("comment"));
        // The single picture is attached under the note's first ids entry.
        assertEquals(1, note.getJSONArray("ids").getJSONObject(0).getJSONArray("images").length());
    }

    @Test
    public void shortWaitIsSignedWithoutReplan() throws Exception {
        AddNoteActivity notes = notesScreen(1);
        click(notes, R.id.activityAddNoteWaitingTimeTV);
        Activity waiting = Host.startNextActivity();
        click(waiting, R.id.activityNoteAddTimeDoneCV);
        // The alerts come in a fixed order: description first, then approver, then signature.
        assertEquals(app.getString(R.string.please_enter_some_description), Host.alertMessage());
        type(waiting, R.id.activityNoteAddTimeDescET, "Gate closed");
        click(waiting, R.id.activityNoteAddTimeDoneCV);
        assertEquals(app.getString(R.string.please_enter_approved_by), Host.alertMessage());
        type(waiting, R.id.activityNoteAddTimeNameET, "Kari");
        // Fourteen minutes is below the fifteen at which the next test is asked to replan.
        type(waiting, R.id.activityNoteAddTimeWaitingMinuteET, "14");
        click(waiting, R.id.activityNoteAddTimeDoneCV);
        assertEquals(app.getString(R.string.please_sign), Host.alertMessage());
        click(waiting, R.id.activityNoteAddTimeTapSignTV);
        sign();
        click(waiting, R.id.activityNoteAddTimeDoneCV);
        idleUntil(waiting::isFinishing);
        JSONObject note = lastNote();
        assertEquals("waiting_time", note.getString("type"));
        assertEquals(14, note.getInt("time_in_minutes"));
        assertEquals("Kari", note.getJSONArray("ids").getJSONObject(0).getJSONArray("signatures").getJSONObject(0).getString("signee_name"));
        // After a short wait only the waiting screen closes; the notes screen stays open.
        assertFalse(notes.isFinishing());
    }

    @Test
    public void waitOfFifteenMinutesAsksToReplanAndLeavesTheStop() throws Exception {
        AddNoteActivity notes = notesScreen(1);
        click(notes, R.id.activityAddNoteWaitingTimeTV);
        Activity waiting = Host.startNextActivity();
        type(waiting, R.id.activityNoteAddTimeDescET, "Queue");
        type(waiting, R.id.activityNoteAddTimeNameET, "Kari");
        type(waiting, R.id.activityNoteAddTimeWaitingMinuteET, "15");
        click(waiting, R.id.activityNoteAddTimeTapSignTV);
        sign();
        click(waiting, R.id.activityNoteAddTimeDoneCV);
        // At fifteen minutes, Done first shows the replan dialog and posts nothing yet, so the
        // count is still 1.
        assertEquals(1, notes().length());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogAlertRePlanStopCV).performClick();
        // Choosing replan posts the note and also closes the notes screen behind it.
        idleUntil(notes::isFinishing);
        assertEquals(15, lastNote().getInt("time_in_minutes"));
    }

    @Test
    public void noOneThereIsSignedWithReturnToDepot() throws Exception {
        AddNoteActivity notes = notesScreen(1);
        click(notes, R.id.activityAddNoteNoOneThereTV);
        Activity delay = Host.startNextActivity();
        type(delay, R.id.activityNoteDelayStopDescET, "Closed");
        type(delay, R.id.activityNoteDelayStopNameET, "Per");
        // Two taps on hour-up, which the stored note records as 120 minutes.
        click(delay, R.id.activityNoteDelayStopHourUpCV);
        click(delay, R.id.activityNoteDelayStopHourUpCV);
        // Toggles return to depot, which the note carries as return_to_terminal true.
        click(delay, R.id.activityNoteDelayStopReturnCV);
        click(delay, R.id.activityNoteDelayStopDoneCV);
        // Description, name and time are all set, so only the signature is missing.
        assertEquals(app.getString(R.string.please_sign), Host.alertMessage());
        click(delay, R.id.activityNoteDelayStopTapSignTV);
        sign();
        click(delay, R.id.activityNoteDelayStopDoneCV);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogAlertRePlanStopCV).performClick();
        idleUntil(notes::isFinishing);
        JSONObject note = lastNote();
        assertEquals("no_one_there", note.getString("type"));
        assertEquals(120, note.getInt("time_in_minutes"));
        assertTrue(note.getBoolean("return_to_terminal"));
        assertEquals("Per", note.getJSONArray("ids").getJSONObject(0).getJSONArray("signatures").getJSONObject(0).getString("signee_name"));
    }

    @Test
    public void onlyOwnNotesCanBeArchived() throws Exception {
        // Adds a second note for order 5001 created by user 42; the test expects it to appear in
        // row 0, above the fixture's note.
        backend.update(store -> store.data.getJSONArray("notes").put(new JSONObject("{\"id\": 7002, \"type\": \"comment\", \"comment\": \"Ring twice\","
                + " \"created_by\": \"42\", \"location_name\": \"Grønland Apotek\", \"created_at\": \"2024-01-01T10:00:00Z\","
                + " \"ids\": [{\"documentation_id\": 7002, \"order_id\": 5001, \"signatures\": [], \"images\": []}]}")));
        AddNoteActivity notes = notesScreen(2);
        RecyclerView list = notes.findViewById(R.id.activityAddNoteNotesRV);

        row(list, 0).performClick();
        Activity others = Host.startNextActivity();
        // The archive button is hidden on a note created by someone else.
        assertEquals(View.GONE, others.findViewById(R.id.activityNoteDetailsArchiveCV).getVisibility());

        row(list, 1).performClick();
        Activity own = Host.startNextActivity();
        assertEquals(View.VISIBLE, own.findViewById(R.id.activityNoteDetailsArchiveCV).getVisibility());
        click(own, R.id.activityNoteDetailsArchiveCV);
        idleUntil(own::isFinishing);
        // Archiving removes the driver's own note from the backend, which brings the count back to
        // 1.
        assertEquals(1, notes().length());
    }

    @Test
    public void unableToHandleIsHandedToAnotherDriver() throws Exception {
        AddNoteActivity notes = notesScreen(1);
        click(notes, R.id.activityAddNoteUnableTV);
        type(notes, R.id.activityAddNoteCommentET, "Too heavy");
        click(notes, R.id.activityAddNoteDoneCV);
        // With a comment given, this form next asks for the signee name and then for a signature.
        assertEquals(app.getString(R.string.please_enter_signee_name), Host.alertMessage());
        type(notes, R.id.activityAddNoteSigneeET, "Anne");
        click(notes, R.id.activityAddNoteDoneCV);
        assertEquals(app.getString(R.string.please_sign), Host.alertMessage());
        click(notes, R.id.activityAddNoteTapSignTV);
        sign();
        click(notes, R.id.activityAddNoteDoneCV);

        // Done on a signed unable-to-handle note opens the driver picker instead of posting.
        Activity pick = Host.startNextActivity();
        RecyclerView drivers = pick.findViewById(R.id.activityPickDriverRV);
        idleUntil(() -> drivers.getAdapter().getItemCount() > 0);
        click(pick, R.id.activityPickDriverDoneCV);
        // Done with no driver picked only raises an alert.
        assertEquals(app.getString(R.string.pick_driver_msg), Host.alertMessage());
        // The last driver row is picked, which is the driver the note assigns, id 43.
        row(drivers, drivers.getAdapter().getItemCount() - 1).findViewById(R.id.itemListCheckDriverMainLL).performClick();
        click(pick, R.id.activityPickDriverDoneCV);
        idleUntil(notes::isFinishing);
        JSONObject note = lastNote();
        assertEquals("unable_to_handle", note.getString("type"));
        assertEquals("43", note.getString("assign_to_driver_id"));
        assertEquals("Anne", note.getJSONArray("ids").getJSONObject(0).getJSONArray("signatures").getJSONObject(0).getString("signee_name"));
    }

    @Test
    public void failedSignatureUploadIsToldToTheDriver() throws Exception {
        File signature = new File(app.getFilesDir(), "signature.jpeg");
        // Three arbitrary bytes are enough for the signature file to exist for the upload step.
        Files.write(signature.toPath(), new byte[]{1, 2, 3});
        Activity pick = Host.launch(PickDriverActivity.class, new Intent(app, PickDriverActivity.class).putExtra("signee", "Anne")
                .putExtra("image", signature.getPath()).putExtra("data", "{\"type\": \"unable_to_handle\", \"comment\": \"Too heavy\", \"orders\": [5001]}"));
        RecyclerView drivers = pick.findViewById(R.id.activityPickDriverRV);
        idleUntil(() -> drivers.getAdapter().getItemCount() > 0);
        row(drivers, 0).findViewById(R.id.itemListCheckDriverMainLL).performClick();
        pick.findViewById(R.id.activityPickDriverDoneCV).performClick();
        // Polls on the test thread for up to 500 × 10 ms, about five seconds, until the backend
        // holds a second note.
        for (int i = 0; i < 500 && notes().length() < 2; i++) Thread.sleep(10); // the note is made; its signature upload then meets an expired token
        backend.expireTokens();
        idleUntil(pick::isFinishing);
        // The note is kept, but the driver is told by a toast that the signature was not sent.
        assertEquals(app.getString(R.string.signature_not_sent), ShadowToast.getTextOfLatestToast());
    }
}
