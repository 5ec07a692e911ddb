/*
 * Keeps the per-user call log in a SQLite file under the app's files directory and mirrors it in
 * two in-memory lists for the screens. index_records holds one row per user and number, replaced
 * on each insert, while all_records keeps every call as its own row. indexRecords is filled from
 * the first table, and detailRecords is paged from the second and filtered by curNumbers. The uid
 * from ConfigUtil scopes the queries and is re-read whenever it is still unset. One instance is
 * shared through getInstance, and destroy closes the database and drops that instance.
 */
package com.calbevex.QQVoice.Record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbevex.QQVoice.Common.ConfigUtil;
import com.calbevex.QQVoice.Common.ThreadPoolUtil;
import com.calbevex.QQVoice.Common.Util;

import java.util.ArrayList;

public class RecordManager
{
	// RecordManager的单例
	private static RecordManager rmInstance = null;
	private static final String DB_NAME = "records.db";
	private static final String INDEX_TABLE = "index_records";
	private static final String TOTAL_TABLE = "all_records";
	/**
	 * Page sizes: a first detail load reads up to DEFAULTNUM rows, and each later "more" load
	 * reads up to MORENUM.
	 */
	private static final int DEFAULTNUM = 10;
	private static final int MORENUM = 5;
	/**
	 * Set only by the number-based detail load: true when that load returned at least one row,
	 * false when it returned none.
	 */
	public static boolean hasMore = false;

	private Context ctx;
	// 列表索引
	private ArrayList<RecordData> indexRecords = null;
	// 详情
	private ArrayList<RecordData> detailRecords = null;
	// 更多内容
	private ArrayList<RecordData> moreRecords = null;
	// 号码列表
	private ArrayList<String> curNumbers = null;
	private SQLiteDatabase recordsDB;
	// DB辅助类
	private DBHelper dbHelper;
	/**
	 * Starts null and is filled from ConfigUtil with the fallback string "null", which the data
	 * methods treat as still unset.
	 */
	private String uid;

	/**
	 * Creates the instance on the first call; later calls ignore ctx and return the same instance
	 * until destroy clears it.
	 */
	public static RecordManager getInstance(Context ctx)
	{
		if (rmInstance == null)
		{
			rmInstance = new RecordManager(ctx);
		}
		return rmInstance;
	}

	private RecordManager(Context ctx)
	{
		this.ctx = ctx;
		this.indexRecords = new ArrayList<RecordData>();
		this.detailRecords = new ArrayList<RecordData>();
		this.moreRecords = new ArrayList<RecordData>();
		this.curNumbers = new ArrayList<String>();
		initDB();
	}

	private void initDB()
	{
		recordsDB = SQLiteDatabase.openOrCreateDatabase(ctx.getFilesDir()
				.toString() + "/" + DB_NAME, null);
		// index
		String createIndexTableSQL = "CREATE TABLE IF NOT EXISTS " + INDEX_TABLE
				+ "(uid TEXT,cid TEXT,number TEXT,type INTEGER,time INTEGER,"
				+ "content TEXT"
				+ ",CONSTRAINT index_key PRIMARY KEY (uid,number) ON CONFLICT REPLACE)";
		// The key (uid,number) with ON CONFLICT REPLACE makes an insert for a number already
		// present replace that row, so this table keeps only the latest call per number.
		recordsDB.execSQL(createIndexTableSQL);
		// details
		String createAllTableSQL = "CREATE TABLE IF NOT EXISTS "
				+ TOTAL_TABLE
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "uid TEXT,number TEXT,type INTEGER,time INTEGER,content TEXT)";
		// The autoincrement id gives each call its own row, so repeated calls to one number are
		// all kept here.
		recordsDB.execSQL(createAllTableSQL);
	}

	/**
	 * After this, the next getInstance builds a new manager and reopens the file.
	 */
	public void destroy()
	{
		if (recordsDB != null && recordsDB.isOpen())
			recordsDB.close();
		// the next getInstance opens the database again
		rmInstance = null;
	}

	/**
	 * 首次载入通话记录索引表
	 */
	public void loadReords()
	{
		// uid is read again on every full load, so the index is filled for the account currently
		// stored in ConfigUtil.
		uid = ConfigUtil.getString("UID", "null");
		if (indexRecords.size() > 0)
		{
			indexRecords.clear();
		}
		ArrayList<RecordData> records = queryData();
		for (RecordData record : records)
		{
			// append=true keeps the newest-first order that queryData returns.
			addToIndex(record, true);
		}
	}

	/**
	 * 载入通话记录
	 * 
	 * @param async
	 *            是否需要使用新线程执行
	 */
	public void loadRecords(boolean async)
	{
		if (async)
		{
			// The load runs on the thread pool, so this call returns before indexRecords is
			// filled.
			Runnable loadRunnable = new LoadThread();
			ThreadPoolUtil.execute(loadRunnable);
		}
		else
		{
			loadReords();
		}
	}

	/**
	 * 载入特定号码的通话记录
	 * 
	 * @param cid
	 *            人员id
	 * @param more
	 *            是否是显示更多记录
	 */
	public void loadRecords(String cid, boolean more)
	{
		if (more)
		{
			if (moreRecords.size() > 0)
			{
				moreRecords.clear();
			}
		}
		int arrayLength = 0;
		if (detailRecords != null)
		{
			// The number of detail rows already held is the SQL offset for the next page.
			arrayLength = detailRecords.size();
		}
		ArrayList<RecordData> records = queryData(cid, arrayLength, more);
		for (RecordData record : records)
		{
			addToDetail(record, false);
		}
		if (more)
		{
			moreRecords.addAll(records);
		}
	}

	/**
	 * 载入特定号码的通话记录(根据电话号码)
	 * 
	 * @param numbers
	 *            需要查询的号码列表
	 * @param more
	 *            是否获取更多的
	 * @return 获取到的通话记录列表
	 */
	public ArrayList<RecordData> loadRecords(ArrayList<String> numbers,
			boolean more)
	{
		// Set before querying because addToDetail drops any record whose number is not in
		// curNumbers.
		curNumbers = numbers;
		if (more)
		{
			if (moreRecords.size() > 0)
			{
				moreRecords.clear();
			}
		}
		int arrayLength = 0;
		if (more)
		{
			if (detailRecords != null)
			{
				// Paging example: the first call uses offset 0 and limit 10; once 10 rows are
				// held, a "more" call uses offset 10 and limit 5.
				arrayLength = detailRecords.size();
			}
		}
		else
		{
			// 非"更多"时先清空详细表
			resetDetailRecords();
		}
		ArrayList<RecordData> records = queryData(numbers, arrayLength, more);
		if (records.size() > 0)
		{
			hasMore = true;
			for (RecordData record : records)
			{
				// Rows arrive newest first and each goes to the head, so rows t3,t2,t1 give
				// [t1,t2,t3]. detailRecords is therefore oldest-first, and an older "more" page
				// lands in front of what is already there.
				addToDetail(record, false);
			}
			if (more)
			{
				moreRecords.addAll(records);
			}
		}
		else
		{
			hasMore = false;
		}
		// Returns the manager's own list, which later loads keep changing.
		return detailRecords;
	}

	/**
	 * 删除通话记录
	 * 
	 * @param numbers
	 *            待删除的列表
	 */
	public void removeRecords(ArrayList<String> numbers)
	{
		// 从数据库中删除
		deleteData(numbers);
		// 从索引中删除
		for (int i = 0; i < indexRecords.size();)
		{
			RecordData record = indexRecords.get(i);
			if (numbers.contains(record.getNumber()))
			{
				// i advances only when nothing was removed, because remove shifts the next element
				// into slot i.
				indexRecords.remove(record);
			}
			else
			{
				i++;
			}
		}
	}

	/**
	 * 清空通话记录
	 */
	public void clearRecords()
	{
		// The database rows go first, then memory; only rows of the current uid are deleted.
		clearData();
		indexRecords.clear();
	}

	/**
	 * 添加至对外的通话记录索引
	 * 
	 * @param record
	 *            需要添加的通话记录。
	 * @param append
	 *            true：添加至末尾；false：添加至首部
	 * 
	 */
	private void addToIndex(RecordData record, boolean append)
	{
		// 先删除相同号码的旧索引
		String number = record.getNumber();
		// The loop stops at the first match, so no iteration continues over the list just changed;
		// because every add removes an older entry, each number appears at most once.
		for (RecordData aRecord : indexRecords)
		{
			String tmpNumber = aRecord.getNumber();
			if (tmpNumber.equals(number))
			{
				indexRecords.remove(aRecord);
				break;
			}
		}
		// The list holds a new RecordData built from the record, with a fixed voice-call label as
		// its content.
		record = new RecordData(record);
		record.setContent("语音通话");
		// The full load appends in query order; a new call goes to the head so it shows at the
		// top.
		if (append)
		{
			indexRecords.add(record);
		}
		else
		{
			indexRecords.add(0, record);
		}
	}

	/**
	 * 添加至对外的通话详细记录
	 * 
	 * @param record
	 *            需要添加的记录
	 * @param append
	 *            true：添加至末尾；false：添加至首部
	 */
	private void addToDetail(RecordData record, boolean append)
	{
		String number = record.getNumber();
		// Records with no number are never shown in the detail list.
		if (number == null || number.length() == 0)
		{
			return;
		}
		// Only records of the numbers currently open in the detail view are added.
		if (curNumbers.contains(number))
		{
			if (append)
			{
				detailRecords.add(record);
			}
			else
			{
				detailRecords.add(0, record);
			}
		}
	}

	/**
	 * 向RecordView中添加通话记录
	 * 
	 * @param record
	 *            需要添加的通话记录。
	 */
	public void addRecord(RecordData record)
	{
		// The new call goes to the top of the index and to the end of the oldest-first detail
		// list, and is then written to both tables.
		addToIndex(record, false);
		addToDetail(record, true);
		insertData(record);
	}

	/**
	 * 重置细节记录列表
	 */
	private void resetDetailRecords()
	{
		if (detailRecords.isEmpty())
			return;
		detailRecords.clear();
	}

	/**
	 * 向数据库中插入记录
	 * 
	 * @param record
	 *            待插入的记录信息
	 */
	public void insertData(RecordData record)
	{
		// Same guard as in the other data methods: a null uid or the fallback "null" triggers a
		// fresh read from ConfigUtil before touching the database.
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("cid", record.getCID());
		values.put("number", record.getNumber());
		values.put("type", record.getType());
		values.put("time", record.getTime());
		values.put("content", record.getContent());
		// Because of the REPLACE conflict clause, this overwrites any existing row for the same
		// uid and number.
		recordsDB.insert(INDEX_TABLE, null, values);

		// A new ContentValues without cid is used, since all_records has no cid column.
		values = new ContentValues();
		values.put("uid", uid);
		values.put("number", record.getNumber());
		values.put("type", record.getType());
		values.put("time", record.getTime());
		values.put("content", record.getContent());
		recordsDB.insert(TOTAL_TABLE, null, values);
	}

	/**
	 * 从数据库中删除特定用户的信息
	 * 
	 * @param cid
	 *            需要删除的用户的id
	 */
	public void deleteData(String cid)
	{
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		String whereClause = "uid=? AND cid=?";
		String[] whereArgs = new String[] { uid, cid };
		recordsDB.delete(INDEX_TABLE, whereClause, whereArgs);
		recordsDB.delete(TOTAL_TABLE, whereClause, whereArgs);
	}

	/**
	 * 从数据库中删除号码列表对应的所有通话记录(号码列表中的号码不一定是对同一个人的)
	 * 
	 * @param numbers
	 *            待删除的号码列表
	 */
	public void deleteData(ArrayList<String> numbers)
	{
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		String numStr = toSQLString(numbers);
		// The numbers are quoted into the SQL text by toSQLString, which drops entries that
		// Util.isNumeric rejects; uid is bound through the ? argument.
		String whereClause = "uid=? AND number IN (" + numStr + ")";
		String[] whereArgs = new String[] { uid };
		recordsDB.delete(INDEX_TABLE, whereClause, whereArgs);
		recordsDB.delete(TOTAL_TABLE, whereClause, whereArgs);
	}

	/**
	 * 清空表数据
	 */
	public void clearData()
	{
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		String whereClause = "uid=?";
		String[] whereArgs = new String[] { uid };
		recordsDB.delete(INDEX_TABLE, whereClause, whereArgs);
		recordsDB.delete(TOTAL_TABLE, whereClause, whereArgs);
	}

	/**
	 * 更新DB的记录表
	 * 
	 * @param record
	 *            待更新的记录
	 */
	public void updateData(RecordData record)
	{
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("cid", record.getCID());
		values.put("number", record.getNumber());
		values.put("type", record.getType());
		values.put("time", record.getTime());
		values.put("content", record.getContent());
		String whereClause = "uid=? AND number=?";
		String[] whereArgs = new String[] { uid, record.getNumber() };
		// Only the index table is changed; a record with no matching uid and number row changes
		// nothing.
		recordsDB.update(INDEX_TABLE, values, whereClause, whereArgs);
	}

	/**
	 * 从数据库中获取通话索引表中所有记录
	 */
	public ArrayList<RecordData> queryData()
	{
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		ArrayList<RecordData> records = new ArrayList<RecordData>();
		String querySQL = "SELECT cid,number,type,time,content FROM "
				+ INDEX_TABLE + " WHERE uid=? ORDER BY time DESC";
		// Returns the current user's index rows, newest call first.
		Cursor cursor = recordsDB.rawQuery(querySQL, new String[] { uid });
		while (cursor.moveToNext())
		{
			String cid = cursor.getString(cursor.getColumnIndex("cid"));
			String number = cursor.getString(cursor.getColumnIndex("number"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			RecordData record = new RecordData(cid, number, type, time, content);
			records.add(record);
		}
		cursor.close();
		return records;
	}

	/**
	 * 从数据库中获取通话详细列表的通话记录
	 * 
	 * @param cid
	 *            唯一人员cid
	 * @param count
	 *            开始的索引
	 * @param more
	 *            是否是对于"更多"的操作
	 */
	public ArrayList<RecordData> queryData(String cid, int count, boolean more)
	{
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		// A "more" request reads MORENUM rows; otherwise DEFAULTNUM.
		int num = more ? MORENUM : DEFAULTNUM;
		ArrayList<RecordData> records = new ArrayList<RecordData>();
		String querySQL = "SELECT number,type,time,content FROM " + TOTAL_TABLE
				+ "WHERE uid=?" + " AND cid=?" + "ORDER BY time DESC" + " LIMIT "
				+ count + "," + num;
		Cursor cursor = recordsDB.rawQuery(querySQL, new String[] { uid, cid });
		while (cursor.moveToNext())
		{
			String number = cursor.getString(cursor.getColumnIndex("number"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			RecordData record = new RecordData(cid, number, type, time, content);
			records.add(record);
		}
		cursor.close();
		return records;
	}

	/**
	 * 获取从数据库中所获得的特定用户的具体通话列表
	 * 
	 * @param numbers
	 *            手机号列表
	 * @param count
	 *            已经获取过的记录数量（用于分页）
	 * @param more
	 *            在点击"更多"时设为true。
	 */
	public ArrayList<RecordData> queryData(ArrayList<String> numbers,
			int count, boolean more)
	{
		if (uid == null || uid.equalsIgnoreCase("null"))
		{
			uid = ConfigUtil.getString("UID", "null");
		}
		// 默认值为10
		int num = more ? MORENUM : DEFAULTNUM;
		String numStr = toSQLString(numbers);
		ArrayList<RecordData> records = new ArrayList<RecordData>();
		// LIMIT count,num skips count rows and returns up to num, e.g. LIMIT 10,5 gives rows 11 to
		// 15 of the newest-first list.
		String querySQL = "SELECT number,type,time,content FROM " + TOTAL_TABLE
				+ " WHERE uid=? AND number IN (" + numStr + ")"
				+ " ORDER BY time DESC" + " LIMIT " + count + "," + num;
		Cursor cursor = recordsDB.rawQuery(querySQL, new String[] { uid });
		while (cursor.moveToNext())
		{
			String number = cursor.getString(cursor.getColumnIndex("number"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			// When content contains the voice-call duration prefix, the first prefix-length
			// characters are cut, leaving the text after it.
			if (content != null && content.contains("语音通话 通话时长:"))
			{
				content = content.substring("语音通话 通话时长:".length());
			}
			// These records are built without a cid.
			RecordData record = new RecordData(number, type, time, content);
			records.add(record);
		}
		cursor.close();
		return records;
	}

	/**
	 * 获取索引列表
	 */
	public ArrayList<RecordData> getIndexRecords()
	{
		// RecordView and RecordViewAdapter read this list directly, so changes made here show on
		// their next reload.
		return indexRecords;
	}

	/**
	 * 获取详情列表
	 */
	public ArrayList<RecordData> getDetailRecords()
	{
		return detailRecords;
	}

	/**
	 * 将号码列表中的数字号码拼接为SQL的IN列表内容
	 */
	private String toSQLString(ArrayList<String> numbers)
	{
		// Example: ["123","456"] gives '123','456' when both pass Util.isNumeric; if no entry
		// passes, the result is an empty string.
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (String number : numbers)
		{
			if (Util.isNumeric(number))
			{
				if (first)
				{
					sb.append("'" + number + "'");
					first = false;
				}
				else
				{
					sb.append(",'" + number + "'");
				}
			}

		}
		return sb.toString();
	}

	/**
	 * Runs the full index load off the caller's thread for loadRecords(true).
	 */
	private class LoadThread implements Runnable
	{
		@Override
		public void run()
		{
			loadReords();
		}
	}

	/**
	 * On a version change, onUpgrade drops both tables and recreates them, discarding every stored
	 * record.
	 */
	private static class DBHelper extends SQLiteOpenHelper
	{
		public DBHelper(Context context)
		{
			// 新建一个DB
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// create table index_records
			String createIndexTableSQL = "CREATE TABLE IF NOT EXISTS "
					+ INDEX_TABLE
					+ "(uid VARCHAR(20),number VARCHAR(20),"
					+ "time REAL,type INTEGER,content TEXT"
					+ ",CONSTRAINT index_key PRIMARY KEY (uid,number))";
			db.execSQL(createIndexTableSQL);
			// create table all_records
			String createAllTableSQL = "CREATE TABLE IF NOT EXISTS "
					+ TOTAL_TABLE
					+ "(uid VARCHAR(20),"
					+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "number VARCHAR(20),time REAL,type INTEGER,content TEXT)";
			db.execSQL(createAllTableSQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("drop table if exists " + INDEX_TABLE);
			db.execSQL("drop table if exists " + TOTAL_TABLE);
			onCreate(db);
		}
	}
}
