/*
 * Records one voice clip per outcome button, writing each to a 3GP file named after the button's
 * tag in the app's files directory. A click on any record button starts a recording when none runs
 * and stops the current one otherwise, so only one MediaRecorder exists at a time and the recorder
 * field is null when idle. Stopping writes a boolean under the clip's name in the "MyPreferences"
 * preferences saying whether the clip was saved, and onStop stops any recording left running.
 */
package fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import common.R;
import common.Utils;

import java.io.IOException;

/**
 * Records the person's voice for each outcome, to be played instead of the app's own sound.
 */
public class RecordVoiceFragment extends Fragment {

    /**
     * The grant result is not used: once the permission is granted, the user presses the record
     * button again to start.
     */
    private final ActivityResultLauncher<String> askMicrophone = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> { });

    /**
     * Non-null exactly while a recording runs; onRecordClick and onStop both test it to decide
     * whether to stop.
     */
    private MediaRecorder recorder;

    /**
     * The name of the clip being recorded, which is also its flag in the preferences.
     */
    private String recording;

    public RecordVoiceFragment() {
        super(R.layout.fragment_record_voice);
    }

    public static RecordVoiceFragment newInstance() {
        return new RecordVoiceFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // All four buttons share one handler; the clip to record comes from each button's tag, not
        // from its id.
        for (int id : new int[]{R.id.record_left, R.id.record_right, R.id.record_far_left, R.id.record_far_right}) {
            view.findViewById(id).setOnClickListener(this::onRecordClick);
        }
        // Removing the fragment takes it through onStop, which ends a recording still under way.
        view.findViewById(R.id.close_button).setOnClickListener(v ->
                getParentFragmentManager().beginTransaction().remove(this).commit());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends a running recording when the fragment leaves the screen, so the microphone is let
        // go and the clip's flag is still written.
        if (recorder != null) stopRecording();
    }

    /**
     * Starts recording the clip that the button's tag names, or stops the one under way.
     */
    private void onRecordClick(View button) {
        // Any of the buttons stops the current recording, even one other than the button that
        // started it; the clip stopped is still the one named in recording.
        if (recorder != null) {
            stopRecording();
            return;
        }
        // Without the microphone permission this press only asks for it and records nothing.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askMicrophone.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        // A tag of recordingLeft writes <filesDir>/recordingLeft.3gp and later sets the preference
        // flag recordingLeft.
        recording = (String) button.getTag();
        recorder = new MediaRecorder();
        // MediaRecorder needs source, then output format, then encoder, then output file, all
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(requireContext().getFilesDir() + "/" + recording + ".3gp");
        try {
            recorder.prepare();
            recorder.start();
            Utils.showToast(requireContext(), getString(R.string.recording));
        } catch (IOException e) {
            // Released and cleared so the next press starts afresh; no preference flag is written
            // for this attempt.
            recorder.release();
            recorder = null;
            Utils.showToast(requireContext(), "Error! Unable to record");
        }
    }

    private void stopRecording() {
        boolean saved = true;
        try {
            // stop throws a RuntimeException when no audio was captured; catching it lets the
            // release below still run.
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio was captured: the clip was not written.
            saved = false;
        }
        // Released on both paths, so a failed stop still frees the recorder and clears the field.
        recorder.release();
        recorder = null;
        // A failed stop writes false, which replaces a true flag left by an earlier good clip of
        // the same name.
        requireContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean(recording, saved)
                .apply();
        Utils.showToast(requireContext(), saved ? getString(R.string.recording_saved) : "Error! Unable to record");
    }
}
