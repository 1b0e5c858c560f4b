/*
 * Moves diagnostics logging onto the IntentService worker thread so the caller does not block.
 * startActionLog puts the string in an extra, and onHandleIntent forwards it to
 * Diagnostics.logDiagnostics only for ACTION_LOG.
 */
package com.selrevo.gigato.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selrevo.gigato.datamonitor.datausage.Diagnostics;

public class DiagnosticsIntentService extends IntentService {
    private static final String ACTION_LOG = "com.selrevo.gigato.services.action.LOG";
    
    private static final String EXTRA_LOG_STRING = "com.selrevo.gigato.services.extra.LOG";
    
    public static void startActionLog(Context context, String logString) {
        Intent intent = new Intent(context, DiagnosticsIntentService.class);
        intent.setAction(ACTION_LOG);
        intent.putExtra(EXTRA_LOG_STRING, logString);
        context.startService(intent);
    }
    
    public DiagnosticsIntentService() {
        super("DiagnosticsIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOG.equals(action)) {
                // If the extra is missing, null is passed on unchanged.
                final String logString = intent.getStringExtra(EXTRA_LOG_STRING);
                handleActionLog(logString);
            }
        }
    }

    private void handleActionLog(String logString) {
        Diagnostics.logDiagnostics(this, logString);
    }

}
