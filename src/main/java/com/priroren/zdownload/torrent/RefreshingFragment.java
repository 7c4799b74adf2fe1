/*
 * Shows a piece map for the torrent whose hash comes in the fragment arguments, and redraws it
 * every two seconds while the fragment is resumed. onCreate reads the hash and onCreateView builds
 * the PieceMapView with it. onResume starts a Timer whose ticks post refresh onto the main thread
 * through a Handler, and onPause cancels that timer.
 */
package com.priroren.zdownload.torrent;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priroren.zdownload.ui.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

public class RefreshingFragment extends BaseFragment {
    PieceMapView contentView;
    private Timer timer;
    protected String hash;

    private void startRefresh() {
        // The Handler binds to the calling thread, which is the main thread in onResume, so
        // refresh runs there rather than on the Timer's own thread.
        final Handler handler = new Handler();
        // Any earlier timer is cancelled first, so a repeated onResume does not leave two
        // schedules running.
        stopRefresh();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With no hash the refresh is skipped; this exception and anything
                            // refresh throws are swallowed by the catch below.
                            if (hash == null) {
                                throw new NullPointerException();
                            }
                            refresh();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 0, 2000);
    }

    private void stopRefresh() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void onHashLoaded() {
    }

    void refresh() {
        contentView.clearPieces();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            hash = getArguments().getString("hash");
        } catch (Exception e) {
        }
        onHashLoaded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = new PieceMapView(getActivity(), hash);
        return contentView;
    }

    @Override
    public void onPause() {
        stopRefresh();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefresh();
    }
}
