package com.dramenia.pigeon.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dramenia.pigeon.R;

/**
 * Network error view with a retry button, shown in a screen's container by
 * BaseActivity.showNetworkErrorFragment. The activity must implement NetworkErrorListener.
 */
public class NetworkErrorFragment extends Fragment {

    public interface NetworkErrorListener {
        void reloadListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view to the container.
        View view = inflater.inflate(R.layout.fragment_network_error, container, false);
        // getActivity() is cast on each click, so an activity without NetworkErrorListener fails
        // only when retry is pressed.
        view.findViewById(R.id.btn_reload).setOnClickListener(
                v -> ((NetworkErrorListener) getActivity()).reloadListener());
        return view;
    }
}
