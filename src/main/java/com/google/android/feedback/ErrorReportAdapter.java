/*
 * Reads a report's public fields by name through reflection and keeps the non-null ones as rows in
 * two parallel lists, which the constructor fills once. Rows follow the name arrays: common fields
 * first, then one detail block, with crash taking precedence over ANR and ANR over battery.
 * getView shows each value cut short, and onListItemClick shows it whole in a dialog.
 */
package com.google.android.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists, a row a field, what Send puts into the report message. Each field is read by its name;
 * fields that Send leaves out (null, or an empty list) get no row.
 */
public class ErrorReportAdapter extends BaseAdapter {
    /**
     * Each name must be a public field of the report, inherited ones included, or the constructor
     * throws. Primitive fields such as time, systemApp and sdk_int box to non-null values, so they
     * always get a row, even at 0 or false.
     */
    private static final String[] REPORT_FIELDS = {
        "description", "time", "systemLog", "eventLog", "installedPackages",
        "runningApplications", "packageName", "installerPackageName", "processName",
        "packageVersion", "packageVersionName", "systemApp", "device", "buildId", "buildType",
        "model", "product", "sdk_int", "release", "incremental", "codename", "board", "brand"
    };
    private static final String[] CRASH_FIELDS = {
        "exceptionClassName", "exceptionMessage", "throwFileName", "throwLineNumber",
        "throwClassName", "throwMethodName", "stackTrace"
    };
    private static final String[] ANR_FIELDS = { "activity", "cause", "info" };
    private static final String[] BATTERY_FIELDS = {
        "usagePercent", "durationMicros", "usageDetails", "checkinDetails"
    };
    /**
     * Longer values are cut short in the list; a click on the row shows them whole.
     */
    private static final int MAX_SHOWN_LENGTH = 80;

    private final Context mContext;
    /**
     * Index i of mLabels and index i of mValues form the same row; addFields appends to both lists
     * or to neither.
     */
    private final List<String> mLabels = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();

    public ErrorReportAdapter(Context context, ExtendedErrorReport report)
            throws NoSuchFieldException {
        mContext = context;
        addFields(report, REPORT_FIELDS);
        // The same one detail block that Send attaches.
        if (report.crashInfo != null) {
            addFields(report.crashInfo, CRASH_FIELDS);
        } else if (report.anrInfo != null) {
            addFields(report.anrInfo, ANR_FIELDS);
            // anrStackTraces is a field of the report itself, not of anrInfo, so it is read on its
            // own and lands after the ANR rows.
            addFields(report, new String[] { "anrStackTraces" });
        } else if (report.batteryInfo != null) {
            addFields(report.batteryInfo, BATTERY_FIELDS);
        }
    }

    private void addFields(Object source, String[] names) throws NoSuchFieldException {
        for (String name : names) {
            Object value;
            try {
                // getField sees only public fields, so an absent or non-public name throws
                // NoSuchFieldException; an IllegalAccessException is rethrown as that same type.
                value = source.getClass().getField(name).get(source);
            } catch (IllegalAccessException e) {
                throw new NoSuchFieldException(name);
            }
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                // Example: a list holding "a" and "b" becomes "a\nb"; an empty list counts as null
                // and gets no row.
                value = list.isEmpty() ? null : TextUtils.join("\n", list);
            }
            if (value != null) {
                mLabels.add(name);
                mValues.add(value.toString());
            }
        }
    }

    public int getCount() {
        return mLabels.size();
    }

    public Object getItem(int position) {
        return mValues.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        String value = mValues.get(position);
        // Example: a 500-character log shows its first 80 characters plus an ellipsis, 81
        // characters in all; a value of exactly 80 is shown unchanged.
        if (value.length() > MAX_SHOWN_LENGTH) {
            value = value.substring(0, MAX_SHOWN_LENGTH) + "\u2026";
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(mLabels.get(position));
        ((TextView) view.findViewById(android.R.id.text2)).setText(value);
        return view;
    }

    /**
     * Shows the whole value of the clicked row.
     */
    public void onListItemClick(int position) {
        new AlertDialog.Builder(mContext)
                .setTitle(mLabels.get(position))
                .setMessage(mValues.get(position))
                .show();
    }
}
