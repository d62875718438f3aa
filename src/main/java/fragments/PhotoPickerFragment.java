package fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import common.R;

/**
 * Takes the person's name and has the system's picker choose their photo.
 */
public class PhotoPickerFragment extends Fragment {

    public interface Listener {
        /**
         * The picked photo, or null when none was picked, with the name typed, maybe empty.
         */
        void onPhotoSelected(Uri uri, String displayText);
    }

    private EditText nameInput;

    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> ((Listener) requireActivity()).onPhotoSelected(uri, nameInput.getText().toString().trim()));

    public PhotoPickerFragment() {
        super(R.layout.fragment_photo_picker);
    }

    public static PhotoPickerFragment newInstance() {
        return new PhotoPickerFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        nameInput = view.findViewById(R.id.name_input);
        view.findViewById(R.id.pick_photo_button).setOnClickListener(v -> pickImage.launch("image/*"));
    }
}
