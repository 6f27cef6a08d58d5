package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs
{

    private String m_tipo, m_numero, m_ano, m_fs_rec_tipo, m_fs_rec_numero, m_fs_rec_ano;
    private int m_via;

    /**
     * This picks the branch in doInBackground: R, F, E, EXT, DIA, EXISTE, PRESTCONT, ATR,
     * HISTPROCLI, TESTEQRCODE or TESTEIMAGEM. Any other value, including the empty default, prints
     * nothing but still ends the printer task.
     */
    private String m_modelodoc_R_F_E = "";
    private BluetoothPrinter zprinter;
    ImprimeDocs thisInstance = this;
    Context m_ctx;
    private EProgressDialog pgPrint;
    private String m_lastError = "";
    private onImprimiuListener onImprimiu = null;


    private class ImprimeClass extends EAsyncTask<Void, String, Void>
    {
        /**
         * Each print call overwrites this flag, so with several copies only the last call decides
         * what onPostExecute reports.
         */
        private boolean m_imprimiu = false;

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if(pgPrint!=null)
                pgPrint.e_dismiss();

            if (!m_imprimiu)
            {
                // When nothing was printed and no error was recorded, the run counts as having had
                // nothing to print.
                if (m_lastError.trim().length() == 0)
                    Toast.makeText(m_ctx, "Não existem registos a imprimir!", Toast.LENGTH_SHORT).show();
                else
                {
                    EAlert ea = new EAlert(m_ctx);
                    // A non-blank error is taken to be at least four characters long, because the
                    // first four are cut off before it is shown; a shorter one would throw here.
                    ea.e_ShowInfoAlert("Falha ao obter informação", m_lastError.substring(4) + ".", "Ok", null);
                }
            }

            // The listener is called whether or not anything printed, and it receives the error
            // text, which stays empty if none was recorded.
            if(thisInstance.onImprimiu!=null)
                thisInstance.onImprimiu.onImprimiu(m_lastError);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pgPrint.e_setMessage("Imprimindo!");
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            pgPrint.e_setMessage(values[0]);

            super.onProgressUpdate(values);
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            int NumVias=0;
            try
            {
                // Abertura do serviço Web
                ServiceConnect sconnect = new ServiceConnect((Activity)m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);

                // Invoices and receipts take their copy count from the movement type, and that
                // count may be 0, which prints nothing. Every other mode uses the user's order
                // setting, where 0 becomes 1.
                if ((m_modelodoc_R_F_E.equals("F") || m_modelodoc_R_F_E.equals("R")))
                {
                    // Single quotes are doubled so the code stays inside the SQL string literal.
                    RetString re = sconnect.WeFatLine_GetIntFieldValue("Select Vias from TabTipoMov With (NoLock) Where Codigo='"+String.valueOf(m_tipo).replace("'", "''")+"'");

                    NumVias = re.intResult;
                }
                else
                {
                    RetString re = sconnect.WeFatLine_GetIntFieldValue("Select NumViasImpEnc from UtilConfGeral With (NoLock) Where Utilizador='"+String.valueOf(MainMod.config_Utilizador).replace("'", "''")+"'");
                    NumVias = re.intResult;
                    if(NumVias==0)
                        NumVias = 1;
                }

                if (m_modelodoc_R_F_E.equals("R"))
                {
                    RetDiversos rp = GetDadosRecibo();

                    if (rp.boolResult)
                    {
                        // A via of 1 means a full run that prints every copy. Any other value
                        // reprints just that copy once.
                        if(m_via == 1)
                        {
                            for (int i = 1; i <= NumVias; i++)
                            {
                                // The copy number is stored before each print so the layout can
                                // tell which copy it is printing. After the loop it holds the last
                                // copy number.
                                m_via = i;

                                publishProgress(new String[]{"Imprimindo Recibo ("+i+")"});

                                // Only the Sunmi V2 gets the 58 mm layout; every other model gets
                                // the 80 mm one.
                                if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                    m_imprimiu = ImprimeRecibo80mm();
                                else
                                    m_imprimiu = ImprimeRecibo58mm();

                                zprinter.ShowList(true, true);
                            }
                        } else
                        {
                            publishProgress(new String[]{"Imprimindo Recibo"});
                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                m_imprimiu = ImprimeRecibo80mm();
                            else
                                m_imprimiu = ImprimeRecibo58mm();
                        }
                    }

                } else if (m_modelodoc_R_F_E.equals("F"))
                {
                    RetDiversos rp = GetDocDadosFaturacao();

                    if (rp.boolResult)
                    {
                        if(m_via == 1)
                        {
                            for (int i = 1; i <= NumVias; i++)
                            {
                                m_via = i;

                                publishProgress(new String[]{"Imprimindo Doc. de Faturação ("+i+")"});

                                if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                    m_imprimiu = ImprimeFatura80mm();
                                else
                                    m_imprimiu = ImprimeFatura58mm();

                                zprinter.ShowList(true, true);
                            }

                            // Quando termina a impressão do documento de faturação, se for o caso emite o recibo
                            if ((m_fs_rec_tipo.trim().length() + m_fs_rec_numero.trim().length() + m_fs_rec_ano.trim().length()) > 0)
                            {
                                zprinter.ShowList(true, true);

                                // The receipt keys replace the document keys because the copy
                                // query and GetDadosRecibo read m_tipo. From here on the instance
                                // refers to the receipt, not the invoice.
                                m_tipo = m_fs_rec_tipo;
                                m_numero = m_fs_rec_numero;
                                m_ano = m_fs_rec_ano;

                                // The receipt's copy count comes from the receipt's own type, not
                                // the invoice's type.
                                RetString re = sconnect.WeFatLine_GetIntFieldValue("Select Vias from TabTipoMov With (NoLock) Where Codigo='"+String.valueOf(m_tipo).replace("'", "''")+"'");
                                int NumVias1 = re.intResult;
                                RetDiversos rp1 = GetDadosRecibo();

                                if (rp1.boolResult)
                                {
                                    for (int i = 1; i <= NumVias1; i++)
                                    {
                                        m_via = i;

                                        publishProgress(new String[]{"Imprimindo Recibo ("+i+")"});

                                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                            m_imprimiu = ImprimeRecibo80mm();
                                        else
                                            m_imprimiu = ImprimeRecibo58mm();
                                    }

                                    zprinter.ShowList(true, true);
                                }
                            }
                        } else
                        {
                            publishProgress(new String[]{"Imprimindo Doc. de Faturação"});

                            if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                m_imprimiu = ImprimeFatura80mm();
                            else
                                m_imprimiu = ImprimeFatura58mm();
                        }
                    }
                } else if (m_modelodoc_R_F_E.equals("E"))
                {
                    RetDiversos rp = GetDocDadosEncomendas();

                    // Unlike R and F, the single-copy branch here does not depend on the fetch
                    // result.
                    if(m_via == 1)
                    {
                        if (rp.boolResult)
                        {
                            for (int i = 1; i <= NumVias; i++)
                            {
                                m_via = i;

                                publishProgress(new String[]{"Imprimindo Encomenda ("+i+")"});

                                if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                                    m_imprimiu = ImprimeEnc80mm();
                                else
                                    m_imprimiu = ImprimeEnc58mm();

                                zprinter.ShowList(true, true);
                            }
                        }
                    }
                    else
                    {
                        publishProgress(new String[]{"Imprimindo Encomenda"});

                        if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                            m_imprimiu = ImprimeEnc80mm();
                        else
                            m_imprimiu = ImprimeEnc58mm();
                    }

                } else if (m_modelodoc_R_F_E.equals("EXT"))
                {
                    publishProgress(new String[]{"Imprimindo Extrato"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeExtrato80mm();
                    else
                        m_imprimiu = ImprimeExtrato58mm();
                } else if (m_modelodoc_R_F_E.equals("DIA"))
                {
                    publishProgress(new String[]{"Imprimindo Diário"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeDiario80mm();
                    else
                        m_imprimiu = ImprimeDiario58mm();
                } else if (m_modelodoc_R_F_E.equals("EXISTE"))
                {
                    publishProgress(new String[]{"Imprimindo Existências"});

                    // Stock listings have one layout for every printer model.
                    m_imprimiu = ImprimeExistencias();
                } else if (m_modelodoc_R_F_E.equals("PRESTCONT"))
                {
                    publishProgress(new String[]{"Imprimindo Prestação de Contas"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimePrestacaoContas80mm();
                    else
                        m_imprimiu = ImprimePrestacaoContas58mm();
                } else if (m_modelodoc_R_F_E.equals("ATR"))
                {
                    publishProgress(new String[]{"Imprimindo Relatórios de Transferências de Atribuições"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeRelAtrib80mm("");
                    else
                        m_imprimiu = ImprimeRelAtrib58mm("");
                } else if (m_modelodoc_R_F_E.equals("HISTPROCLI"))
                {
                    publishProgress(new String[]{"Imprimindo Histórico"});

                    if (zprinter.getPrinterModel() != BluetoothPrinter.modSunmiV2)
                        m_imprimiu = ImprimeHistoricoProCli80mm();
                    else
                        m_imprimiu = ImprimeHistoricoProCli58mm();
                }
                else if (m_modelodoc_R_F_E.equals("TESTEQRCODE"))
                {
                    publishProgress(new String[]{"Imprimindo Teste de Impressão QRCode"});
                    m_imprimiu = ImprimeTesteQRCode();
                }
                else if (m_modelodoc_R_F_E.equals("TESTEIMAGEM"))
                {
                    publishProgress(new String[]{"Imprimindo Teste de Impressão de Imagem"});
                    m_imprimiu = ImprimeTesteImagem();
                }


                // This runs for every mode, including one that matched nothing, but it is skipped
                // if an exception was thrown above.
                zprinter.EndPrinterTask();


            }
            catch (Exception e)
            {
                // Errors are only logged. onPostExecute still runs with whatever m_imprimiu held
                // when the exception was thrown.
                e.printStackTrace();
            }

            return null;
        }
    }
}
