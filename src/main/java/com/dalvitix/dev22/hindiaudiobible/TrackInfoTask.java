package com.dalvitix.dev22.hindiaudiobible;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (MetadataFetchTask, AssetInfoTask, RemoteFetchTask), so
 * that a screen's one task field holds whichever runs and can cancel it. A cancelled task reports
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
