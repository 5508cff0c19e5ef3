/*
 * Checks sound and video recording from the prompter screen under Robolectric, with no real
 * microphone or camera. Each test grants or withholds permissions, clicks the mic or camera
 * button, works the dialog that opens, and then reads the activity's private mediaRecorder field
 * through the inherited field helper. The MediaRecorder shadow exposes the source, format, output
 * path and state that the activity set, so a test can follow one recorder from its start to its
 * release. The shown icon and the latest toast confirm each state change.
 */
package com.sylefen.prompter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends FreshState {
    /**
     * Reads the field by reflection, so a rename of mediaRecorder in MainActivity fails every test
     * here at run time, not at compile time.
     */
    static MediaRecorder recorder(MainActivity activity) throws Exception {
        return (MediaRecorder) field(activity, MainActivity.class, "mediaRecorder");
    }

    /**
     * Compares constant states rather than drawables: each getDrawable call returns a new
     * instance, but instances loaded from one resource share a constant state, so equal states
     * mean the button shows that resource.
     */
    static boolean shows(MainActivity activity, int button, int drawable) {
        return activity.getResources().getDrawable(drawable).getConstantState()
                .equals(((ImageButton) activity.findViewById(button)).getDrawable().getConstantState());
    }

    @Test
    public void recordSound() throws Exception {
        // Granted before start so the click goes straight to the record dialog;
        // aRefusedPermissionRecordsNothing covers the request path taken without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MainActivity activity = start("Text\n");
        click(activity, R.id.micButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("audiorecord", ((android.widget.EditText) dialog.findViewById(R.id.nom_fic_record)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.sound_format_spinner)).setSelection(1);
        // Spinner position 1 must give ADTS AAC output with a .aac name, so reordering the format
        // list breaks the next two assertions.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowMediaRecorder shadow = shadowOf(recorder(activity));
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, shadow.getOutputFormat());
        assertEquals(MainActivity.getRecordingDirectory() + "/audiorecord.aac", shadow.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertTrue(shows(activity, R.id.micButton, R.drawable.ic_mic_off_24dp));
        assertEquals(activity.getString(R.string.record_started), ShadowToast.getTextOfLatestToast());

        // A second click while recording stops it: the recorder must reach the released state and
        // the field must go back to null, which is how the third click knows to open the dialog
        // again.
        click(activity, R.id.micButton);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertNull(recorder(activity));
        assertEquals(activity.getString(R.string.record_stopped), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(activity, R.id.micButton, R.drawable.ic_mic_24dp));

        click(activity, R.id.micButton);
        // The neutral button leaves the dialog without recording, so no recorder may be created.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertNull(recorder(activity));
    }

    @Test
    public void aRefusedPermissionRecordsNothing() throws Exception {
        MainActivity activity = start("Text\n");
        click(activity, R.id.micButton);
        // The request code must match the one passed back on the next line; the activity only acts
        // on a result carrying that code.
        assertEquals(444, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(444, new String[] {android.Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("RECORD_AUDIO Denied", ShadowToast.getTextOfLatestToast());
        // The dialog still opens after the refusal, but confirming it must not create a recorder.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(recorder(activity));
    }

    @Test
    public void recordVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        // Registers cameras 0 and 1, with facing equal to the id (0 is back, 1 is front), each
        // with a high-quality profile, so the app can open and configure either one.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                            MediaRecorder.VideoEncoder.H264, 1000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
        MainActivity activity = start("Text\n");
        click(activity, R.id.camButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.camchoice_spinner).getVisibility());
        // The preview is shown as soon as the dialog opens, before any camera is chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        ((Spinner) dialog.findViewById(R.id.camchoice_spinner)).setSelection(1);
        // Choosing spinner position 1 must open the back-facing camera, id 0, so the spinner's
        // order does not follow the camera ids.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowMediaRecorder shadow = shadowOf(recorder(activity));
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadow.getVideoSource());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadow.getAudioSource());
        assertEquals(MainActivity.getRecordingDirectory() + "/videorecord.mp4", shadow.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shows(activity, R.id.camButton, R.drawable.ic_videocam_off_24dp));

        click(activity, R.id.camButton);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // Stopping must hide the preview again, besides releasing the recorder.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(activity.getString(R.string.record_stopped), ShadowToast.getTextOfLatestToast());
    }
}
