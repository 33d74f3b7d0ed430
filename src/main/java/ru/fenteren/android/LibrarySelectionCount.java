/*
 * Runnable that holds the catalogue dialog's count line, visible rows, selected ids, existing row
 * count, dialog and mode, and on each run passes them unchanged, in constructor order, to
 * MainActivity.showLibrarySelection.
 */
package ru.fenteren.android;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class LibrarySelectionCount implements Runnable {
    private final TextView count;
    private final List<JSONObject> visible;
    private final Set<String> selected;
    private final int existingCount;
    private final AlertDialog dialog;
    private final boolean attachToEstimate;

    public LibrarySelectionCount(TextView count, List<JSONObject> visible, Set<String> selected, int existingCount, AlertDialog dialog, boolean attachToEstimate) {
        this.count = count;
        this.visible = visible;
        this.selected = selected;
        this.existingCount = existingCount;
        this.dialog = dialog;
        this.attachToEstimate = attachToEstimate;
    }

    @Override
    public void run() {
        // Each run passes the same held references, so changes made meanwhile to the list or set
        // are seen by the call.
        MainActivity.showLibrarySelection(count, visible, selected, existingCount, dialog, attachToEstimate);
    }
}
