/*
 * EliminaTodosProdutosFtAberto runs one web-service call off the UI thread that deletes the
 * products of an open document. It shows a progress dialog while the call runs. On a warning
 * result it asks the user to confirm and, on "Sim", starts a fresh task that ignores warnings.
 * Other results end by showing any error and calling the listener with the boolean outcome.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

public class EliminaTodosProdutosFtAberto extends EAsyncTask<Void, Void, RetDiversos> {

    EProgressDialog m_pgDialog;

    String mutilizador;
    String mtipo;
    String mcliente;
    private boolean mIgnoraAvisos;

    Context mctx;

    private onEliminouListener mOnEliminou = null;

    /**
     * ctx must be an Activity, because doInBackground casts it to one.
     */
    public EliminaTodosProdutosFtAberto(Context ctx, EProgressDialog pg_dialog, String utilizador, String tipo, String cliente, boolean ignorarAvisos){
        mctx = ctx;
        mutilizador=utilizador;
        mtipo=tipo;
        mcliente=cliente;
        m_pgDialog = pg_dialog;
        mIgnoraAvisos=ignorarAvisos;
    }
    public void setOnEliminouListener(onEliminouListener listener) {
        this.mOnEliminou = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A new progress dialog replaces the one passed to the constructor, and onPostExecute
        // dismisses the new one.
        m_pgDialog=EProgressDialog.e_CreateProgressDialog(mctx,false,"Eliminando Documento", "Aguarde por favor..." );
    }
    @Override
    protected RetDiversos doInBackground(Void... voids) {
        return  new ServiceConnect((Activity) mctx,mctx, MainMod.WS_Service_ServerAddress).WeFatLine_FaturaCli1_DocAb(mutilizador,mtipo,mcliente,mIgnoraAvisos);
    }
    @Override
    protected void onPostExecute(RetDiversos retDiversos) {
        super.onPostExecute(retDiversos);

        if (m_pgDialog!=null)
            m_pgDialog.e_dismiss();


        // A result such as "exp_exi_msg" loses its first four characters and becomes "exi_msg", so
        // it falls into the confirmation branch below.
        if((retDiversos.boolResult==false)&&(retDiversos.strResult.startsWith("exp_"))&&(retDiversos.strResult.contains("exi_")))
        {
            retDiversos.strResult = retDiversos.strResult.substring(4);
        }


        // A failure starting "exi_" is a warning that can be overridden. It is offered to the user
        // only while warnings are not already being ignored.
        if((retDiversos.boolResult==false)&&(mIgnoraAvisos==false)&&(retDiversos.strResult.startsWith("exi_")))
        {
            EAlert eAlert = new EAlert(mctx);
            eAlert.setOnClicouListener(new EAlert.onClicouListener() {
                @Override
                public void Clicou(Context ctx, int resposta, String caption, String selec_id, String selec_ids, Object hmUserData) {
                    if(resposta==1)//sim
                    {
                        // "Sim" (answer 1) reruns the same request with ignorarAvisos true and
                        // passes on the listener. Here the listener is called only by that new
                        // task, not by this one.
                        EliminaTodosProdutosFtAberto c1 = new EliminaTodosProdutosFtAberto(mctx, m_pgDialog, mutilizador, mtipo, mcliente,true);
                        c1.setOnEliminouListener(mOnEliminou);
                        c1.execute();
                    }
                }
            });
            eAlert.e_ShowMultiButtonAlert("Atenção", retDiversos.strResult.substring(4) + "\nConfirma a eliminação?", null, "Sim", "Não");
        }
        else
        {
            // Other failures show the message without its four-character prefix; for example,
            // "err_Falhou" shows "Falhou.".
            if(retDiversos.boolResult==false)
                new EAlert(mctx).e_ShowInfoAlert("Atenção",retDiversos.strResult.substring(4)+".","Ok",null);


            if (mOnEliminou!=null) mOnEliminou.onTerminou(retDiversos.boolResult);
        }
    }
    public interface onEliminouListener {
        void onTerminou(boolean result);
    }

}
