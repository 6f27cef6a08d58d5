/*
 * Runs a fixed list of server-side checks on a customer billing document, identified by type,
 * number, customer and date. Only when the checks pass does it load the customer and then the
 * movement-type record. It hands both records and the date to the listener. Each step starts
 * inside the previous step's callback, so the movement-type load begins only after the customer
 * has loaded. A failed validation reports nothing to the listener.
 */
package pt.elsif.wefatline;

import android.content.Context;

public class FaturaCli_Valida {
    public interface onFacturaCliValida {
        void onValida(TBL_TabTipoMov xtipomov, TBL_Clientes xcliente, String xdata);
    }
    private FaturaCli_Valida.onFacturaCliValida mOnFacturaCliValidaListener;

    public void setmOnFacturaCliValidaListener(FaturaCli_Valida.onFacturaCliValida xOnFacturaCliValidaListener) {
        this.mOnFacturaCliValidaListener = xOnFacturaCliValidaListener;
    }

    /**
     * Returns as soon as validation has been started; the result arrives later through the
     * listener.
     */
    public void Valida(final
                       Context ctx
            , String xtitle
            , String xtipo
            , String xnumero
            , String xcliente
            , String xdata
    ) {

        ServiceValidacoes sv = new ServiceValidacoes(ctx);
        sv.setOnValidouListener(new ServiceValidacoes.onValidouListener() {
            @Override
            public void onValidou(String xxdoc, boolean boolok) {
                if (boolok) {
                    final TBL_TabTipoMov doc_tipomov = new TBL_TabTipoMov();
                    final TBL_Clientes client = new TBL_Clientes();
                    client.setOnLoadedListener(new TBL_Clientes.onLoadedListener() {
                        @Override
                        public void onLoaded(TBL_Clientes cliente) {
                            // The listener is attached before LoadDB so the load completion cannot
                            // be missed.
                            doc_tipomov.setOnLoadedListener(new TBL_TabTipoMov.onLoadedListener() {
                                @Override
                                public void onLoaded(TBL_TabTipoMov retTipoMov) {
                                    if (mOnFacturaCliValidaListener != null)
                                        mOnFacturaCliValidaListener.onValida(retTipoMov, cliente, xdata);
                                }
                            });
                            doc_tipomov.LoadDB(ctx, xtipo);
                        }
                    });
                    client.LoadDB(ctx, xcliente);
                }
            }
        });
        // All arguments are positional. The semicolon-separated string selects which checks the
        // service runs, and the unused slots are passed as empty strings or zero.
        sv.Valida(
                "Faturação"
                , xtipo
                , ""
                , xnumero
                , xcliente
                , xdata
                , 0.0
                , ""
                , ""
                , ""
                , ""
                , 0.0
                , 0.0
                , 0.0
                , 0.0
                , 0.0
                , ""
                , ""
                , ""
                , ""
                , "VerDatas;validaseriestabtipomov;tipoentidade_tipomov;tipomov_bloqueado;cliente_bloqueado;limitecreditoclientes;ivacaixa_validaintervenientes;validatipomov;validatipocliente;validatipomovutilizador;verobservacoesterceiro;controlodocsvencidos;adiantamentos;"
                , 0.0
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , 0
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
                , ""
        );
    }
}
