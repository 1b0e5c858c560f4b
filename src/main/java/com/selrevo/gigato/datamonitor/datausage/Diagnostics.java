/*
 * Maintains a text log in the app's private files directory and starts it over with a fresh
 * timestamped header once a day. createDiagnosticsFile writes the header only when the file does
 * not exist yet. logDiagnostics appends while the stored start time is less than 24 hours old, and
 * otherwise truncates the file and writes a new header first. Both methods store the new start
 * time in GigatoApplication.sv, which logDiagnostics reads to choose between appending and
 * starting over. IOExceptions are ignored.
 */
package com.selrevo.gigato.datamonitor.datausage;

import android.content.Context;
import android.text.format.DateUtils;

import com.selrevo.gigato.market.GigatoApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Diagnostics {

    /**
     * Both methods resolve this name inside the app's files directory, one via getFilesDir and one
     * via getFileStreamPath, so they refer to the same file.
     */
    public final static String gigDiagFile = "GigatoDiagnostics.txt";

    /**
     * Does nothing if the file already exists, so an existing log and its stored start time are
     * kept.
     */
    public void createDiagnosticsFile(Context context) {

        File gigatoFile = new File(context.getFilesDir() + File.separator + gigDiagFile);

        try {
            if (!gigatoFile.exists()) {
                gigatoFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(gigatoFile);

                try {
                    long startTime = System.currentTimeMillis();
                    // Timestamp in yyyyMMdd_HHmmss form, using the device's default time zone.
                    SimpleDateFormat stf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String currentDateandTime = stf.format(Calendar.getInstance().getTime());
                    String header = "*************************************\n" +
                            "File created at '%s': \n" +
                            "*************************************\n";
                    String staticString = String.format(header, currentDateandTime);
                    // write data
                    fos.write(staticString.getBytes());
                    // Stored only after the header is written, so a failed write leaves the
                    // previous start time in place.
                    GigatoApplication.sv.setDiagnosticsStartTime(startTime);

                } catch (java.io.IOException e) {
                    // The finally block still closes the stream when this returns.
                    return;
                } finally {
                    fos.close();
                }

            }
        } catch (IOException e) {
        }

    }

    /**
     * Appends text as given, with no newline added, so callers must supply their own line breaks.
     */
    public static void logDiagnostics(Context context, String text) {
        BufferedWriter bufferedWriter = null;

        try {
            File gigatoFile = context.getFileStreamPath(gigDiagFile);
            long diagnosticFileTimeout;
            if (!gigatoFile.exists()) {
                gigatoFile.createNewFile();
                // A new file takes the start-over branch, which writes the header and start time.
                diagnosticFileTimeout = 0;
            } else {
                // A start time of 0 or less, or one at least 24 hours old, sends control to the
                // start-over branch. For example, a start 25 hours ago truncates the file.
                diagnosticFileTimeout = GigatoApplication.sv.getDiagnosticsStartTime();
            }

            // Append within a day of the file's start, otherwise start the file over.
            if (diagnosticFileTimeout > 0 && System.currentTimeMillis() < diagnosticFileTimeout + 24 * DateUtils.HOUR_IN_MILLIS) {
                // FileWriter opened with true appends to the existing content.
                bufferedWriter = new BufferedWriter(new FileWriter(gigatoFile, true));
                bufferedWriter.append(text);
            } else {
                // Opening with false truncates the file, dropping all earlier entries before the
                // header is written.
                bufferedWriter = new BufferedWriter(new FileWriter(gigatoFile, false));
                long startTime = System.currentTimeMillis();
                SimpleDateFormat stf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateandTime = stf.format(Calendar.getInstance().getTime());
                String header = "*************************************\n" +
                        "File created at '%s': \n" +
                        "*************************************\n";
                String staticString = String.format(header, currentDateandTime);
                text = staticString + text;
                // write data
                bufferedWriter.write(text);
                GigatoApplication.sv.setDiagnosticsStartTime(startTime);
            }
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
        } catch (IOException e) {
        }
    }
}
