package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

// Shows the user a licence error: its title and the error, in a Toast.
public class LicenseErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String error;

    public LicenseErrorNotifier(Context context, String title, String error) {
        this.context = context;
        this.title = title;
        this.error = error;
    }

    @Override
    public void run() {
        // Trimming drops the stray newline left when title or error is empty, so the toast has no
        // blank line.
        Toast.makeText(context, (title + "\n" + error).trim(), Toast.LENGTH_LONG).show();
    }
}
