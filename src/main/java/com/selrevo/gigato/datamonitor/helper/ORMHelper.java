package com.selrevo.gigato.datamonitor.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selrevo.gigato.datamonitor.model.DBHistoryEntry;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.persist.StoredValues;

import java.io.File;

/**
 * Static holder for the one DatabaseHelper. The model classes get their Dao from the public helper
 * field, so open must succeed before any model query.
 */
public class ORMHelper
{
    // application context
    private static Context context;

    // analytics event labels
    private static final String EVENT_LABEL_FAILED = "Failed";
    private static final String EVENT_LABEL_FAILED_SQL = "Failed/SQL";
    private static final String EVENT_LABEL_FAILED_OTHER = "Failed/other";
    private static final String EVENT_LABEL_FAILED_NULL = "Failed/null";
    private static final String EVENT_LABEL_NULL = "Null";

    // analytics event actions
    private static final String EVENT_ACTION_GET_AUDIT_TOKEN = "Get Audit Token";
    private static final String EVENT_ACTION_UPDATE_AUDIT_TOKEN = "Audit Token Update";
    private static final String EVENT_ACTION_GET_RECHARGE_TOKEN = "Get Recharge Token";
    private static final String EVENT_ACTION_UPDATE_RECHARGE_TOKEN = "Recharge Token Update";
    private static final String EVENT_ACTION_GET_DATA_WALLET_BALANCE = "Get Data Wallet Balance";
    private static final String EVENT_ACTION_UPDATE_DATA_WALLET_BALANCE = "Update Data Wallet Balance";
    private static final String EVENT_ACTION_GET_DATA_PACK_SIZE = "Get Data Pack Size";
    private static final String EVENT_ACTION_UPDATE_DATA_PACK_SIZE = "Update Data Pack Size";
    private static final String EVENT_ACTION_GET_USER_ID = "Get User ID";
    private static final String EVENT_ACTION_UPDATE_USER_ID = "User Id Update";
    private static final String EVENT_ACTION_LOAD_CONFIG = "Load Config";
    private static final String EVENT_ACTION_SAVE_CONFIG = "Save Config";
    private static final String EVENT_ACTION_GET_CONFIG_DAO = "Get Config Dao";

    // SQLiteOpenHelper provides us with the mechanism for creation and updating
    // of the database
    public static DatabaseHelper helper;
    private static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = ".selrevo2";

    /**
     * This class helps open, create, and upgrade the database file.
     * 
     */
    public static class DatabaseHelper extends OrmLiteSqliteOpenHelper
    {

        /**
         * DatabaseHelper constructor.
         * 
         * @param context
         *            Requires application context.
         */
        public DatabaseHelper(Context context)
        {
            // Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade with the old and new
            // numbers on the next open. It does not call onCreate again.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * onCreate called upon creation of the database file.
         * 
         * @param db
         *            Requires SQLite database reference.
         * @param connectionSource
         *            Requires connection source to execute SQL calls on.
         */
        @Override
        public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource)
        {
            try
            {
                // Tables are created only when the database file is first made. SQLiteOpenHelper
                // runs onCreate inside a transaction.
                Log.i(ORMHelper.class.getName(), "onCreate");
                TableUtils.createTable(connectionSource, DBHistoryEntry.class);
                TableUtils.createTable(connectionSource, DBPromotion.class);
                TableUtils.createTable(connectionSource, DBPromoUnit.class);
            }
            catch (SQLException | java.sql.SQLException e)
            {
                Log.e(ORMHelper.class.getName(), "Can't create database", e);
                // Rethrowing aborts that transaction and escapes getWritableDatabase. open()
                // catches it and returns false.
                throw new RuntimeException(e);
            }
        }

        /**
         * onUpgrade called when the database version changes.
         * 
         * @param db
         *            Requires SQLite database reference.
         * @param connectionSource
         *            Requires connection source to execute SQL calls on.
         * @param oldVersion
         *            Requires ID value for old version.
         * @param newVersion
         *            Requires ID value for new version.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource,
                final int oldVersion, final int newVersion)
        {
        }

    }

    /**
     * Open a writable database for future queries.
     * 
     * @param appContext
     *            Requires context.
     * @return A boolean indicating the success of this operation or not.
     */
    public static boolean open(final Context appContext) throws SQLException
    {
        context = appContext;
        final File file = new File(DATABASE_NAME);
        if (file.exists())
        {
        }
        boolean success = false;
        try
        {
            // helper is assigned before the database is opened, so it is non-null even when
            // getWritableDatabase throws and open returns false.
            helper = new DatabaseHelper(appContext);
            // Forces the file to be created, and onCreate to run, now rather than on the first Dao
            // call.
            helper.getWritableDatabase();
            success = true;
        }
        catch (final Exception e)
        {
        }
        return success;
    }

    /**
     * Call this upon exit to safely close the database.
     */
    public static void close()
    {
        // Does nothing when not open, so a second close is harmless.
        if (helper != null)
        {
            helper.close();
            // The model classes keep their own cached Dao objects. Only destroyAndRebuild clears
            // those caches.
            helper = null;
            context = null;
        }
    }

    /**
     * Steps run in this order: close the helper, delete the file, drop the cached Daos, reopen,
     * then reset the stored flag and empty the tables.
     */
    public static void destroyAndRebuild(final Context context)
    {
        try
        {
            // Any failure here is ignored, including helper being null.
            helper.close();
        }
        catch (final Exception e)
        {
            // doesn't matter if we can't close this
        }

        context.deleteDatabase(DATABASE_NAME);
        // The cached Daos are bound to the old helper's connection source. Clearing them makes the
        // next getDao bind to the helper that open creates.
        DBPromotion.clearDao();
        DBPromoUnit.clearDao();
        DBHistoryEntry.clearDao();
        open(context);

        GigatoApplication.sv.setBoolean(StoredValues.KEY_GOT_HISTORY, false);
        // Each deleteAll swallows its own errors, so the rebuild never throws from here.
        DBPromotion.deleteAll();
        DBPromoUnit.deleteAll();
        DBHistoryEntry.deleteAll();
    }

}
