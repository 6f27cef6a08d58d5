/*
 * Holds a code and description pair read from a database table by its code. The two _LoadDB
 * overloads run the same query and read the same columns, differing only in which database they
 * open. When a row matches, both return true and fill the fields; otherwise they return false and
 * leave the fields as they were.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class CTabDefault implements Serializable {
	private static final long serialVersionUID = 8292278774012873879L;

	String Codigo = "", Descricao = "";
	
	public boolean _LoadDB(Context context, String Tabela, String Codigo){
		DB_Empresa db1 = new DB_Empresa(context, MainMod.DB_EmpresaName);
        db1.open();
        String[] ArgsSql = {Codigo};
        // The table name is concatenated into the SQL while the code is bound as a parameter. The
        // table must have Codigo and Descricao columns, and only the first matching row is read.
        Cursor cr = db1.rawQuery_COLLATE("Select * from " + Tabela + " Where Codigo=? ", ArgsSql);
        if (cr== null) {
            db1.close();
            return false;
        }
        if (cr.moveToFirst()) {
            this.Codigo = cr.getString(cr.getColumnIndex("Codigo"));
            this.Descricao = cr.getString(cr.getColumnIndex("Descricao"));
        }else{
            cr.close();
            db1.close();
            return false;
        }
        cr.close();
        db1.close();
        return true;
	}

    public boolean _LoadDB(Context context, String Tabela, String Codigo,String NomeBase){
        // Opens the database named by NomeBase instead of the company database fixed in MainMod.
        DB_Transf db1 = new DB_Transf(context, NomeBase);
        db1.open();
        String[] ArgsSql = {Codigo};
        Cursor cr = db1.rawQuery_COLLATE("Select * from " + Tabela + " Where Codigo=? ", ArgsSql);
        if (cr== null) {
            db1.close();
            return false;
        }
        if (cr.moveToFirst()) {
            this.Codigo = cr.getString(cr.getColumnIndex("Codigo"));
            this.Descricao = cr.getString(cr.getColumnIndex("Descricao"));
        }else{
            cr.close();
            db1.close();
            return false;
        }
        cr.close();
        db1.close();
        return true;
    }
}
