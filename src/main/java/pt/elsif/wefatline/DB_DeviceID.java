/*
 * Opens a fixed local SQLite file and, on open(), makes sure a device identifier is loaded into
 * MainMod.Device_ID. ReadDeviceID keeps one row of CryptBlowFish-encrypted ID and TS values in
 * table elsif_devid, creating the table and the row on first run. It then mirrors that row into
 * table dvts of the configuration database opened through DB_Config. When the configuration copy's
 * ID differs, that ID wins. Failures inside ReadDeviceID are reported as Toast messages and the
 * method returns instead of throwing.
 */
package pt.elsif.wefatline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.widget.Toast;

import java.util.GregorianCalendar;

public class DB_DeviceID {
    private final Context mCtx;

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    private static final int DATABASE_VERSION = 1;
    /**
     * Static and shared by all instances; open() calls ReadDeviceID only while this is blank after
     * trimming.
     */
    private static String m_DeviceID="";


    private static String DATABASE_NAME = "DB_Dev";
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }


    }

    public DB_DeviceID(Context ctx) {
        this.mCtx = ctx;

    }

    public DB_DeviceID open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        if (m_DeviceID.trim().length()==0) ReadDeviceID();
        return this;
    }

    /**
     * Order matters here. The local row is read or created first, so that Code, Code_devID,
     * Code_ts and TimeStamp are set before the configuration copy is checked against them.
     */
    private void ReadDeviceID()
    {
        try
        {
            String SecretKey;
            DB_Config dbConfig;
            String Code,Code_devID,TimeStamp,Code_ts;
            Cursor c;
            boolean Fail;
            GregorianCalendar gc;


            //region CheckIFTable
            c=mDb.rawQuery("Select name from sqlite_master where lower(type)='table' and lower(name)='elsif_devid'",null);
            // A table named elsif_devid exists, in any letter case, when sqlite_master returns a
            // row; no row means it must be created.
            Fail=!(c.moveToNext());
            c.close();
            //endregion CheckIFTable
            if (Fail==true)
            {
                FuncoesDB.CreateTable(mDb,"elsif_devid");
                FuncoesDB.AlterTable(mDb, "elsif_devid", "ID", "text null COLLATE NOCASE");
                FuncoesDB.AlterTable(mDb, "elsif_devid", "TS", "text null COLLATE NOCASE");
            }

            // The key is the Base64 text (default flags) of MainMod.AssemblyKeyP. It is used to
            // encrypt and decrypt both columns in both tables.
            SecretKey=Base64.encodeToString(MainMod.AssemblyKeyP,0);
            c=mDb.rawQuery("Select ID, TS from elsif_devid",null);
            // With no row yet, the device ID is fetched and encrypted, then stored with an
            // encrypted timestamp. It is copied into MainMod.Device_ID only after the insert
            // succeeds.
            if (c.moveToNext()==false)
            {   //Add rRcord
                c.close();
                ContentValues Valores=new ContentValues();
                Code=MainMod.getDeviceID_SoUsarNoDB_DeviceID(mCtx);
                Code_devID=CryptBlowFish.encrypt(Code,SecretKey);
                gc = new GregorianCalendar();
                // The timestamp is the current time as a decimal string of milliseconds since the
                // epoch.
                TimeStamp=String.valueOf(gc.getTimeInMillis());
                Code_ts=CryptBlowFish.encrypt(TimeStamp,SecretKey);
                Valores.put("ID",Code_devID);
                Valores.put("TS",Code_ts);
                try
                {

                    mDb.insertOrThrow("elsif_devid","",Valores);
                    MainMod.Device_ID=Code;
                }catch (Exception Err)
                {
                    // If the insert fails, the method stops here, before the configuration copy is
                    // touched.
                    Toast.makeText(mCtx, "Falha em ReadDevID (Insert)\r\n"+Err.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {

                // Only the first row is read, and its decrypted ID becomes MainMod.Device_ID.
                Code_devID=c.getString(c.getColumnIndex("ID"));

                Code=CryptBlowFish.decrypt(Code_devID,SecretKey);
                Code_ts=c.getString(c.getColumnIndex("TS"));

                TimeStamp=CryptBlowFish.decrypt(Code_ts,SecretKey);
                MainMod.Device_ID=Code;
                c.close();
            }
            //InitCfg
            dbConfig=new DB_Config(mCtx,MainMod.DB_ConfigName);
            try
            {
                dbConfig.open();
                //Garante que a tabela dvts existe na configuração
                c=dbConfig.rawQuery_COLLATE("Select name from sqlite_master where lower(type)='table' and lower(name)='dvts'", null);
                Fail=!(c.moveToNext());
                c.close();
                // Created with the same ID and TS columns as elsif_devid, so the encrypted strings
                // can be copied across unchanged.
                if (Fail==true)
                {   //Tabela não existe
                    FuncoesDB.CreateTable(dbConfig.Database(),"dvts");
                    FuncoesDB.AlterTable(dbConfig.Database(), "dvts", "ID", "text null COLLATE NOCASE");
                    FuncoesDB.AlterTable(dbConfig.Database(), "dvts", "TS", "text null COLLATE NOCASE");
                }
                c=dbConfig.rawQuery_COLLATE("Select ID, TS from dvts",null);
                if (c.moveToNext()==false)
                {   //Add rRcord
                    // A fresh configuration gets the local row's encrypted strings as they are,
                    // without re-encrypting.
                    ContentValues Valores=new ContentValues();
                    Valores.put("ID",Code_devID);
                    Valores.put("TS",Code_ts);
                    dbConfig.Database().insertOrThrow("dvts",null,Valores);
                }
                else
                {
                    if (CryptBlowFish.decrypt(c.getString(c.getColumnIndex("TS")),SecretKey).equals(TimeStamp)==false)
                    {   //Config Outdated
                        MainMod.Device_ID= CryptBlowFish.decrypt(c.getString(c.getColumnIndex("TS")), SecretKey);
                    }
                    // When the configuration's decrypted ID differs from the local one, the
                    // configuration's ID replaces MainMod.Device_ID.
                    if (CryptBlowFish.decrypt(c.getString(c.getColumnIndex("ID")),SecretKey).equals(Code)==false)
                    {   //Config Outdated
                        MainMod.Device_ID= CryptBlowFish.decrypt(c.getString(c.getColumnIndex("ID")), SecretKey);
                    }

                }
            }catch (Exception Err)
            {
                Toast.makeText(mCtx, "Falha em ReadDevID (Config)\r\n"+Err.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            finally
            {
                // Runs even after the catch returns. If dbConfig.open() failed, c is still the
                // elsif_devid cursor, which is already closed, so only an open dvts cursor gets
                // closed here.
                if (!c.isClosed()) c.close();
                if (dbConfig.Database().isOpen()) dbConfig.close();
            }

        }
        catch (Exception Err)
        {
            // Covers the local steps before the configuration block, such as table creation, key
            // encoding or decryption failures.
            Toast.makeText(mCtx, "Falha em ReadDevID (Leitura)\r\n"+Err.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
    }

    public SQLiteDatabase Database()
    {
        return(mDbHelper.getWritableDatabase());
    }

    public void close()
    {
        mDbHelper.close();
    }


}
