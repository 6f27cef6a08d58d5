/*
 * Fetches product data off the UI thread and then opens the product-details screen. onPreExecute
 * shows a non-cancelable progress dialog, doInBackground calls the web service, and onPostExecute
 * dismisses the dialog. On failure it shows the returned message in an alert; on success it starts
 * frmConsultaProdutos_DadosProd.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class CDadosProduto extends EAsyncTask<Void, Void, RetDiversos>
{
    private Context mctx;
    private String m_produto, m_cliente, m_listaarm;

    EProgressDialog m_dialog;

    public CDadosProduto(Context p_ctx, String p_Produto, String p_Cliente, String p_listaarm)
    {
        mctx = p_ctx;
        m_produto = p_Produto;
        m_cliente = p_Cliente;
        m_listaarm = p_listaarm;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        m_dialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Obtendo Informa\u00e7\u00f5es", "Aguarde por favor...");
    }

    @Override
    protected RetDiversos doInBackground(Void... voids)
    {
        // mctx must be an Activity, or the cast throws.
        return new ServiceConnect((Activity) mctx, mctx,  MainMod.WS_Service_ServerAddress).WeFatLine_CP_DadosProduto("dados_cp_produto.db3", m_produto, m_cliente);
    }

    @Override
    protected void onPostExecute(RetDiversos ret)
    {
        super.onPostExecute(ret);

        m_dialog.e_dismiss();

        // A false boolResult shows strResult with a period appended, and no screen opens.
        if (! ret.boolResult)
        {
            new EAlert(mctx).e_ShowInfoAlert("Aten\u00e7\u00e3o", ret.strResult + ".", "Ok", null);
        }
        else
        {
            // m_listaarm is never sent to the service; it is only forwarded to the details screen.
            Intent i = frmConsultaProdutos_DadosProd.GetBaseIntent(mctx, m_produto, m_cliente, m_listaarm);
            ContextCompat.startActivity(
               mctx,
               i,
               null
            );
        }
    }
}
