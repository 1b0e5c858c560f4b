/*
 * Keeps promotion units, each pairing a use quota of mobile data with an earn quota, both in MB,
 * and tracks used and reported bytes for each unit. Units are built from a PromotionUnitState and
 * written through create, update or createOrUpdate, each of which first stamps the row with a
 * SHA-256 digest of its fields. query, queryAll and queryAllWithUnreportedData recompute that
 * digest, and on any mismatch they start a service reset and return null.
 * queryAllWithUnreportedData gathers the unreported bytes to send, and
 * updateDatabaseWithReportedData adds what was reported, deleting units whose reported bytes reach
 * the use quota. ORMHelper.open must run before any DAO access.
 */
package com.selrevo.gigato.datamonitor.model;

import android.content.Context;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.datausage.TrafficStatsWrapper;
import com.selrevo.gigato.datamonitor.helper.ORMHelper;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.network.model.PromoDistributionMap;
import com.selrevo.gigato.network.model.PromotionUnit;
import com.selrevo.gigato.network.model.PromotionUnitState;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Utils;

import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PromoUnit class represents a "promotion unit". It maps a number of MB to
 * monitor versus a number of MB to credit.
 * 
 * 
 */
@DatabaseTable(tableName = DBPromoUnit.TABLE_NAME)
public class DBPromoUnit
{
    static final String TABLE_NAME = "C";

    public static final String KEY_PROMO_UNIT_ID = "a";

    public static final String KEY_PROMOTION_ID = "b";

    public static final String KEY_PROMO_UNIT_USE_QUOTA_IN_MB = "c";

    public static final String KEY_PROMO_UNIT_EARN_QUOTA_IN_MB = "d";

    public static final String KEY_WIFI_USED_DATA = "e";

    public static final String KEY_MOBILE_USED_DATA = "f";

    public static final String KEY_MOBILE_REPORTED_DATA = "g";

    public static final String KEY_START_BYTES = "h";

    public static final String KEY_START_TIMESTAMP = "i";

    public static final String KEY_UPDATE_TIMESTAMP = "j";

    public static final String KEY_END_TIMESTAMP = "k";

    // analytics event actions
    private static final String EVENT_ACTION_SET_EARNED_DATA = "setEarnedData";
    private static final String EVENT_ACTION_GET_EARNED_DATA = "getEarnedData";
    private static final String EVENT_ACTION_GET_RATIO = "getRatio";
    private static final String EVENT_ACTION_NEW = "new";
    private static final String EVENT_ACTION_CREATE_OR_UPDATE = "createOrUpdate";
    private static final String EVENT_ACTION_CLOSE_PROMO_UNIT = "closePromoUnit";

    private static final String EVENT_LABEL_QUOTA_ZERO = "quotaZero";
    private static final String EVENT_LABEL_PROMOTION_NOT_FOUND = "promotionNotFound";
    private static final String EVENT_LABEL_UPDATE_FAILED = "updateFailed";
    private static final String EVENT_LABEL_PROMOTION_UPDATE_FAILED = "promotionUpdateFailed";

    public static final String KEY_DIGEST = "l";

    /**
     * One DAO shared by every static and instance method; ORMHelper.destroyAndRebuild calls
     * clearDao before reopening, so the next getDao fetches a DAO from the new helper.
     */
    private static Dao<DBPromoUnit, String> dao = null;

    /**
     * Quotas are stored in MB while usage fields are in bytes, so every quota comparison
     * multiplies by this; for example a 100 MB quota is 104,857,600 bytes.
     */
    private static final long ONE_MEGABYTE_IN_BYTES = 1048576L;

    /**
     * Primary key: createOrUpdate, update, delete and queryForId all match rows on this value.
     */
    @DatabaseField(canBeNull = false, columnName = KEY_PROMO_UNIT_ID, id = true)
    public String promoUnitId;

    /**
     * The constructor fills this with the promotion's package name, and the index serves
     * queryByPromotionId.
     */
    @DatabaseField(canBeNull = false, columnName = KEY_PROMOTION_ID, index = true)
    public String promotionId;

    @DatabaseField(columnName = KEY_PROMO_UNIT_USE_QUOTA_IN_MB)
    public int promoUnitUseQuotaInMb;

    @DatabaseField(columnName = KEY_PROMO_UNIT_EARN_QUOTA_IN_MB)
    public int promoUnitEarnQuotaInMb;

    @DatabaseField(columnName = KEY_WIFI_USED_DATA)
    public long wifiUsedData;

    @DatabaseField(columnName = KEY_MOBILE_USED_DATA)
    public long mobileUsedData;

    @DatabaseField(columnName = KEY_MOBILE_REPORTED_DATA)
    public long mobileReportedData;

    /**
     * Byte counter for the sponsoring app's uid, read when the unit is built.
     */
    @DatabaseField(columnName = KEY_START_BYTES)
    public long startBytes;

    @DatabaseField(columnName = KEY_START_TIMESTAMP)
    public long startTimestamp;

    @DatabaseField(columnName = KEY_UPDATE_TIMESTAMP)
    public long updateTimestamp;

    /**
     * 0 marks an open unit, which is what queryAllOpen selects; closePromoUnit sets it to the
     * completion time.
     */
    @DatabaseField(columnName = KEY_END_TIMESTAMP)
    public long endTimestamp;

    /**
     * Base64 SHA-256 of the other fields, checked on read by query, queryAll and
     * queryAllWithUnreportedData.
     */
    @DatabaseField(columnName = KEY_DIGEST)
    public String digest;

    public DBPromoUnit()
    {
        // Needed by ormlite
    }

    public DBPromoUnit(final PromotionUnitState promotionUnitState)
    {
        // The promotion must exist first; if it doesn't, every field keeps its default and only an
        // analytics event is sent.
        final DBPromotion promotion = DBPromotion.query(promotionUnitState.packageName);
        final long currentTimestamp = System.currentTimeMillis();
        if (promotion != null)
        {
            promoUnitId = promotionUnitState.promoUnitId;
            promotionId = promotionUnitState.packageName;
            promoUnitUseQuotaInMb = promotionUnitState.originalUseDataInMb;
            promoUnitEarnQuotaInMb = promotionUnitState.originalEarnDataInMb;
            // setEarnedData divides by promoUnitEarnQuotaInMb, so it must run after the two quota
            // assignments above.
            setEarnedData(promotionUnitState.totalEarnedData);
            wifiUsedData = 0L;
            startBytes = TrafficStatsWrapper.getTrafficStatsBytesForUid(promotion.appUid);
            // Bytes rebuilt from earned data count as already reported, so only usage after this
            // point is sent again.
            mobileReportedData = mobileUsedData;

            // A restored unit keeps its original creation time; a new one starts now.
            if (promotionUnitState.createTimestamp != null)
            {
                startTimestamp = promotionUnitState.createTimestamp;
            }
            else
            {
                startTimestamp = currentTimestamp;
            }

            updateTimestamp = currentTimestamp;
            endTimestamp = 0L;
        }
        else
        {
            // promotion not found
            GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT, EVENT_ACTION_NEW,
                    EVENT_LABEL_PROMOTION_NOT_FOUND, 1);
        }
    }

    // This method actually stores the end of this promo unit.
    public boolean closePromoUnit(final long promoCompletedAtTimeStamp,
            final boolean isPromoMarkedValid)
    {
        boolean ret = false;

        // Both timestamps take the completion time, and the nonzero endTimestamp drops the unit
        // out of queryAllOpen.
        updateTimestamp = promoCompletedAtTimeStamp;
        endTimestamp = promoCompletedAtTimeStamp;
        // update restamps the digest with the new timestamps before it writes the row.
        if (!update())
        {
            ret = false;
            GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT,
                    EVENT_ACTION_CLOSE_PROMO_UNIT, EVENT_LABEL_UPDATE_FAILED, 1);

        }
        else
        {
            // get the promotion
            final DBPromotion promotion = DBPromotion.query(promotionId);

            // Here we mark the promotion as completed, and the promo unit as
            // closed
            if (promotion != null)
            {
                promotion.promoCompletedAtTime = promoCompletedAtTimeStamp;
                promotion.isPromoValid = isPromoMarkedValid;
                // ret turns true only when both the unit and the promotion were written; if the
                // promotion is missing it stays false and the promotionUpdateFailed event fires.
                ret = promotion.update();
            }
            if (!ret)
            {
                GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT,
                        EVENT_ACTION_CLOSE_PROMO_UNIT, EVENT_LABEL_PROMOTION_UPDATE_FAILED, 1);
            }
        }

        return ret;
    }

    public void capMobileUsedData()
    {
        // With a 100 MB use quota, any value above 104,857,600 bytes is cut down to exactly that.
        if (mobileUsedData > promoUnitUseQuotaInMb * ONE_MEGABYTE_IN_BYTES)
        {
            mobileUsedData = promoUnitUseQuotaInMb * ONE_MEGABYTE_IN_BYTES;
        }
    }

    public static long getTotalUnreportedBytes()
    {
        // return the total data we owe the user
        long totalUnreportedBytes = 0;
        try
        {
            List<DBPromoUnit> units = null;
            units = getDao().queryForAll();
            for (DBPromoUnit unit : units)
            {
                // Converts each unit's unreported used bytes into earned bytes; for example used
                // 10,000,000, reported 4,000,000, earn 50, use 100 gives 3,000,000.
                totalUnreportedBytes = totalUnreportedBytes + ((unit.mobileUsedData
                        - unit.mobileReportedData) * unit.promoUnitEarnQuotaInMb) / unit.promoUnitUseQuotaInMb;
            }
        }
        catch (SQLException e)
        {

        }

        return totalUnreportedBytes;
    }

    // static accessors
    public static Dao<DBPromoUnit, String> getDao() throws SQLException
    {
        if (dao == null)
        {
            dao = ORMHelper.helper.getDao(DBPromoUnit.class);
        }

        return dao;
    }

    public static void clearDao()
    {
        dao = null;
    }

    // instance accessors
    public void setEarnedData(final long totalEarnedData)
    {
        try
        {
            // Inverse of getEarnedData: with use 100 and earn 50, 5,000,000 earned bytes become
            // 10,000,000 used bytes; a zero earn quota throws, which stores 0.
            mobileUsedData = (totalEarnedData * promoUnitUseQuotaInMb) / promoUnitEarnQuotaInMb;
        }
        catch (final ArithmeticException e)
        {
            GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT,
                    EVENT_ACTION_SET_EARNED_DATA, EVENT_LABEL_QUOTA_ZERO, 1);
            mobileUsedData = 0L;
        }
    }

    public long getEarnedData()
    {
        try
        {
            // With used 10,000,000 bytes, earn 50 and use 100, this gives 5,000,000 earned bytes.
            return (mobileUsedData * promoUnitEarnQuotaInMb) / promoUnitUseQuotaInMb;
        }
        catch (final ArithmeticException e)
        {
            GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT,
                    EVENT_ACTION_GET_EARNED_DATA, EVENT_LABEL_QUOTA_ZERO, 1);
            return 0L;
        }
    }

    // get data owed per byte consumed
    public double getRatio()
    {
        try
        {
            // Earned bytes per used byte; for example earn 50 and use 100 give 0.5.
            return (double) promoUnitEarnQuotaInMb / (double) promoUnitUseQuotaInMb;
        }
        catch (final ArithmeticException e)
        {
            GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT, EVENT_ACTION_GET_RATIO,
                    EVENT_LABEL_QUOTA_ZERO, 1);
            return 0.0D;
        }
    }

    public String getRemainingDataToUseInMB()
    {
        final DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.DOWN);
        // With a 100 MB quota and 5,000,000 used bytes (about 4.77 MB), this gives 95.23, rounded
        // down to "95.2"; -1 shows "XX.XX".
        return this.mobileUsedData != -1 ? df.format(this.promoUnitUseQuotaInMb
                - (double) this.mobileUsedData / ONE_MEGABYTE_IN_BYTES) : "XX.XX";
    }

    public String getRemainingDataToEarnInMB()
    {
        final DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.DOWN);
        final long remainingData = this.getEarnedData();
        // Earned bytes are taken from the earn quota; for earn 50 and 2,500,000 earned bytes, 50 -
        // 2.38 gives "47.6".
        return remainingData != -1 ? df.format(this.promoUnitEarnQuotaInMb
                - (double) remainingData / ONE_MEGABYTE_IN_BYTES) : "XX.XX";
    }

    public boolean create()
    {
        // The digest has to be stored with the row, or the next query would treat the unit as
        // tampered with and start a reset.
        this.digest = this.getDigest();
        try
        {
            return getDao().create(this) == 1;
        }
        catch (final SQLException e)
        {
            return false;
        }
    }

    public boolean update()
    {
        this.digest = this.getDigest();
        try
        {
            return getDao().update(this) == 1;
        }
        catch (final SQLException e)
        {
            return false;
        }
    }

    public boolean createOrUpdate(final Context context)
    {
        this.digest = this.getDigest();
        try
        {
            boolean success = true;
            // Capping before the write keeps stored usage at or below the use quota.
            capMobileUsedData();
            final Dao.CreateOrUpdateStatus status = getDao().createOrUpdate(this);
            // The DAO picks insert or update by promoUnitId; either one counts as success.
            success = status.isCreated() || status.isUpdated();
            if (success)
            {
                // Reaching the quota closes the unit as valid at the current time; otherwise the
                // promotion is reopened with completed time 0 and its appUid is refreshed.
                if (this.mobileUsedData >= this.promoUnitUseQuotaInMb * ONE_MEGABYTE_IN_BYTES)
                {
                    closePromoUnit(System.currentTimeMillis(), true);
                }
                else
                {
                    // need to record that this promotion is in use by this app
                    final DBPromotion promotion = DBPromotion.query(promotionId);
                    if (promotion != null)
                    {
                        // not over yet
                        promotion.promoCompletedAtTime = 0L;
                        promotion.appUid = Utils.getSponsorAppUid(context, promotion.packageName);
                        promotion.update();
                    }
                    else
                    {
                        // promotion not found
                        GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT,
                                EVENT_ACTION_CREATE_OR_UPDATE, EVENT_LABEL_PROMOTION_NOT_FOUND, 1);
                    }
                }
            }
            return success;
        }
        catch (final SQLException e)
        {
            GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DBPROMOUNIT,
                    EVENT_ACTION_CREATE_OR_UPDATE, EVENT_LABEL_UPDATE_FAILED, 1);
            return false;
        }
    }

    public boolean delete()
    {
        try
        {
            // Deletes by primary key; true only if exactly one row went away.
            return getDao().delete(this) == 1;
        }
        catch (final SQLException e)
        {

            return false;
        }
    }

    // static section
    public static void deleteAll()
    {
        {
            try
            {
                final DeleteBuilder<DBPromoUnit, String> deleteBuilder = getDao().deleteBuilder();
                deleteBuilder.delete();
            }
            catch (final Exception e)
            {

            }
        }
    }

    public static void deleteAllFullyReportedPromoUnits()
    {
        // queryAll returns null when any digest fails, and then nothing is deleted.
        final List<DBPromoUnit> units = queryAll();
        if (units != null)
        {
            for (final DBPromoUnit unit : units)
            {
                // A unit is fully reported once its reported bytes reach the use quota in bytes.
                if (unit.mobileReportedData >= unit.promoUnitUseQuotaInMb * ONE_MEGABYTE_IN_BYTES)
                {
                    unit.delete();
                }
            }
        }
    }

    public static DBPromoUnit query(final String promoUnitId)
    {
        DBPromoUnit promoUnit = null;
        try
        {
            promoUnit = getDao().queryForId(promoUnitId);
            // A missing row and a digest mismatch both start the reset and return null, so a field
            // changed without a later update or create makes the unit unreadable.
            if (promoUnit == null || promoUnit.digest == null
                    || !promoUnit.digest.equals(promoUnit.getDigest()))
            {
                GigatoService.startResetAndRestoreState(GigatoApplication.context);
                promoUnit = null;
            }
        }
        catch (final SQLException e)
        {

        }
        return promoUnit;
    }

    public static List<DBPromoUnit> queryAll()
    {
        List<DBPromoUnit> records = null;
        try
        {
            records = getDao().queryForAll();
            for (final DBPromoUnit promoUnit : records)
            {
                // The first bad row discards the whole list and stops the loop, so callers get
                // either every record or null.
                if (promoUnit == null || promoUnit.digest == null
                        || !promoUnit.digest.equals(promoUnit.getDigest()))
                {
                    GigatoService.startResetAndRestoreState(GigatoApplication.context);
                    records = null;
                    break;
                }
            }
        }
        catch (final SQLException e)
        {

        }
        return records;
    }

    public static PromoDistributionMap queryAllWithUnreportedData()
    {
        PromoDistributionMap distributionMap = null;
        try
        {
            distributionMap = null;
            long totalUsedBytes = 0L;
            long totalEarnedBytes = 0L;
            final Map<String, List<PromotionUnit>> associatedPromoUnits = new HashMap<String, List<PromotionUnit>>();
            final List<DBPromoUnit> allPromoUnits = getDao().queryForAll();
            for (final DBPromoUnit unit : allPromoUnits)
            {
                if (unit == null || unit.digest == null || !unit.digest.equals(unit.getDigest()))
                {
                    GigatoService.startResetAndRestoreState(GigatoApplication.context);
                    // Returns at once, so no partial map is built from unchecked rows.
                    return null;
                }
                // Only units with usage not yet reported go into the map.
                if (unit.mobileUsedData > unit.mobileReportedData)
                {
                    // Units of the same promotion share its list, so each one is marked reported.
                    List<PromotionUnit> promotionUnitList = associatedPromoUnits.get(unit.promotionId);
                    if (promotionUnitList == null) promotionUnitList = new ArrayList<PromotionUnit>();
                    final PromotionUnit promotionUnit = new PromotionUnit(unit);
                    promotionUnit.appToken = Utils.getSHA1Signature(GigatoApplication.context,
                            unit.promotionId);
                    promotionUnitList.add(promotionUnit);

                    // For 3,000,000 unreported bytes at ratio 0.5, this adds 3,000,000 used bytes
                    // and 1,500,000 earned bytes.
                    totalUsedBytes += unit.mobileUsedData - unit.mobileReportedData;
                    totalEarnedBytes += (unit.mobileUsedData - unit.mobileReportedData)
                            * unit.getRatio();

                    associatedPromoUnits.put(unit.promotionId, promotionUnitList);
                }
            }
            // Totals are cut down to whole MB: 1,500,000 bytes becomes 1 and 3,000,000 becomes 2.
            distributionMap = new PromoDistributionMap((int) (totalEarnedBytes / ONE_MEGABYTE_IN_BYTES),
                    associatedPromoUnits, (int) (totalUsedBytes / ONE_MEGABYTE_IN_BYTES));
        }
        catch (final SQLException e)
        {
        }
        return distributionMap;
    }

    public static void updateDatabaseWithReportedData(
            final Map<String, List<PromotionUnit>> reportedAssociatedPromoUnits)
    {
        // get all promotion units and update the database
        for (final List<PromotionUnit> promotionUnitList : reportedAssociatedPromoUnits.values())
        {
            for (final PromotionUnit promotionUnit : promotionUnitList)
            {
                // query checks the digest, so a unit that fails the check starts a reset and is
                // skipped.
                final DBPromoUnit dbPromoUnit = DBPromoUnit.query(promotionUnit.promoUnitId);
                if (dbPromoUnit != null)
                {
                    // Reported bytes accumulate across reports.
                    dbPromoUnit.mobileReportedData += promotionUnit.usedData;

                    if (dbPromoUnit.mobileReportedData >= dbPromoUnit.promoUnitUseQuotaInMb
                            * DBPromoUnit.ONE_MEGABYTE_IN_BYTES)
                    {
                        // remove this promotion unit from the database
                        dbPromoUnit.delete();
                    }
                    else
                    {
                        // update restamps the digest with the new reported value.
                        dbPromoUnit.update();
                    }
                }
            }
        }
    }

    public static List<DBPromoUnit> queryAllOpen()
    {
        List<DBPromoUnit> records = null;
        try
        {
            // Open units have endTimestamp 0; this read does not check digests.
            records = getDao().queryBuilder().where().eq(KEY_END_TIMESTAMP, 0).query();
        }
        catch (final SQLException e)
        {

        }
        return records;
    }

    public static DBPromoUnit queryByPromotionId(final String promotionId)
    {
        DBPromoUnit promoUnit = null;
        try
        {
            // Returns only the first unit the query finds for this promotion, without a digest
            // check, or null if there is none.
            promoUnit = getDao().queryBuilder().where().eq(KEY_PROMOTION_ID, promotionId)
                    .queryForFirst();
        }
        catch (final SQLException e)
        {

        }
        return promoUnit;
    }

    // JSON representation of this promo unit
    @Override
    public String toString()
    {
        // Serializes every field, digest included, through the shared Gson instance.
        return GigatoApplication.gson.toJson(this);
    }

    private String getDigest()
    {
        String digest = null;
        // Without both ids the result is null.
        if (promoUnitId != null && promotionId != null)
        {
            MessageDigest messageDigest = null;

            try
            {
                messageDigest = MessageDigest.getInstance("SHA-256");
            }
            catch (NoSuchAlgorithmException e)
            {
                return digest;
            }

            messageDigest.update(promoUnitId.getBytes());
            messageDigest.update(promotionId.getBytes());
            messageDigest.update(Utils.getCommonDigestBytes());

            // Two ints (8 bytes) and seven longs (56 bytes) fill exactly the 64 bytes allocated.
            ByteBuffer buffer = ByteBuffer.allocate(64);
            buffer.putInt(this.promoUnitUseQuotaInMb);
            buffer.putInt(this.promoUnitEarnQuotaInMb);
            buffer.putLong(this.wifiUsedData);
            buffer.putLong(this.mobileUsedData);
            buffer.putLong(this.mobileReportedData);
            buffer.putLong(this.startBytes);
            buffer.putLong(this.startTimestamp);
            buffer.putLong(this.updateTimestamp);
            buffer.putLong(this.endTimestamp);

            messageDigest.update(buffer.array());

            byte[] messageDigestBytes = messageDigest.digest();

            // The 32-byte hash becomes 43 Base64 characters with no line breaks or padding; the
            // digest field itself is never hashed.
            digest = Base64.encodeToString(messageDigestBytes, Base64.NO_WRAP | Base64.NO_PADDING);
        }

        return digest;
    }
}
