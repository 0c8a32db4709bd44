/*
 * Keeps per-item playback progress in a local SQLite database, with an in-memory map in front of
 * it. initDb opens the shared static connection and, once per process, creates the tables and
 * brings their columns up to the current history version. closeDb counts down those opens and
 * closes the connection when the last user leaves. save writes both the map and the table, get
 * reads the map first and falls back to a query, and primeCache loads many rows into the map with
 * one query by URL hash. save, get and clear use the connection directly, so initDb must have
 * opened it first.
 */
package com.dallevel.rockplayer.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class PlaybackHistory {
	final private static String DB = "rockplayer_local";
	final private static String TABLE_PLAYED = "rp_played";
	final private static String TABLE_META = "rp_meta";
	final private static String META_PLAYED_HISTORY_VERSION = "history_ver";
	final private static String META_ROCKPLAYER_VERSION = "rp_ver";
	final private static int HISTORY_VER = 3;
	/**
	 * Keyed by the item string exactly as passed to save and get; the objects in it are handed out
	 * by get and updated in place by save.
	 */
	final private static HashMap<String, PlayFileInfo> cache = new HashMap<String, PlayFileInfo>();
	private static SQLiteDatabase db = null;
	private static boolean usingCache = true;
	/**
	 * Keeps table creation and upgrade to the first successful open in the process, even when the
	 * connection is later closed and reopened.
	 */
	private static boolean initialized = false;

	private static Context appContext = null;
	/**
	 * Counts initDb calls not yet matched by closeDb. With two opens, the first close leaves it at
	 * 1 and the connection open, and the second drops it to 0 and closes it.
	 */
	private static int initCount = 0;
	/**
	 * priming is true while primeCacheByCondition walks its cursor, and closeDb sets stopping to
	 * make that loop break early.
	 */
	private static boolean priming = false;
	private static boolean stopping = false;

	public synchronized static void initDb (Context ctx) {
		if (!initialized) {
			appContext = ctx.getApplicationContext();
		}

		try {
			if (db == null || !db.isOpen()) {
				db = ctx.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null);

				// create tables
				if (!initialized) {
					synchronized (db) {
						db.execSQL("CREATE TABLE IF NOT EXISTS rp_meta (meta_name TEXT, meta_value TEXT)");
						db.execSQL("CREATE TABLE IF NOT EXISTS rp_played (item_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						        + "item_duration INT, item_progress INT, watched_times INT, used_sys_player INT DEFAULT 0,"
						        + " item_first_access TEXT DEFAULT CURRENT_TIMESTAMP, item_last_access TEXT DEFAULT CURRENT_TIMESTAMP, "
						        + "item_url_hash INT, item_url TEXT)");
						maintainDb(ctx);
					}
					initialized = true;
				}
			}

		} catch (Exception e) {
			Log.d("RockPlayer", "db init failed", e);
		}

		++initCount;
	}

	/**
	 * Seeds rp_meta on a database with no rp_ver row, writing the current history version so that
	 * upgradeDb finds nothing to alter.
	 */
	public static void maintainDb(Context ctx) {
		Cursor result = db.rawQuery("SELECT meta_value FROM rp_meta WHERE meta_name='rp_ver'", null);
		if (result.getCount() == 0) {
			db.execSQL("INSERT INTO rp_meta (meta_name, meta_value) VALUES (?,?)", new String[] {META_ROCKPLAYER_VERSION, String.valueOf(Version.getVersion(ctx))});
			// add history record
			db.execSQL("INSERT INTO rp_meta (meta_name, meta_value) VALUES (?,?)", new String[] {META_PLAYED_HISTORY_VERSION, String.valueOf(HISTORY_VER)});
		}

		if (result != null) {
			result.close();
			result = null;
		}

		// add more columns for history table
		upgradeDb(ctx);
	}

	/**
	 * Brings an older rp_played up to HISTORY_VER. A version 1 table gets both watched_times and
	 * used_sys_player, and a version 2 table gets only used_sys_player. Without a history_ver row
	 * nothing changes.
	 */
	private static void upgradeDb(Context ctx) {
		Cursor result = db.rawQuery("SELECT meta_value FROM rp_meta WHERE meta_name='" + META_PLAYED_HISTORY_VERSION + "'", null);
		if (result.moveToFirst()) {
			int historyVerInDb = result.getInt(0);
			if (historyVerInDb < HISTORY_VER) {
				// update version info
				db.execSQL("UPDATE rp_meta SET meta_value=? WHERE meta_name=?", new String[] {String.valueOf(HISTORY_VER), META_PLAYED_HISTORY_VERSION});
			}
			// add columns for watched times
			if (historyVerInDb == 1) {
				db.execSQL("ALTER TABLE rp_played ADD COLUMN watched_times INT DEFAULT 0");
			}
			if (historyVerInDb < 3) {
				db.execSQL("ALTER TABLE rp_played ADD COLUMN used_sys_player INT DEFAULT 0");
			}

		}

		if (result != null) {
			result.close();
			result = null;
		}
	}

	/**
	 * set database connection instance to null
	 * if no body need it
	 */
	public static synchronized void closeDb() {
		--initCount;
		if (initCount <= 0 && db != null && db.isOpen()) {
			// A prime in progress holds the db monitor, so it is told to stop and given a short
			// time to notice.
			if (priming) {
				stopping = true;
				try {
					// give the priming loop time to stop
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			// Blocks until primeCacheByCondition leaves its block on the same monitor, so a prime
			// is not cut off mid-read.
			synchronized (db) {
				db.close();
				db = null;
			}
		}
	}

	/**
	 * A position at or past the duration, including 0 of 0, counts as finished: progress resets to
	 * 0 and the watch count rises by one, both in info and in the row.
	 */
	public static void save (String item, PlayFileInfo info) {
		boolean complete = false;
		if (info.mCurrentTime >= info.mDurationTime) {
			complete = true;
		}

		if (complete) {
			info.mCurrentTime = 0L;
			++ info.mWatchedTimes;
		}

		if (usingCache) {
			PlayFileInfo cachedInfo = cache.get(item);
			// The first save caches the caller's own object; later saves copy fields into the
			// cached one, so holders of a get result see the new values.
			if (cachedInfo == null) {
				cache.put(item, info);
			} else {
				cachedInfo.mCurrentTime = info.mCurrentTime;
				cachedInfo.mDurationTime = info.mDurationTime;
				cachedInfo.usedSystemPlayer = info.usedSystemPlayer;
				cachedInfo.mWatchedTimes = info.mWatchedTimes;
			}
		}

		Cursor result = null;
		try {
			result = db.query(TABLE_PLAYED, new String[] {"item_id"}, "item_url=?", new String[] {item}, null, null, null);
			if (result != null && result.getCount() > 0) {
				// Adds one to the stored watched_times rather than writing info's count, so the
				// row keeps its own tally.
				String sql = "UPDATE " + TABLE_PLAYED + " SET " + (complete ? "watched_times=watched_times+1," : "") + "item_duration=?,item_progress=?,used_sys_player=?,"
				        + "item_last_access=datetime('now') WHERE item_url=?;";
				db.execSQL(sql, new Object[] {info.mDurationTime, info.mCurrentTime, info.usedSystemPlayer ? 1:0, item});
			} else {
				// item_url_hash stores String.hashCode of the item, which primeCache matches on,
				// and a finished first play starts watched_times at 1.
				db.execSQL("INSERT INTO " + TABLE_PLAYED + " (" + (complete ? "watched_times," : "")
				        + "item_duration,item_progress,item_url,item_url_hash,used_sys_player)"
				        + " VALUES (" + (complete ? "1," : "") + "?,?,?,?,?);",
				        new Object[] {info.mDurationTime, info.mCurrentTime, item, item.hashCode(), info.usedSystemPlayer ? 1:0});
			}

			if (result != null) {
				result.close();
				result = null;
			}
		} catch (Exception e) {
			Log.d("RockPlayer", "history save failed", e);
		} finally {
			if (result != null)
				result.close();
		}
	}

	/**
	 * Returns the cached instance on a hit. Otherwise it reads the row, then caches and returns a
	 * new object. Null means no row or a failed query.
	 */
	public static PlayFileInfo get (String item) {
		PlayFileInfo info = null;
		if (usingCache) {
			info = cache.get(item);
			if (info != null) {
				return info;
			}
		}

		try {
			Cursor result = db.query(TABLE_PLAYED, new String[]{ "item_duration,item_progress,watched_times,used_sys_player" },
			        "item_url=?", new String[] { item }, null, null, null);
			if (result != null && result.moveToFirst()) {
				info = new PlayFileInfo();
				info.mDurationTime = result.getLong(0);
				info.mCurrentTime = result.getLong(1);
				info.mWatchedTimes = result.getInt(2);
				info.usedSystemPlayer = (result.getInt(3) != 0);

				if (usingCache) {
					cache.put(item, info);
				}

				result.close();
				return info;
			} else {
				if (result != null) {
					result.close();
					result = null;
				}
			}
		} catch (Exception e) {
			Log.d("RockPlayer", "history get item failed", e);
		}

		return null;
	}

	/**
	 * Empties the map and every rp_played row, leaving rp_meta and its versions in place.
	 */
	public static void clear() {
		if (usingCache) {
			cache.clear();
		}
		db.execSQL("DELETE FROM rp_played");
	}

	/**
	 * Builds a WHERE clause from the hashes of absolute paths not yet cached. For example, paths
	 * hashing to 12 and -7 give item_url_hash in (12,-7). When nothing is left to load, the list
	 * is empty, which SQLite accepts and matches no rows.
	 */
	public static void primeCache(File[] items) {
		StringBuffer cond = new StringBuffer(256);
		cond.append("item_url_hash in (");
		boolean first = true;
		for (File f: items) {
			if (cache.get(f.getAbsolutePath()) == null) {
				if (!first) {
					cond.append(",");
				} else {
					first = false;
				}
				cond.append(f.getAbsolutePath().hashCode());
			}
		}
		cond.append(")");

		primeCacheByCondition(cond.toString());
	}

	public static void primeCache(String[] items) {
		StringBuffer cond = new StringBuffer(256);
		cond.append("item_url_hash in (");
		boolean first = true;
		for (String f: items) {
			if (cache.get(f) == null) {
				if (!first) {
					cond.append(",");
				} else {
					first = false;
				}
				cond.append(f.hashCode());
			}
		}
		cond.append(")");

		primeCacheByCondition(cond.toString());
	}

	/**
	 * Runs condition as a raw WHERE clause and caches each row under its item_url. The read holds
	 * the db monitor that closeDb waits on, and both flags are reset even after a failure or an
	 * early break.
	 */
	public static void primeCacheByCondition(String condition) {
		if (db != null) {
			synchronized (db) {
				priming = true;
				try {
					Cursor result = db.query(TABLE_PLAYED, new String[]{ "item_duration,item_progress,watched_times,item_url,used_sys_player" },
					        condition, null, null, null, null);
					if (result != null) {
						int count = result.getCount();
						for (int i = 0; i < count; ++i) {
							if (stopping) {
								break;
							}

							if (result.moveToPosition(i)) {
								cacheOneItem(result.getString(3), result);
							}
						}
						result.close();
						result = null;
					}

				} catch (Exception e) {
					Log.d("RockPlayer","history cache prime failed", e);
				}

				priming = false;
				stopping = false;
			}

		} else {
			Log.d("RockPlayer", "try to prime history cache, but db connection is null");
		}
	}

	/**
	 * Indexes follow primeCacheByCondition's column list, where used_sys_player is 4, not get's.
	 */
	private static void cacheOneItem (String item, Cursor result) {
		PlayFileInfo info = new PlayFileInfo();
		info.mDurationTime = result.getLong(0);
		info.mCurrentTime = result.getLong(1);
		info.mWatchedTimes = result.getInt(2);
		info.usedSystemPlayer = (result.getInt(4) != 0);
		cache.put(item, info);
	}

	public static boolean lastTimeUsedSystemPlayer (String item) {
		PlayFileInfo info = PlaybackHistory.get(item);
		if (info != null) {
			return info.usedSystemPlayer;
		}

		// no history for this item
		return false;
	}
}
