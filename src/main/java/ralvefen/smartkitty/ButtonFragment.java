/*
 * The fragment's arguments bundle carries serial, name and online flag, so it must be made through
 * newInstance and gets its values back after being recreated; the host activity must implement
 * ButtonListener, as the click handler casts to it.
 */
package ralvefen.smartkitty;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import gbp.smartkitty.R;

/**
 * One box in the list: a button with its name, drawn apart when the box is online. A tap tells
 * the activity which serial was chosen.
 */
public class ButtonFragment extends Fragment {

    public interface ButtonListener {
        void onSerialClicked(String serialId);
    }

    private static final String ARG_SERIAL_ID = "serialId";
    private static final String ARG_NAME = "name";
    private static final String ARG_ONLINE = "online";

    public static ButtonFragment newInstance(String serialId, String name, boolean online) {
        Bundle args = new Bundle();
        args.putString(ARG_SERIAL_ID, serialId);
        args.putString(ARG_NAME, name);
        args.putBoolean(ARG_ONLINE, online);
        ButtonFragment fragment = new ButtonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so the click listener reads the serial from the same bundle at tap time.
        final Bundle args = getArguments();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        Button button = (Button) inflater.inflate(R.layout.fragment_button, container, false);
        button.setText(args.getString(ARG_NAME));
        button.setActivated(args.getBoolean(ARG_ONLINE));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ButtonListener) getActivity()).onSerialClicked(args.getString(ARG_SERIAL_ID));
            }
        });
        return button;
    }
}
