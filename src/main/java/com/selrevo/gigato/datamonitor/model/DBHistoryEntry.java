/*
 * Stores history entries copied from DataWalletHistory.HistoryEntry in ORMLite table A, through a
 * DAO that is fetched from ORMHelper.helper on first use and then cached. create inserts one row,
 * queryAllOrderByTimeAndBalance reads every row newest first, and deleteAll empties the table;
 * each of them swallows SQL errors and reports failure only as false or null. ORMHelper.open must
 * have run before any of these, and clearDao drops the cached DAO when the database is rebuilt.
 */
package com.selrevo.gigato.datamonitor.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.selrevo.gigato.datamonitor.helper.ORMHelper;
import com.selrevo.gigato.network.model.DataWalletHistory;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = DBHistoryEntry.TABLE_NAME)
public class DBHistoryEntry
{
    static final String TABLE_NAME = "A";

    public static final String KEY_ID = "a";

    public static final String KEY_TYPE = "b";

    public static final String KEY_CURRENT_BALANCE = "c";

    public static final String KEY_TIMESTAMP = "d";

    public static final String KEY_DATA_PACK_SIZE = "e";
    
    public static final String KEY_NUMBER_OF_PROMOTIONS = "f";

    public static final String KEY_NUMBER_OF_GIFTCODES = "g";

    public static final int TYPE_RECHARGE = 0;

    public static final int TYPE_DATA_CREDIT = 1;
    
    /**
     * The database assigns this id on insert, so it stays 0 on a new object until create succeeds.
     */
    @DatabaseField(generatedId = true, columnName = KEY_ID)
    public int id;
    
    @DatabaseField(columnName = KEY_TYPE)
    public Integer typeOfHistoryEntry;

    @DatabaseField(columnName = KEY_CURRENT_BALANCE)
    public Integer currentBalance;

    @DatabaseField(columnName = KEY_TIMESTAMP)
    public long timeStamp;

    @DatabaseField(columnName = KEY_DATA_PACK_SIZE)
    public Integer dataPackSize;
    
    @DatabaseField(columnName = KEY_NUMBER_OF_PROMOTIONS)
    public Integer numberOfPromotions;

    @DatabaseField(columnName = KEY_NUMBER_OF_GIFTCODES)
    public Integer numberOfGiftCodes;
    
    private static Dao<DBHistoryEntry, Integer> dao = null;

    public DBHistoryEntry()
    {

    }

    /**
     * Copies every remote field except id, so each converted entry gets a fresh generated id when
     * it is created.
     */
    public DBHistoryEntry(DataWalletHistory.HistoryEntry remoteHistoryDatum)
    {
        this.typeOfHistoryEntry = remoteHistoryDatum.typeOfHistoryEntry;
        this.currentBalance = remoteHistoryDatum.currentBalance;
        this.timeStamp = remoteHistoryDatum.timeStamp;
        this.dataPackSize = remoteHistoryDatum.dataPackSize;
        this.numberOfPromotions = remoteHistoryDatum.numberOfPromotions;
        this.numberOfGiftCodes = remoteHistoryDatum.numberOfGiftCodes;
    }

    public static Dao<DBHistoryEntry, Integer> getDao() throws SQLException
    {
        // The first call needs ORMHelper.helper to be set by ORMHelper.open; while it is null this
        // line throws a NullPointerException.
        if (dao == null)
        {
            dao = ORMHelper.helper.getDao(DBHistoryEntry.class);
        }

        return dao;
    }

    public static void clearDao()
    {
        dao = null;
    }

    public boolean create()
    {
        try
        {
            // The DAO returns the number of rows inserted, so only exactly one counts as success.
            return getDao().create(this) == 1;
        }
        catch (final SQLException e)
        {
            return false;
        }
    }

    public static List<DBHistoryEntry> queryAllOrderByTimeAndBalance()
    {
        List<DBHistoryEntry> records = null;
        try
        {
            final QueryBuilder<DBHistoryEntry, Integer> queryBuilder = getDao().queryBuilder();
            // Newest timestamp first; entries with the same timestamp come out highest balance
            // first.
            queryBuilder.orderBy(KEY_TIMESTAMP, false).orderBy(KEY_CURRENT_BALANCE, false);
            records = queryBuilder.query();
        }
        catch (final SQLException e)
        {

        }
        // Null means the query failed, which callers can tell apart from an empty list for an
        // empty table.
        return records;
    }

    public static void deleteAll()
    {
        {
            try
            {
                final DeleteBuilder<DBHistoryEntry, Integer> deleteBuilder = getDao()
                        .deleteBuilder();
                // A DeleteBuilder with no where clause removes every row; any error is ignored and
                // the table may stay as it was.
                deleteBuilder.delete();
            }
            catch (final Exception e)
            {

            }
        }
    }

}
