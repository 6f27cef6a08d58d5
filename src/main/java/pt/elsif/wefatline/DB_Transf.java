/*
 * Wraps one SQLite file per instance. Its name is held in an instance field, so separate instances
 * open separate files independently. open() builds a helper and caches the writable connection in
 * mDb, which the counting, insert, update, query and _COLLATE helpers all use, so it must be
 * called first. Database() differs from the other wrappers by turning any failure into a null
 * return.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

public class DB_Transf
{
	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/** The file this instance opens (the app's tasks open theirs at once, on several threads). */
	private final String DATABASE_NAME;
	private static final int DATABASE_VERSION = 1;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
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

	public DB_Transf(Context context, String databaseName)
	{
		this.mCtx = context;
		DATABASE_NAME = databaseName;
	}

	public DB_Transf open() throws SQLException
	{
		// Each call builds a new helper, and close() releases only the latest one.
		mDbHelper = new DatabaseHelper(mCtx, DATABASE_NAME);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public SQLiteDatabase Database()
	{
		try
		{
			return(mDbHelper.getWritableDatabase());
		}
		catch(Exception Err)
		{
			// Any exception, including a NullPointerException when open() has not run, yields
			// null, so callers must check for null.
			return(null);
		}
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
		// An empty where counts every row, and params bind to its ? placeholders.
		if (where.length()>0) SqlTxt+=" WHERE "+where;
		cur=mDb.rawQuery(SqlTxt,params);
		N=cur.getCount();
		cur.close();
		return(N);
	}

	public long Insert(String tabela,ContentValues valores)
	{
		// Returns the new row id, or -1 when the insert fails.
		return(mDb.insert(tabela, null, valores));
	}

	public void Update(String tabela,ContentValues valores,int numregisto)
	{
		// Matches rows by their NumRegisto value, passed as a bound string argument; for example,
		// 12 becomes "12".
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
		// The DISTINCT query is moved to its first row; with an empty result there is no current
		// row to read.
		if (cursor!=null) cursor.moveToFirst();
		return(cursor);
	}

	public Cursor rawQuery_COLLATE(String sqlText,String[] eArgs)
	{
		Cursor c=rawQuery_COLLATE(sqlText,eArgs,null);
		return(c);
	}

	public Cursor rawQuery_COLLATE(String sql, String[] selectionArgs,CancellationSignal cancellationSignal)
	{
		Cursor cur;
		try
		{
			// Tries the SQL rewritten by FuncoesDB first. If rewriting or running it throws, the
			// original SQL runs, and any error from that propagates.
			String sqlCollate=FuncoesDB.string_ChangeOrderBy_COLLATE(sql);
			cur=mDb.rawQuery(sqlCollate,selectionArgs,cancellationSignal);
		}catch (Exception Err)
		{
			cur=mDb.rawQuery(sql,selectionArgs,cancellationSignal);
		}
		return(cur);
	}

	public Cursor rawQueryWithFactory_COLLATE(SQLiteDatabase.CursorFactory cursorFactory,String sqlText,String[] eArgs,String editTable)
	{
		Cursor c=rawQueryWithFactory_COLLATE(cursorFactory,sqlText,eArgs,editTable,null);
		return(c);
	}

	public Cursor rawQueryWithFactory_COLLATE(SQLiteDatabase.CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal)
	{
		Cursor cur;
		try
		{
			String sqlCollate=FuncoesDB.string_ChangeOrderBy_COLLATE(sql);
			// Uses the same fallback order, passing the cursor factory and editTable unchanged to
			// both attempts.
			cur=mDb.rawQueryWithFactory(cursorFactory,sqlCollate,selectionArgs,editTable,cancellationSignal);
		}catch(Exception Err)
		{
			cur=mDb.rawQueryWithFactory(cursorFactory,sql,selectionArgs,editTable,cancellationSignal);

		}
		return(cur);
	}

}
