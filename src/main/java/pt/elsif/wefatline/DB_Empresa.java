/*
 * Wraps one SQLite file, chosen per instance, with the same raw helpers as the other database
 * wrappers, plus query methods that first try a rewritten form of the SQL. open() does nothing
 * more while the connection stays open and caches the connection in mDb, which all the other
 * helpers use, so open() must come before them. The _COLLATE queries pass the SQL through
 * FuncoesDB.string_ChangeOrderBy_COLLATE and fall back to the untouched text if rewriting or
 * running it throws.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

public class DB_Empresa
{
	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Static, so it holds the name given to the last constructor call, across all instances. Each
	 * instance opens its own file, kept in mDatabaseName.
	 */
	private static String DATABASE_NAME = "";
	private final String mDatabaseName;
	private static final int DATABASE_VERSION = 1;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		DatabaseHelper(Context context, String name)
		{
			super(context, name, null, DATABASE_VERSION);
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

	public DB_Empresa(Context context, String databaseName)
	{
		this.mCtx = context;
		this.mDatabaseName = databaseName;
		DATABASE_NAME = databaseName;
	}

	public DB_Empresa open() throws SQLException
	{
		// Returns at once when a helper exists and its database is still open, so repeated calls
		// share one connection; after close(), a new helper is built.
		if (mDbHelper!=null) if (mDb!=null) if (mDb.isOpen()==true) return(this);

		mDbHelper = new DatabaseHelper(mCtx, mDatabaseName);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public SQLiteDatabase Database()
	{
		// Returns the cached connection, which is null before open() and may be closed after
		// close().
		return(mDb);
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
		// Counts the same way as Conta(tabela). An empty where counts all rows, and params fill
		// its ? placeholders in order.
		if (where.length()>0) SqlTxt+=" WHERE "+where;
		cur=mDb.rawQuery(SqlTxt,params);
		N=cur.getCount();
		cur.close();
		return(N);
	}

	public long Insert(String tabela,ContentValues valores)
	{
		// Returns the new row id, or -1 on failure.
		return(mDb.insert(tabela, null, valores));
	}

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
		if (cursor!=null) cursor.moveToFirst();
		return(cursor);
	}

	public boolean AttachDatabase(String databasePath, String databaseAlias)
	{
		boolean result=false;

		// For example, AttachDatabase("Cfg","cfg") attaches the file Cfg from the app's database
		// folder under the alias cfg. It returns false, with the stack trace printed, if ATTACH
		// fails.
		databasePath="ATTACH '"+mCtx.getDatabasePath(databasePath).toString()+"' as "+databaseAlias;

		try
		{
			mDb.execSQL(databasePath);
			result=true;

		} catch (SQLException mSQLException)
		{
			mSQLException.printStackTrace();
		}

		return(result);
	}

	public Cursor rawQuery_COLLATE(String sqlText,String[] eArgs)
	{
		// Passes no cancellation signal and delegates to the three-argument form.
		Cursor c=rawQuery_COLLATE(sqlText,eArgs,null);
		return(c);
	}

	public Cursor rawQuery_COLLATE(String sql, String[] selectionArgs,CancellationSignal cancellationSignal)
	{
		Cursor cur;
		try
		{
			// Tries the text rewritten by FuncoesDB first. If that call or the query on it throws,
			// the original SQL runs instead, and an exception there reaches the caller.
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
			// Uses the same fallback as rawQuery_COLLATE, passing the cursor factory and editTable
			// unchanged to both attempts.
			cur=mDb.rawQueryWithFactory(cursorFactory,sqlCollate,selectionArgs,editTable,cancellationSignal);
		}catch(Exception Err)
		{
			cur=mDb.rawQueryWithFactory(cursorFactory,sql,selectionArgs,editTable,cancellationSignal);

		}
		return(cur);
	}

}
