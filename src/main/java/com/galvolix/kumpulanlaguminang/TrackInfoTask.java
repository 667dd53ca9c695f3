package com.galvolix.kumpulanlaguminang;

import android.os.AsyncTask;

// SKELETON: the track info helper fills it in.
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
