/*
 * Shows the top feedback session's report as a list through ErrorReportAdapter and forwards item
 * clicks to the adapter by position. With no current session it closes at once. If the adapter
 * can't read the report's fields, the failure is logged and no list adapter is set.
 */
package com.google.android.feedback;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class PreviewActivity extends ListActivity {

    private ErrorReportAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExtendedErrorReport report = FeedbackActivity.getReport();
        if (report == null) {
            finish();
        } else {
            try {
                mAdapter = new ErrorReportAdapter(this, report);
                setListAdapter(mAdapter);
            } catch (NoSuchFieldException e) {
                Log.d("PreviewActivity", "failed to read in report fields", e);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mAdapter.onListItemClick(position);
    }
}
