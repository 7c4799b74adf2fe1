/*
 * SeekBar listener that fans each event out to every listener added, letting one SeekBar feed
 * several handlers through its single listener slot.
 */
package com.priroren.zdownload.widget;

import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

class SeekBarListenerList implements SeekBar.OnSeekBarChangeListener {

/**
 * Listeners are called in the order added; adding the same one twice calls it twice, and there is
 * no removal.
 */
private List<SeekBar.OnSeekBarChangeListener> listeners = new ArrayList<>();

public SeekBarListenerList() {}

public void addListener(SeekBar.OnSeekBarChangeListener listener) {
        listeners.add(listener);
        }

@Override
public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        for (SeekBar.OnSeekBarChangeListener listener : listeners) {
            listener.onProgressChanged(seekBar, i, b);
            }
        }

@Override
public void onStartTrackingTouch(SeekBar seekBar) {
        for (SeekBar.OnSeekBarChangeListener listener : listeners) {
            listener.onStartTrackingTouch(seekBar);
            }
        }

@Override
public void onStopTrackingTouch(SeekBar seekBar) {
        for (SeekBar.OnSeekBarChangeListener listener : listeners) {
            listener.onStopTrackingTouch(seekBar);
            }
        }
        }
