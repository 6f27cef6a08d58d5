/*
 * Runs the server-side checks for printing a document, then prints it. The background call
 * validates type, number and date and can be told to skip warnings. A failed reply is shown as an
 * alert. On success, PDF-capable setups open frmImpVias_Dlg. Otherwise an "exi_" warning reply
 * asks the user whether to go on, and then Bluetooth is checked. Printing goes through
 * ImprimeDocs, chosen by module: FC invoices, EC orders, and receipts for any other module.
 */
package pt.elsif.wefatline;

import android.content.Context;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class VerificacoesImpressao extends EAsyncTask<Void, Void, RetDiversos> {
    private Context mctx;
    private EProgressDialog m_pgDialog;
    private String mTipo ;
    private String mNumero ;
    private String mData ;
    private boolean mIgnoraAvisos = false;
    private String mCliente = "";
    private String mAno = "";
    private String mModulo ="";
    private boolean mFromSegundasVias=false;

    public VerificacoesImpressao(Context c, String modulo, String tipo, String numero, String data, String cliente, boolean ignora_avisos, boolean fromSegundasVias){
        mTipo = tipo;
        mNumero = numero;
        mData = data;
        // The year is the first four characters of data, so data must start with a four-digit
        // year. Anything shorter than four characters throws here.
        mAno = mData.substring(0,4);
        mIgnoraAvisos = ignora_avisos;
        mCliente = cliente;
        mctx = c;
        mModulo=modulo;
        mFromSegundasVias=fromSegundasVias;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        m_pgDialog = EProgressDialog.e_CreateProgressDialog(mctx, false, "Recolhendo informação", "Aguarde por favor...");
    }

    @Override
    protected RetDiversos doInBackground(Void... voids) {

        // The client is not sent, and the fourth argument is an empty string.
        return new ServiceConnect(MainMod.Last_OpenedActivity, mctx, MainMod.WS_Service_ServerAddress).WeFatLine_VerificacoesImpressao(mTipo, mNumero, mData, "", mIgnoraAvisos);

    }

    @Override
    protected void onPostExecute(RetDiversos result) {
        super.onPostExecute(result);
        if (m_pgDialog != null) {
            m_pgDialog.e_dismiss();
        }

        if (!result.boolResult) {

            EAlert alert = new EAlert(mctx);
            // The "exp_" prefix is stripped, and a full stop is added unless the text already ends
            // in "!" or ".". For example "exp_Sem ligação" becomes "Sem ligação.".
            if (result.strResult.startsWith("exp_")) {
                result.strResult = result.strResult.substring(4);
            }
            if (!result.strResult.endsWith("!") && !result.strResult.endsWith(".")) {
                result.strResult += ".";
            }
            alert.e_ShowInfoAlert("Atenção", result.strResult, "OK", null);

        }else
        {
            // The PDF path opens the copies dialog directly, with no warning prompt and no
            // Bluetooth check.
            if(MainMod.config_PrinterModel== BluetoothPrinter.modPDFDocument || MainMod.config_PodeGerarPDF==1){
                frmImpVias_Dlg dlg = new frmImpVias_Dlg(mctx, mTipo, mNumero, mData,mCliente,mFromSegundasVias,mModulo);

                dlg.show();
            }
            else {

                // An "exi_" reply is a success that carries warnings, and the text after the
                // four-character prefix is shown. When warnings were already ignored, printing
                // goes straight on.
                if ( !mIgnoraAvisos && result.strResult.startsWith("exi_")) {
                    EAlert alert = new EAlert(MainMod.Last_OpenedActivity);
                    alert.setOnClicouListener(new EAlert.onClicouListener() {
                        @Override
                        public void Clicou(Context context, int choice, String caption, String selec_id, String selec_ids, Object extraParam) {
                            // Choice 1 is the second button, "Continuar". "Voltar" does nothing,
                            // which ends the flow.
                            if (choice == 1) { //segunda opção (continuar)

                                mIgnoraAvisos = true;
                                // A fresh task runs with ignora_avisos true, so this prompt is not
                                // shown again. The current task stops at the return below.
                                VerificacoesImpressao _verifica = new VerificacoesImpressao(mctx,mModulo, mTipo, mNumero, mData, mCliente,true,mFromSegundasVias);
                                _verifica.execute();

                            }
                        }
                    });

                    alert.e_ShowMultiButtonAlert("Atenção", result.strResult.substring(4) + ".", null, "Continuar", "Voltar");
                    return;
                }


                // Runs after m_pgDialog was already dismissed above, yet that same dialog is
                // passed on to TostaBluetooth and ImprimeDocs.
                if (!Funcoes.CheckBluetoothEnabled(MainMod.Last_OpenedActivity)) {
                    Funcoes.TostaBluetooth(mctx, m_pgDialog);
                } else {


                    final ImprimeDocs _doc = new ImprimeDocs(mctx, m_pgDialog);
                    // Dismisses the progress dialog when printing ends, whatever the error text
                    // is.
                    _doc.setOnImprimiuListener(new ImprimeDocs.onImprimiuListener() {
                        @Override
                        public void onImprimiu(String error) {
                            if (m_pgDialog!= null) {
                                m_pgDialog.e_dismiss();
                            }
                        }
                    });
                    int via = 1;
                    // via is 1 for a normal print and 0 when called from the second-copies screen.
                    if(!mFromSegundasVias)via=1;else via=0;
                    if(mModulo.equals("FC")){
                        // For FC, tipo and numero may each hold two ';'-separated values: the
                        // generating document and a destination document in the same year. For
                        // example "FT;GR" with "12;7" prints FT 12 with destination GR 7. Both
                        // strings need the same number of parts.
                        String[] tiposDocCliente=mTipo.split(";");
                        String[] numerosDocCliente=mNumero.split(";");
                        String tipoDestino="";
                        String numeroDestino="";
                        String anoDestino="";

                        String tipogeracao=tiposDocCliente[0];
                        String numerogeracao=numerosDocCliente[0];
                        if(tiposDocCliente.length>1){
                            tipoDestino=tiposDocCliente[1];
                            numeroDestino=numerosDocCliente[1];
                            anoDestino=mAno;
                        }

                        _doc.ImprimeFaturacao(tipogeracao,numerogeracao,mAno,via,tipoDestino,numeroDestino,anoDestino,mCliente);
                    }
                    else{
                        if(mModulo.equals("EC")){
                            _doc.ImprimeEncomenda(mTipo, mNumero, mAno,via);
                        }else{
                            _doc.ImprimeRecibo(mTipo, mNumero, mAno,via,mCliente);
                        }
                    }

                }
            }
        }
    }

}
