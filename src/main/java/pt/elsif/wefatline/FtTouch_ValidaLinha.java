/*
 * Starts a line validation as soon as it is constructed. The constructor shows the progress bar if
 * it was hidden and calls ServiceValidacoes.Valida with the line values and a fixed list of
 * checks. Both the result callback and the error callback restore the bar's earlier visibility and
 * then forward to the listeners set on this object.
 */
package pt.elsif.wefatline;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

public class FtTouch_ValidaLinha {
    private Context mctx;
    private ServiceValidacoes.onValidouListener mListener;
    private ServiceValidacoes.onErrorListener mOnErrorListener;
    /**
     * True only when the constructor itself made the bar visible, so the callbacks restore only a
     * change this object made.
     */
    private boolean mexeuPgb = false;

    public FtTouch_ValidaLinha(Context ctx, final ProgressBar pgb, String tipomov, String clienteid, String codarmazem,
                               String codproduto, String umedida, double quant, String lote, String ValidadeLote, String FabricoLote, String localizacao,
                               double desc1, double desc2, double desc3, double precounit, double pcusto, String obsdocumento, String codvendedor, String outccod,
                               String camposcomparra, String listacomposicao) {

        mctx = ctx;
        // Saved before any change; View.GONE when there is no bar, which is never used then
        // because mexeuPgb stays false.
        final int visibilidadeOriginal = pgb != null ? pgb.getVisibility() : View.GONE;

        if (pgb != null && pgb.getVisibility() != View.VISIBLE) {
            this.mexeuPgb = true;
            pgb.setVisibility(View.VISIBLE);
        }

        ServiceValidacoes sv = new ServiceValidacoes(mctx);
        // The service's progress dialog is turned off, so the bar is the only progress indicator.
        sv.setUseProgressDialog(false);
        sv.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
            @Override
            public void onValidou(String msgretorno, boolean result) {
                // pgb is non-null whenever mexeuPgb is true, because the flag is set only inside
                // the pgb != null check.
                if (mexeuPgb)
                    pgb.setVisibility(visibilidadeOriginal);
                // The listener field is read when the callback runs, not at construction, so a
                // listener set after the constructor returns is seen by any callback that runs
                // later.
                if (mListener != null)
                    mListener.onValidou(msgretorno, result);
            }
        });
        sv.setOnErrorListener(new ServiceValidacoes.onErrorListener() {
            @Override
            public void onError() {
                if (mexeuPgb)
                    pgb.setVisibility(visibilidadeOriginal);
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError();
                }
            }
        });
        // The third argument is an empty string, and the semicolon-separated string names the
        // checks requested. The remaining positions are filled with empty strings and zeros.
        sv.Valida(tipomov, clienteid, "", codarmazem, codproduto, umedida, quant, lote, ValidadeLote, FabricoLote,
                localizacao, desc1, desc2, desc3, precounit, pcusto, obsdocumento, codvendedor, outccod,
                camposcomparra, "chavedevolucao;preco_inf_pmc;controlaunidades;verificaprecos;lotesexpirados;desconto_max_linhapro;",
                0, listacomposicao, "", "", "", "","",
                "", "", "", "", 0, "", "", "", "", "", "",
                "", "", "");
    }

    public void setOnValidouListener(ServiceValidacoes.onValidouListener listener) {
        this.mListener = listener;
    }

    public void setOnErrorListener(ServiceValidacoes.onErrorListener listener) {
        this.mOnErrorListener = listener;
    }
}
