/*
 * Runnable that holds a text view, a list, a set, an int, a dialog and a flag, and on each run
 * passes them unchanged, in constructor order, to MainActivity._lambda$libraryDialog$53.
 */
package ru.fenteren.android;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

public final class MainActivity$$ExternalSyntheticLambda122 implements Runnable {
    public final /* synthetic */ TextView f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ Set f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ AlertDialog f$4;
    public final /* synthetic */ boolean f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda122(TextView textView, List list, Set set, int i, AlertDialog alertDialog, boolean z) {
        this.f$0 = textView;
        this.f$1 = list;
        this.f$2 = set;
        this.f$3 = i;
        this.f$4 = alertDialog;
        this.f$5 = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each run passes the same held references, so changes made meanwhile to the list or set
        // are seen by the call.
        MainActivity._lambda$libraryDialog$53(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
