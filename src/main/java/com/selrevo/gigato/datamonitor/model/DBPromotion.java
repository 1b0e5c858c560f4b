/*
 * Stores promotions as ORMLite rows and guards each row with a SHA-256 digest over selected
 * fields. The create, update and createOrUpdate methods recompute the digest before writing. Every
 * query method recomputes it on each row it reads; if a digest is missing or does not match, the
 * method starts a service reset and returns null instead of data. The DAO is cached in a static
 * field on first use and dropped by clearDao, and getDao reads ORMHelper.helper, so that helper
 * must be ready first. The three-argument constructor turns a server Promotion into a row, keeping
 * local-only state from an existing copy.
 */
package com.selrevo.gigato.datamonitor.model;

import android.content.Context;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.helper.ORMHelper;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.model.Promotion;
import com.selrevo.gigato.util.Utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "B")
public class DBPromotion {

	/**
	 * Shared by all instances. getDao fills it on first use and clearDao sets it back to null, so
	 * the next call fetches a fresh DAO.
	 */
	private static Dao<DBPromotion, String> dao = null;

	/**
	 * Primary key. The constructor sets it to the package name, so rows it builds have the same id
	 * and packageName, and at most one row exists per package.
	 */
	@DatabaseField(canBeNull = false, columnName = KEY_PROMOTION_ID, id = true)
	public String	promotionId			= null;

	@DatabaseField(columnName = KEY_PACKAGE_NAME)
	public String	packageName			= null;

	@DatabaseField(columnName = KEY_APP_NAME)
	public String	appName				= null;

	@DatabaseField(columnName = KEY_PROMO_LOGO_URL)
	public String	promoLogoUrl		= null;

	@DatabaseField(columnName = KEY_PROMO_INSTALL_URL)
	public String	promoInstallUrl		= null;

	@DatabaseField(columnName = KEY_APP_DESCRIPTION)
	public String	appDescription		= null;

	/**
	 * Not sent by the server. The constructor carries it over from the local copy, and it counts
	 * as 1 in the digest flag byte.
	 */
	@DatabaseField(columnName = KEY_INAUTHENTIC)
	public boolean	inauthentic			= false;
	
	@DatabaseField(columnName = KEY_OFFER_DETAILS)
	public String	offerDetails		= null;

	@DatabaseField(columnName = KEY_OFFER_TERMS)
	public String	offerTerms			= null;

	@DatabaseField(columnName = KEY_APP_UID)
	public int		appUid;

	@DatabaseField(columnName = KEY_PROMOTION_USE_QUOTA_IN_MB)
	public int		promotionUseQuotaInMb;

	@DatabaseField(columnName = KEY_PROMOTION_EARN_QUOTA_IN_MB)
	public int		promotionEarnQuotaInMb;

	@DatabaseField(columnName = KEY_PROMO_INSTALL_REWARD_AMOUNT)
	public int		promoInstallRewardAmount;

	/**
	 * Wait in minutes after promoCompletedAtTime before another promo unit is allowed. It is part
	 * of the digest.
	 */
	@DatabaseField(columnName = KEY_MINS_BTWN_PROMOS)
	public Integer	minutesBetweenPromos;

	@DatabaseField(columnName = KEY_PROMO_PACKAGE_SIZE)
	public int		promoPackageSize;

	/**
	 * The constructor always sets it to true. It counts as 2 in the digest flag byte.
	 */
	@DatabaseField(columnName = KEY_IS_PROMO_VALID)
	public boolean	isPromoValid;

	/**
	 * Completion time in epoch milliseconds, with 0 meaning not completed.
	 * queryAllInstalledPromotionsWithoutOpenPromoUnits selects only rows where it is nonzero.
	 */
	@DatabaseField(columnName = KEY_PROMO_COMPLETED_TIME)
	public long		promoCompletedAtTime;

	/**
	 * Base64 SHA-256 from getDigest. It is written on every save and compared on every query.
	 */
	@DatabaseField(columnName = KEY_DIGEST)
	public String	digest;

	public DBPromotion() {
		// needed by ormlite
	}

	public DBPromotion(Context context, Promotion promotion, DBPromotion localCopy) {
		this.appUid = Utils.getSponsorAppUid(context, promotion.getPackageName());
		this.appName = promotion.getAppName();
		this.promotionId = promotion.getPackageName();
		this.packageName = promotion.getPackageName();
		this.promoLogoUrl = promotion.getLogoUrl();
		this.promotionUseQuotaInMb = promotion.getUseDataAmount();
		this.promotionEarnQuotaInMb = promotion.getEarnDataAmount();
		this.minutesBetweenPromos = promotion.getDurationInMinutes();
		this.promoInstallRewardAmount = promotion.getInstallRewardAmount();
		this.promoInstallUrl = promotion.getInstallUrl();
		this.promoPackageSize = promotion.getPackageSize();
		this.isPromoValid = true;
		this.appDescription = promotion.getAppDescription();
		this.offerDetails = promotion.getOfferDetails();
		this.offerTerms = promotion.getOfferTerms();

		// With no local row, the completion time becomes now only when the promotion has no
		// promoUnitId and the sponsor app is already installed; otherwise it is 0. With a local
		// row, the completion time and inauthentic flag are copied, so a server refresh does not
		// reset them.
		if (localCopy == null) {
			if (promotion.promoUnitId == null && promoCompletedAtTime == 0
					&& Utils.isSponsorAppInstalled(context, packageName)) {
				promoCompletedAtTime = System.currentTimeMillis();
			} else {
				promoCompletedAtTime = 0;
			}
		} else {
			promoCompletedAtTime = localCopy.promoCompletedAtTime;
			inauthentic = localCopy.inauthentic;
		}
	}

	public static Dao<DBPromotion, String> getDao() throws SQLException {
		if (dao == null) {
			dao = ORMHelper.helper.getDao(DBPromotion.class);
		}

		return dao;
	}

	public static void clearDao() {
		dao = null;
	}

	/**
	 * Returns milliseconds left until another promo unit is allowed; zero or negative means now.
	 * Example: completed at 1,000,000, gap of 30 minutes, now 1,600,000 gives 1,000,000 +
	 * 1,800,000 − 1,600,000 = 1,200,000 ms, which is 20 minutes.
	 */
	public long getTimeToNextPossiblePromoUnit(long nowTimeInMillis) {
		return promoCompletedAtTime + 60000 * minutesBetweenPromos - nowTimeInMillis;
	}

	/**
	 * The digest is refreshed first so the stored row passes later query checks. Returns true only
	 * if exactly one row was written; a SQLException gives false.
	 */
	public boolean create() {
		this.digest = getDigest();

		try {
			return getDao().create(this) == 1;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Same digest refresh as create. Returns false when no row with this promotionId exists, since
	 * then the row count is not 1.
	 */
	public boolean update() {
		this.digest = getDigest();

		try {
			return getDao().update(this) == 1;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Returns true when the row was either inserted or changed.
	 */
	public boolean createOrUpdate() {
		this.digest = getDigest();

		try {
			Dao.CreateOrUpdateStatus status = getDao().createOrUpdate(this);
			return status.isCreated() || status.isUpdated();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Refuses to delete, returning false, while DBPromoUnit finds a unit for this promotionId, so
	 * a promotion is never removed under an open unit.
	 */
	public boolean delete() {
		if (DBPromoUnit.queryByPromotionId(promotionId) != null) return false;

		try {
			return getDao().delete(this) == 1;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Removes every row in the table. Any failure is swallowed and the caller gets no result.
	 */
	public static void deleteAll() {
		try {
			DeleteBuilder<DBPromotion, String> deleteBuilder = getDao().deleteBuilder();
			deleteBuilder.delete();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * A missing row gives null. A tampered one (no digest, or one that doesn't match) starts a
	 * reset and also gives null.
	 */
	public static DBPromotion query(String promotionId) {
		try {
			DBPromotion dbPromotion = getDao().queryForId(promotionId);
			if (dbPromotion != null && (dbPromotion.digest == null
					|| !(dbPromotion.digest.equals(dbPromotion.getDigest())))) {
				GigatoService.startResetAndRestoreState(GigatoApplication.context);
				return null;
			}
			return dbPromotion;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Same digest check as query, but it matches on the package-name column and takes the first
	 * row found.
	 */
	public static DBPromotion queryByPackageName(String packageName) {
		try {
			DBPromotion dbPromotion = getDao().queryBuilder().where().eq(KEY_PACKAGE_NAME, packageName).queryForFirst();
			if (dbPromotion != null && (dbPromotion.digest == null
					|| !(dbPromotion.digest.equals(dbPromotion.getDigest())))) {
				GigatoService.startResetAndRestoreState(GigatoApplication.context);
				return null;
			}
			return dbPromotion;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * One failing row fails the whole list, so a reset starts and null is returned. Callers get
	 * either every verified row or nothing.
	 */
	public static List<DBPromotion> queryAll() {
		try {
			List<DBPromotion> allDBPromos = getDao().queryForAll();
			for (DBPromotion dbPromotion : allDBPromos) {
				if (dbPromotion == null || dbPromotion.digest == null
						|| !dbPromotion.digest.equals(dbPromotion.getDigest())) {
					GigatoService.startResetAndRestoreState(GigatoApplication.context);
					return null;
				}
			}
			return allDBPromos;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Rows are sorted ascending by app name, with the same all-or-nothing digest check as
	 * queryAll.
	 */
	public static List<DBPromotion> queryAllOrderByAppName() {
		try {
			List<DBPromotion> allDBPromosOrderByAppName = getDao().queryBuilder().orderBy(KEY_APP_NAME, true).query();
			for (DBPromotion dbPromotion : allDBPromosOrderByAppName) {
				if (dbPromotion == null || dbPromotion.digest == null
						|| !dbPromotion.digest.equals(dbPromotion.getDigest())) {
					GigatoService.startResetAndRestoreState(GigatoApplication.context);
					return null;
				}
			}
			return allDBPromosOrderByAppName;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Every row is verified before any name is collected, so no names are returned from a table
	 * that fails the check.
	 */
	public static List<String> queryAllPackageNamesOrderByAppName() {
		try {
			List<DBPromotion> allDBPromosOrderByAppName = getDao().queryBuilder().orderBy(KEY_APP_NAME, true).query();
			for (DBPromotion dbPromotion : allDBPromosOrderByAppName) {
				if (dbPromotion == null || dbPromotion.digest == null
						|| !dbPromotion.digest.equals(dbPromotion.getDigest())) {
					GigatoService.startResetAndRestoreState(GigatoApplication.context);
					return null;
				}
			}

			List<String> allPackageNamesOrderByAppName = new ArrayList<String>();
			for (DBPromotion dbPromotion : allDBPromosOrderByAppName) {
				allPackageNamesOrderByAppName.add(dbPromotion.packageName);
			}
			return allPackageNamesOrderByAppName;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Every row with a nonzero completion time is digest-checked, including rows later dropped
	 * because their sponsor app is no longer installed. Only installed ones are returned.
	 */
	public static List<DBPromotion> queryAllInstalledPromotionsWithoutOpenPromoUnits(Context context) {
		try {
			List<DBPromotion> allDBPromosWithCompletedTimeNotZero = getDao().queryBuilder().where().ne(
					KEY_PROMO_COMPLETED_TIME, 0).query();

			List<DBPromotion> allDBPromosWithCompletedTimeNotZeroAndInstalled = new ArrayList<DBPromotion>();
			for (DBPromotion dbPromotion : allDBPromosWithCompletedTimeNotZero) {
				if (dbPromotion == null || dbPromotion.digest == null
						|| !dbPromotion.digest.equals(dbPromotion.getDigest())) {
					GigatoService.startResetAndRestoreState(GigatoApplication.context);
					return null;
				}

				if (Utils.isSponsorAppInstalled(context, dbPromotion.packageName)) {
					allDBPromosWithCompletedTimeNotZeroAndInstalled.add(dbPromotion);
				}
			}
			return allDBPromosWithCompletedTimeNotZeroAndInstalled;
		} catch (SQLException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		// Serializes through the shared Gson instance, so the JSON uses field names, not the
		// column keys, and includes the digest.
		return GigatoApplication.gson.toJson(this);
	}

	// Keys
	public static final String	KEY_PROMOTION_ID							= "a";
	public static final String	KEY_PACKAGE_NAME							= "b";
	public static final String	KEY_APP_NAME								= "c";
	public static final String	KEY_APP_UID									= "d";
	public static final String	KEY_PROMO_LOGO_URL							= "e";
	public static final String	KEY_PROMO_INSTALL_URL						= "f";
	public static final String	KEY_PROMOTION_USE_QUOTA_IN_MB				= "g";
	public static final String	KEY_PROMOTION_EARN_QUOTA_IN_MB				= "h";
	public static final String	KEY_PROMO_INSTALL_REWARD_AMOUNT				= "i";
	public static final String	KEY_PROMO_PACKAGE_SIZE						= "j";
	public static final String	KEY_MINS_BTWN_PROMOS						= "k";
	public static final String	KEY_IS_PROMO_VALID							= "l";
	public static final String	KEY_PROMO_COMPLETED_TIME					= "m";
	public static final String	KEY_APP_DESCRIPTION							= "n";
	public static final String	KEY_OFFER_DETAILS							= "o";
	public static final String	KEY_OFFER_TERMS								= "p";
	public static final String	KEY_INAUTHENTIC								= "q";
	public static final String	KEY_DIGEST									= "r";

	/**
	 * Returns null if promotionId, packageName or appName is null, or if SHA-256 is unavailable. A
	 * row saved with a null digest fails every later query check. The strings are hashed with the
	 * platform default charset, followed by Utils.getCommonDigestBytes.
	 */
	private String getDigest() {

		if (promotionId == null || packageName == null || appName == null) return null;

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		md.update(promotionId.getBytes());
		md.update(packageName.getBytes());
		md.update(appName.getBytes());
		md.update(Utils.getCommonDigestBytes());

		// Four ints of 4 bytes plus one flag byte make 17 bytes, written in ByteBuffer's default
		// big-endian order. The order of these puts must stay fixed, or every stored digest stops
		// matching.
		ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8 * 4 + Byte.SIZE / 8);
		buffer.putInt(promotionUseQuotaInMb);
		buffer.putInt(promotionEarnQuotaInMb);
		buffer.putInt(promoInstallRewardAmount);
		buffer.putInt(minutesBetweenPromos);

		// inauthentic adds 1 and isPromoValid adds 2, so a valid, inauthentic row hashes a flag of
		// 3.
		byte flags = 0;
		if (inauthentic) flags += 1;
		if (isPromoValid) flags += 2;

		buffer.put(flags);

		md.update(buffer.array());

		// No padding and no line wrap, so a 32-byte hash becomes a single 43-character string.
		return Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
