/*
 * Wraps one SQLite database file for the app. open creates or reopens a SQLiteOpenHelper whose
 * onCreate and onUpgrade both run the same schema script; the other methods run inserts, updates,
 * counts and raw queries on the resulting connection. The script creates tables Configura,
 * Settings, NV, NK and NK_CRY through FuncoesDB, adds their columns and fills defaults into rows
 * where new columns are still null. The file name sits in a static field set by the constructor,
 * and open must run before any method that uses mDb.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

public class DB_Config {
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which reruns the whole
     * script in CreateAlterTables.
     */
    private static final int DATABASE_VERSION = 24;
    /**
     * Static, so each constructor call replaces the name for all instances; a helper created later
     * by open on an older instance uses the most recent name.
     */
    private static String DATABASE_NAME = "";
    private final Context mCtx;

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    public DB_Config(Context ctx, String dbName) {
        this.mCtx = ctx;
        DATABASE_NAME = dbName;
    }

    public DB_Config open() throws SQLException {
        // A new helper and writable connection are made on the first call and whenever the held
        // connection is not open, for example after close; an open connection is reused.
        if ((mDbHelper == null) || (mDb == null)) {
            mDbHelper = new DatabaseHelper(mCtx);
            mDb = mDbHelper.getWritableDatabase();
        } else {
            if (mDb.isOpen()==false) {
                mDbHelper = new DatabaseHelper(mCtx);
                mDb = mDbHelper.getWritableDatabase();
            }

        }
        return this;
    }

    public SQLiteDatabase Database() {
        return mDb;
    }

    /**
     * Closes through the helper; calling this before open throws NullPointerException because
     * mDbHelper is still null. A later open finds mDb closed and builds a new helper.
     */
    public void close() {
        mDbHelper.close();
    }

    /**
     * Table, column and type are joined directly into the ALTER TABLE text. A failure, such as a
     * column that already exists, is printed and ignored, so the caller gets no signal.
     */
    public void AddField(String DB, String Campo, String Tipo) {
        try {
            mDb.execSQL("ALTER TABLE " + DB + " ADD COLUMN " + Campo + " " + Tipo + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            CreateAlterTables(db);
        }

        /**
         * Runs both for a new file and for any upgrade, so on upgrade every step runs against the
         * existing tables and rows. New columns and their defaults are added by appending steps to
         * this script.
         */
        private void CreateAlterTables(SQLiteDatabase db){
            {   //Tabela Configura
                FuncoesDB.CreateTable(db, "Configura");
                FuncoesDB.AlterTable(db, "Configura", "Activo", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "NomeEmpresa", "text null");
                FuncoesDB.AlterTable(db, "Configura", "ServerAddress", "text null");
                FuncoesDB.AlterTable(db, "Configura", "SQLServer", "text null");
                FuncoesDB.AlterTable(db, "Configura", "SQLLogin", "text null");
                FuncoesDB.AlterTable(db, "Configura", "SQLPassword", "text null");
                FuncoesDB.AlterTable(db, "Configura", "SQLDatabase", "text null");
                FuncoesDB.AlterTable(db, "Configura", "FileName", "text null");
                FuncoesDB.AlterTable(db, "Configura", "LastActivo", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "LastUserSelected", "text null");
                FuncoesDB.AlterTable(db, "Configura", "TocaAlertas", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "VibraAlertas", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "MaxRegGrelhas", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "Utilizador", "text null");
                FuncoesDB.AlterTable(db, "Configura", "PrinterModel", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "ImpFatura", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "ImpRecibo", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "ImpEncomenda", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "SQLServerLic", "text null");
                FuncoesDB.AlterTable(db, "Configura", "SQLLoginLic", "text null");
                FuncoesDB.AlterTable(db, "Configura", "SQLPasswordLic", "text null");
                FuncoesDB.AlterTable(db, "Configura", "ImpLote", "integer null");
                FuncoesDB.AlterTable(db, "Configura", "LastVersion", "text null COLLATE NOCASE");
            }
            { //Tabela Settings
                FuncoesDB.CreateTable(db, "Settings");
                FuncoesDB.AlterTable(db, "Settings", "Chave", "text null");
                FuncoesDB.AlterTable(db, "Settings", "IntValue", "integer null");
                FuncoesDB.AlterTable(db, "Settings", "StringValue", "text null");
            }
            { //Tabela NV
                FuncoesDB.CreateTable(db, "NV");
                FuncoesDB.AlterTable(db, "NV", "Date", "text null");
                FuncoesDB.AlterTable(db, "NV", "lista", "text null");
            }
           { //Tabela NK
                 FuncoesDB.CreateTable(db, "NK");
                 FuncoesDB.AlterTable(db, "NK", "par1", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK", "par2", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK", "par3", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK", "par4", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK", "par5", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK", "par6", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK", "par7", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK", "par8", "text null COLLATE NOCASE");
             }
           { //Tabela NK_CRY
                 FuncoesDB.CreateTable(db, "NK_CRY");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par1", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par2", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par3", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par4", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par5", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par6", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par7", "text null COLLATE NOCASE");
                 FuncoesDB.AlterTable(db, "NK_CRY", "par8", "text null COLLATE NOCASE");
            }
             { //Tabela Configura
                 FuncoesDB.AlterTable(db, "Configura", "ImportaImagens", "integer null");
             }

            // Fill default values where columns are still null
            FuncoesDB.ExecStatement(db, "Update Configura Set FileName='' Where FileName is Null");
            FuncoesDB.ExecStatement(db, "Update Configura Set LastActivo=0 Where LastActivo is Null");
            FuncoesDB.ExecStatement(db, "Update Configura Set ImportaImagens=0 Where ImportaImagens is Null");

            //Tabela Configura: Purpose: permissions
            FuncoesDB.AlterTable(db, "Configura", "Acc_Fact", "integer null");
            FuncoesDB.AlterTable(db, "Configura", "Acc_Enc", "integer null");
            FuncoesDB.AlterTable(db, "Configura", "Acc_Rec", "integer null");
            FuncoesDB.AlterTable(db, "Configura", "Acc_Fic", "integer null");
            FuncoesDB.AlterTable(db, "Configura", "Acc_SegVia", "integer null");
            FuncoesDB.AlterTable(db, "Configura", "Acc_ListDiv", "integer null");
            // Each permission column added above gets 1 in any row where it is still null, so
            // existing rows end up with all six permissions set.
            FuncoesDB.ExecStatement(db, "Update Configura Set Acc_Fact=1 Where Acc_Fact is Null");
            FuncoesDB.ExecStatement(db, "Update Configura Set Acc_Enc=1 Where Acc_Enc is Null");
            FuncoesDB.ExecStatement(db, "Update Configura Set Acc_Rec=1 Where Acc_Rec is Null");
            FuncoesDB.ExecStatement(db, "Update Configura Set Acc_Fic=1 Where Acc_Fic is Null");
            FuncoesDB.ExecStatement(db, "Update Configura Set Acc_SegVia=1 Where Acc_SegVia is Null");
            FuncoesDB.ExecStatement(db, "Update Configura Set Acc_ListDiv=1 Where Acc_ListDiv is Null");

            //Tabela Configura: Purpose: Pesquisa Produto em 3 niveis
            FuncoesDB.AlterTable(db, "Configura", "PesqProTresNiveis", "integer null");
            FuncoesDB.ExecStatement(db, "Update Configura Set PesqProTresNiveis=0 Where PesqProTresNiveis is Null");

            //Tabela Configura: Purpose: Impressão Códigos de Barras -->  Imprimir Código de Barras, Imprimir texto no Códido de Barras e Formato do Códido de Barras
            FuncoesDB.AlterTable(db, "Configura", "TalaoImpCodBarras", "integer null");
            FuncoesDB.AlterTable(db, "Configura", "TalaoImpCodBarrasTexto", "integer null");
            FuncoesDB.AlterTable(db, "Configura", "TalaoImpCodBarrasFormato", "text null COLLATE NOCASE");
            FuncoesDB.ExecStatement(db, "Update Configura Set TalaoImpCodBarras=0 where TalaoImpCodBarras is null");
            FuncoesDB.ExecStatement(db, "Update Configura Set TalaoImpCodBarrasTexto=0 where TalaoImpCodBarrasTexto is null");
            FuncoesDB.ExecStatement(db, "Update Configura Set TalaoImpCodBarrasFormato='' where TalaoImpCodBarrasFormato is null");

            //Tabela Configura: Purpose: Permitir gerar stock por transferência de Stock
            FuncoesDB.AlterTable(db, "Configura", "PermiteTransfExistencia", "integer null");
            FuncoesDB.ExecStatement(db, "Update Configura Set PermiteTransfExistencia=0 where PermiteTransfExistencia is null");

            //Tabela Configura: Purpose: Set Image's Size
            FuncoesDB.AlterTable(db, "Configura", "ImgSize", "integer null");
            // Existing rows get an image size of 120 where the column is still null; the same
            // pattern sets touch size 60 further down.
            FuncoesDB.ExecStatement(db, "Update Configura Set ImgSize=120 where ImgSize is null");

            //Tabela Configura: Purpose: Set Text Size
            FuncoesDB.AlterTable(db, "Configura", "FontSize", "integer null");
            FuncoesDB.ExecStatement(db, "Update Configura Set FontSize=1 where FontSize is null");

            //Tabela Configura: Purpose: Set EventosTable
            FuncoesDB.AlterTable(db, "Configura", "ImportandoEventos", "integer null");
            FuncoesDB.ExecStatement(db, "Update Configura Set ImportandoEventos=0 where ImportandoEventos is null");

            //Tabela Configura: Purpose: Set Font Size
            FuncoesDB.AlterTable(db, "Configura", "TamanhoTexto", "integer null");
            FuncoesDB.ExecStatement(db, "Update Configura Set LastActivo=0 Where LastActivo is Null");

            //Tabela Configura: Purpose: Set Touch Size
            FuncoesDB.AlterTable(db, "Configura", "TamanhoTouch", "integer null");
            FuncoesDB.ExecStatement(db, "Update Configura Set TamanhoTouch=60 Where TamanhoTouch is Null");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            CreateAlterTables(db);
        }
    }

    /**
     * Counts rows by reading the numregisto column of every row and taking the cursor size; the
     * table must have that column or rawQuery throws.
     */
    public long Conta(String DB) {
        Cursor cursor = mDb.rawQuery("Select numregisto from " + DB, null);
        long QtReg = cursor.getCount();
        cursor.close();
        return QtReg;
    }

    public long Insert(String DB, ContentValues linValues){
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return mDb.insert(DB, null, linValues);
    }

    public void Update(String DB, ContentValues linValues, long NumRegisto){
        // Changes only the row whose NumRegisto equals the given number; if no row matches,
        // nothing changes.
        mDb.update(DB,linValues, "NumRegisto=?",new String[]{String.valueOf(NumRegisto)});
    }

    public void ExecSQL(String SQLString){
        mDb.execSQL(SQLString);
    }

    public Cursor Query(String SQLString){
        // The caller owns the returned cursor and must close it.
        return mDb.rawQuery(SQLString, null);
    }

    public Cursor GetTabela(String DB, String[] Campos, String selWhere) {
        // Runs a distinct query with no ORDER BY, GROUP BY or LIMIT, and selWhere is used as raw
        // text with no bound arguments. The cursor is moved to its first row; for an empty result
        // moveToFirst just returns false.
        Cursor mCursor =
                mDb.query(true, DB, Campos,
                        selWhere, null,null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public int GetNumRegistoEmpresaActiva() {
        // Takes the first row with Activo=1 and returns its NumRegisto, or 0 when no row matches.
        // With several active rows, the first one the query returns wins.
        String EmpresaActiva="Select NumRegisto from Configura Where Activo=1  ";
        Cursor cursorEmpresaActiva = mDb.rawQuery(EmpresaActiva, null);
        if ((cursorEmpresaActiva != null) && (cursorEmpresaActiva.getCount()>0)){
            cursorEmpresaActiva.moveToFirst();
            int NumRegisto = cursorEmpresaActiva.getInt(cursorEmpresaActiva.getColumnIndex("NumRegisto"));
            cursorEmpresaActiva.close();
            return NumRegisto;
        } else {
            if (cursorEmpresaActiva != null) cursorEmpresaActiva.close();
            return 0;
        }
    }


    public Cursor rawQuery_COLLATE(String sql, String[] selectionArgs,CancellationSignal cancellationSignal) {
    try {
        // Tries the SQL as rewritten by FuncoesDB.string_ChangeOrderBy_COLLATE. Any exception from
        // the rewrite or from running it falls back to the unchanged text, so a query that fails
        // both ways throws from the catch block.
        String thisSQL=FuncoesDB.string_ChangeOrderBy_COLLATE(sql);
        return mDb.rawQuery(thisSQL, selectionArgs, cancellationSignal);
        } catch (Exception e) {
         return mDb.rawQuery(sql, selectionArgs, cancellationSignal);
        }
    }

    public Cursor rawQuery_COLLATE(String sql, String[] selectionArgs) {
        // Same as the method above, with no cancellation signal.
        return rawQuery_COLLATE(sql, selectionArgs, null);
    }

    public Cursor rawQueryWithFactory_COLLATE(SQLiteDatabase.CursorFactory cursorFactory,String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
         try {
            // Same fallback as rawQuery_COLLATE, passing the cursor factory and edit table through
            // unchanged.
            String thisSQL=FuncoesDB.string_ChangeOrderBy_COLLATE(sql);
            return mDb.rawQueryWithFactory(cursorFactory, thisSQL, selectionArgs, editTable, cancellationSignal);
        } catch (Exception e) {
            return mDb.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
        }
     }

    public Cursor rawQueryWithFactory_COLLATE(SQLiteDatabase.CursorFactory cursorFactory,String sql, String[] selectionArgs, String editTable) {
        return rawQueryWithFactory_COLLATE(cursorFactory, sql, selectionArgs, editTable, null);
    }

}
