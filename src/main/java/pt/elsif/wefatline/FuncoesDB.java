/*
 * Static SQLite helpers: dropping, creating and altering tables, checking whether a table exists,
 * closing a DB_Empresa, probing a database file, reading cursor columns by name, and rewriting an
 * ORDER BY clause so each term sorts with COLLATE LOCALIZED. Every method is independent and takes
 * its connection or cursor from the caller. The only shared state read or written here is
 * lastError, which getDatabaseState sets when a database file fails to open.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

public class FuncoesDB
{
	/**
	 * Set only by getDatabaseState when it catches an exception. A later successful check does not
	 * clear it, so it keeps the last failure message.
	 */
	public static String lastError = "";
	public static boolean isEncrypting_Decrypting = false;

	/**
	 * Errors such as a table that does not exist are caught and printed, so the caller gets no
	 * result to test.
	 */
	public static void DropTabela(DB_Empresa mDB_Empresa, String tableName)
	{
		try { mDB_Empresa.Database().execSQL("DROP TABLE " + tableName); } catch(SQLException e) { e.printStackTrace(); }
	}

	public static boolean Table_Exists(DB_Empresa mDB_Empresa, String tableName)
	{
		// Counts sqlite_master rows of type 'table' with the given name, binding both values as
		// arguments.
		Cursor cur = mDB_Empresa.rawQuery_COLLATE("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
		// An empty cursor counts as "no table". The cursor is closed on both return paths.
		if(!cur.moveToFirst())
		{
			cur.close();
			return false;
		}
		int count = cur.getInt(0);
		cur.close();
		return count > 0;
	}

	/**
	 * Also returns true when the wrapper is null or already closed. It returns false only if the
	 * isOpen check or close throws.
	 */
	public static boolean DbEmp_Close(DB_Empresa mDB_Empresa)
	{
		try
		{
			if(mDB_Empresa != null)
				if(mDB_Empresa.Database().isOpen()) mDB_Empresa.close();
			return true;
		}
		catch(Exception e) { e.printStackTrace(); return false; }
	}

// 0: OK, -1: No File, 1: Erro
	public static int getDatabaseState(Context ctx, String dbName)
	{
		// The file lives under the app's own databases folder, e.g. dbName "x.db" gives
		// .../databases/x.db. A missing file returns -1 without any open attempt.
		File dbFile = new File("//data/data/" + ctx.getPackageName() + "/databases/" + dbName);
		if(dbFile.exists())
		{
			SQLiteDatabase checkDB = null;
			try
			{
				// Any exception from opening read-only or reading the version returns 1 with
				// lastError set. The finally block closes the handle before either 1 or 0 is
				// returned.
				checkDB = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
				checkDB.getVersion();
			}
			catch(Exception e) {
				lastError = e.getMessage();
				return 1;
			}
			finally { if(checkDB != null) { checkDB.close(); } }
			return 0;
		}
		return -1;
	}

	/**
	 * cs, cd, ci and cl look up the column by name on every call. getColumnIndex gives -1 for a
	 * name not in the result, and the getter then throws.
	 */
	public static String cs(Cursor c, String fieldName)
	{
		return c.getString(c.getColumnIndex(fieldName));
	}

	public static double cd(Cursor c, String fieldName)
	{
		return c.getDouble(c.getColumnIndex(fieldName));
	}

	public static int ci(Cursor c, String fieldName)
	{
		return c.getInt(c.getColumnIndex(fieldName));
	}

	public static long cl(Cursor c, String fieldName)
	{
		return c.getLong(c.getColumnIndex(fieldName));
	}

	public static boolean AlterTable(SQLiteDatabase mDatabase, String table, String fieldName, String fieldType)
	{
		try
		{
			// For example, ("T", "Nome", "TEXT") runs "Alter Table T Add Column Nome TEXT COLLATE
			// NOCASE". Errors such as a duplicate column give false.
			mDatabase.execSQL("Alter Table " + table + " Add Column " + fieldName + " " + fieldType + " COLLATE NOCASE");
			return true;
		}
		catch(SQLiteException e) { e.printStackTrace(); }
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}

	public static boolean ExecStatement(SQLiteDatabase mDatabase, String sql)
	{
		try
		{
			mDatabase.execSQL(sql);
			return true;
		}
		catch(SQLiteException e) { e.printStackTrace(); }
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}

	public static boolean CreateTable(SQLiteDatabase mDatabase, String tableName)
	{
		try
		{
			// The new table has only the NumRegisto autoincrement key, so every other column has
			// to be added afterwards, e.g. with AlterTable.
			mDatabase.execSQL("create table " + tableName + "(NumRegisto integer primary key autoincrement)");
			return true;
		}
		catch(SQLiteException e) { e.printStackTrace(); }
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}

	public static String string_ChangeOrderBy_COLLATE(String query)
	{
		// Line breaks become spaces first, so the "order by" and " limit " searches below can
		// match across lines.
		query = query.replace("\n", " ");
		query = query.replace("\r", " ");
		int strLen = -1;
		// Repeats until the length stops changing, so any run of spaces becomes one: four spaces
		// become two, then one.
		while(strLen != query.length())
		{
			strLen = query.length();
			query = query.replace("  ", " ");
		}
		// Only the first "order by", in any letter case, is rewritten.
		int orderByIndex = query.toLowerCase().indexOf("order by");
		StringBuilder newQuery = new StringBuilder();
		if(orderByIndex >= 0)
		{
			String orderByText = query.substring(orderByIndex + "order by ".length());
			String afterQuery = "";
			// A trailing " limit ..." is cut off and appended unchanged after the rewritten terms.
			int limitIndex = orderByText.toLowerCase().indexOf(" limit ");
			if(limitIndex >= 0)
			{
				afterQuery = orderByText.substring(limitIndex);
				orderByText = orderByText.substring(0, limitIndex);
			}
			String beforeQuery = query.substring(0, orderByIndex);
			// Worked example: "select * from t order by nome desc, cod limit 5" becomes "select *
			// from t  order by nome COLLATE LOCALIZED DESC, cod COLLATE LOCALIZED limit 5". The
			// direction word is cut off and put back after the collation.
			String[] orderArgs = orderByText.split(",");
			for(int i=0;i<orderArgs.length;i++)
			{
				if(i > 0) newQuery.append(",");
				int asPos = orderArgs[i].toLowerCase().indexOf(" asc");
				int descPos = orderArgs[i].toLowerCase().indexOf(" desc");
				// The > 0 test needs some text before " asc" or " desc", so a term that is only a
				// direction word keeps it as it is.
				if(asPos > 0) orderArgs[i] = orderArgs[i].substring(0, asPos);
				if(descPos > 0) orderArgs[i] = orderArgs[i].substring(0, descPos);
				newQuery.append(orderArgs[i]);
				newQuery.append(" COLLATE LOCALIZED");
				if(asPos > 0) newQuery.append(" ASC");
				if(descPos > 0) newQuery.append(" DESC");
			}
			query = beforeQuery + " order by " + newQuery.toString() + afterQuery;
		}
		return query;
	}
}
