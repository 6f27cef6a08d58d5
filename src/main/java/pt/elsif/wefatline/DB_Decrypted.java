/*
 * Wraps one SQLite file, named at construction, behind an SQLiteOpenHelper and offers raw helpers
 * for schema changes, counting, inserting, updating and querying. open() must run first: it builds
 * the helper and caches the writable connection in mDb. Every helper except Database() and close()
 * then uses mDb directly. Database() asks the helper again, which hands back its open connection,
 * and close() releases it through the helper.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB_Decrypted
{
	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final String mDatabaseName;

	private static String DATABASE_NAME = "";
	/**
	 * Integer.MAX_VALUE, so a file whose stored user version is lower goes through onUpgrade when
	 * it is opened; onCreate and onUpgrade both route to the same method.
	 */
	private static final int DATABASE_VERSION = 2147483647;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		DatabaseHelper(Context context, String databaseName)
		{
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			CreateAlterTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			CreateAlterTables(db);
		}

		private void CreateAlterTables(SQLiteDatabase db)
		{
		}


	}

	public DB_Decrypted(Context context, String databaseName)
	{
		this.mCtx = context;
		// The static name holds the most recently given name; open() uses this instance's own name.
		DATABASE_NAME = databaseName;
		this.mDatabaseName = databaseName;
	}

	/**
	 * mDbHelper is set only here, so Database() and close() also depend on open() having run.
	 */
	public DB_Decrypted open() throws SQLException
	{
		mDbHelper = new DatabaseHelper(mCtx, mDatabaseName);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public SQLiteDatabase Database()
	{
		return(mDbHelper.getWritableDatabase());
	}

	public void close()
	{
		mDbHelper.close();
	}

	public void AddField(String tabela, String campo, String tipo)
	{
		mDb.execSQL("ALTER TABLE " + tabela + " ADD COLUMN " + campo +
				" " + tipo + ";");
	}

	/**
	 * Counts rows by selecting numregisto from every row and taking the cursor's row count, so the
	 * table needs that column; the cursor is closed before returning.
	 */
	public long Conta(String tabela)
	{
		Cursor cur;
		long N=0;
		cur=mDb.rawQuery("Select numregisto from " + tabela,null);
		N=cur.getCount();
		cur.close();
		return(N);
	}

	public long Conta(String tabela,String where,String[] params)
	{
		Cursor cur;
		long N=0;
		String SqlTxt="Select numregisto from " + tabela;
		// An empty where counts the whole table, and a null one throws here. For example, where
		// "Estado=?" with params {"A"} gives "Select numregisto from T WHERE Estado=?".
		if (where.length()>0) SqlTxt+=" WHERE "+where;
		cur=mDb.rawQuery(SqlTxt,params);
		N=cur.getCount();
		cur.close();
		return(N);
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert hits an error.
	 */
	public long Insert(String tabela,ContentValues valores)
	{
		return(mDb.insert(tabela, null, valores));
	}

	/**
	 * SQLite matches column names without case, so NumRegisto is the same column that Conta reads.
	 */
	public void Update(String tabela,ContentValues valores,int numregisto)
	{
		mDb.update(tabela, valores, "NumRegisto=?", new String[] {String.valueOf(numregisto) });
	}

	public void Update(String tabela,ContentValues valores,String where,String ...params)
	{
		mDb.update(tabela, valores, where,params);
	}



	public void ExecSQL(String sql)
	{
		mDb.execSQL(sql);
	}

	public Cursor Query(String sql)
	{
		return(mDb.rawQuery(sql,null));
	}

	public Cursor GetTabela (String TableName,String[] campos,String where)
	{

		Cursor cursor=mDb.query(true,TableName,campos,where,null,null,null,null,null);
		// The query is DISTINCT (first argument true). The cursor is moved to its first row so
		// callers can read at once; on an empty result it has no current row.
		if (cursor!=null) cursor.moveToFirst();
		return(cursor);
	}

	public boolean AttachDatabase(String databasePath, String databaseAlias)
	{
		boolean result=false;

		// The name is resolved to a full path in the app's database folder. For example,
		// AttachDatabase("Cfg","cfg") runs ATTACH '<database folder>/Cfg' as cfg, after which its
		// tables read as cfg.<table>.
		databasePath="ATTACH '"+mCtx.getDatabasePath(databasePath).toString()+"' as "+databaseAlias;

		try
		{
			mDb.execSQL(databasePath);
			result=true;

		} catch (SQLException mSQLException)
		{
			mSQLException.printStackTrace();
		}

		// True only when ATTACH ran; an SQLException is printed and yields false.
		return(result);
	}

}
