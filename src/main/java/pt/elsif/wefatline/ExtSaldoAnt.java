/*
 * Loads the previous balance from the first row of SaldoAnt and folds the balance of earlier years
 * into the current year's prior debit or credit. The net result is rounded to
 * MainMod.config_ParamGeral.CasaDec places.
 */
package pt.elsif.wefatline;

import android.database.Cursor;
import android.util.Log;

public class ExtSaldoAnt {
    public double debAnosAnt = 0;
    public double credAnosAnt = 0;
    public double saldoAnosAnt = 0;
    public double debAnt = 0;
   public double credAnt = 0;
   public double saldoAnt = 0;

    public ExtSaldoAnt(DB_Transf db_transf) {
        try {
            Cursor cursor = db_transf.rawQuery_COLLATE("Select * from SaldoAnt", null);
            // When the query returns no row, every total stays 0.
            if (cursor.moveToNext()) {
                debAnosAnt = cursor.getDouble(cursor.getColumnIndex("DebAnosAnt"));
                credAnosAnt = cursor.getDouble(cursor.getColumnIndex("CredAnosAnt"));
                saldoAnosAnt = debAnosAnt - credAnosAnt;
                debAnt = cursor.getDouble(cursor.getColumnIndex("DebAntAnoAct"));
                credAnt = cursor.getDouble(cursor.getColumnIndex("CredAntAnoAct"));
                // A positive earlier-year balance is added to the debit; otherwise its absolute
                // value is added to the credit. Example: DebAnosAnt 100 and CredAnosAnt 150 give
                // -50, so credAnt grows by 50. A zero balance adds 0 to the credit.
                if (saldoAnosAnt>0){
                    debAnt+=saldoAnosAnt;
                } else {
                    credAnt += Math.abs(saldoAnosAnt);
                }
            }
            cursor.close();
            this.saldoAnt = debAnt - credAnt;
            saldoAnt = Funcoes.double_Arredonda(saldoAnt, MainMod.config_ParamGeral.CasaDec);
        } catch (Exception e) {
            Log.e("ExtSaldoAnt", "Erro ao ler SaldoAnt", e);
            // Any exception while reading resets all six totals to 0 rather than leaving partial
            // values.
            debAnosAnt = credAnosAnt = saldoAnosAnt = debAnt = credAnt = saldoAnt = 0;
        }
    }
}
