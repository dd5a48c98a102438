// Stand-in for the lock-pattern library's LoadingView: an AsyncTask that shows a progress view
// while it runs and hides it when done.
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

public abstract class LoadingView<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final View mView;

    /** {@code view} may be null. */
    public LoadingView(Context context, View view) {
        mView = view;
    }

    @Override
    protected void onPreExecute() {
        if (mView != null) mView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mView != null) mView.setVisibility(View.GONE);
    }
}
