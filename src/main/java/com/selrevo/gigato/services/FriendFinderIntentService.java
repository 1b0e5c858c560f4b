/*
 * Reads the device contacts through the ContentResolver and builds a map from phone number to
 * display name. handleActionGetAllFriends walks every contact and, for each one whose
 * HAS_PHONE_NUMBER value is above zero, runs a second query on the phone table filtered by that
 * contact's id. startActionGetFriends queues the GET_ALL_FRIEND action, which onHandleIntent
 * matches by equals. These queries need the Android contacts read permission.
 */
package com.selrevo.gigato.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.selrevo.gigato.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Service meant to collect phone numbers and names from the device contacts
 */
public class FriendFinderIntentService extends IntentService {

    private static final String ACTION_GET_ALL_FRIENDS = "com.selrevo.gigato.services.action.GET_ALL_FRIEND";

    private static final String EXTRA_PARAM1 = "com.selrevo.gigato.services.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.selrevo.gigato.services.extra.PARAM2";

    /**
     * Starts this service to get all friends. If
     * the service is already performing a task this action will be queued.

     * @see IntentService
     */
    public static void startActionGetFriends(Context context) {
        Intent intent = new Intent(context, FriendFinderIntentService.class);
        intent.setAction(ACTION_GET_ALL_FRIENDS);
        context.startService(intent);
    }

    public FriendFinderIntentService() {
        super("FriendFinderIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_ALL_FRIENDS.equals(action)) {
            }
        }
    }

    private void handleActionGetAllFriends() {
        ContentResolver cr = getContentResolver();
        // A null projection and selection return every column for every contact. If there are no
        // contacts, moveToFirst is false and the cursor is simply closed.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if(cursor.moveToFirst()){
            Map<String, String> uniqueNumberNameMapping = new HashMap<>();
            do{
                // The contact _ID is bound through the "?" placeholder of the phone query rather
                // than joined into the selection text.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // HAS_PHONE_NUMBER is read as a string and parsed, so the value must be numeric or
                // parseInt throws.
                if(Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0){
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
                                            new String[]{id}, null);
                    while (pCur.moveToNext()){
                        int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        // The map is keyed by the number as stored, so a number shared by two
                        // contacts keeps the last name read, and the same number written in
                        // different formats becomes separate entries.
                        uniqueNumberNameMapping.put(phoneNo, name);
                    }
                    // Each per-contact phone cursor is closed before moving on, so only one inner
                    // cursor is open at a time.
                    pCur.close();
                }
            }while(cursor.moveToNext());
            if (uniqueNumberNameMapping != null && uniqueNumberNameMapping.size() > 0) {
            }
        }
        cursor.close();
    }

    private void updateUniqueUsers(Map<String, String> uniqueNumberNameMapping) {
        if(uniqueNumberNameMapping != null) {
            Utils.getGigatoVersionCode();
            for (String number : uniqueNumberNameMapping.keySet()) {
            }
        }
    }
}
