/*
 * Checks in two stages that the web service can be used. AT_TestaSrv calls Teste with "ok" and
 * treats an "ok" reply within 10 s as alive, storing that in isServiceAlive. A dead service gives
 * the listener false. A live one starts a ServiceVersion check, and the listener gets true only
 * when that check also passes. When the version is outdated, an alert is shown and the listener is
 * not called.
 */
package pt.elsif.wefatline;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaServico{


    private Context m_ctx;
    EProgressDialog dialog;
    private onVerifiedListener onVerified = null;
    /**
     * Stays false until the task finishes, so read it only after the listener has been called.
     */
    public boolean isServiceAlive = false;

    VerificaServico thisInstance;
    //constructor
    public VerificaServico(Context c){
        m_ctx = c;
        thisInstance = this;
    }

    //interface
    public interface onVerifiedListener {
        abstract void onVerified(boolean verificou);
    }

    //seters
    public void setOnVerifiedListener(onVerifiedListener l) {
        onVerified  = l;
    }

    public void Verifica(){
        new AT_TestaSrv().execute();
    }


    private class AT_TestaSrv extends EAsyncTask<Void, Void, Boolean > {

        EProgressDialog dialog;

        @SuppressLint({ "ShowToast", "ShowToast" })
        protected Boolean doInBackground(Void... urls) {
            return TestaSrv();
        }

        @SuppressLint({ "ShowToast" })
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = EProgressDialog.e_CreateProgressDialog(m_ctx,false,"Verificando Serviço","Aguarde por favor...");

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(dialog!= null){
                dialog.e_dismiss();
            }

            // Set before any callback runs, so a listener reading isServiceAlive sees this run's
            // result.
            isServiceAlive = result;
            if(!result){
                if(thisInstance.onVerified!=null)
                {
                    thisInstance.onVerified.onVerified(false);
                }
                super.onPostExecute(result);
                return;
            }
            // The version check starts only after the liveness call succeeded, and its own
            // callback decides what the outer listener receives.
            ServiceVersion checkV = new ServiceVersion(m_ctx);
            checkV.setOnVerifiedListener(new ServiceVersion.onVerifiedListener() {
                @Override
                public void onVerified(boolean verificou) {
                    // An outdated service only shows this alert, so a caller waiting for
                    // onVerified gets no callback in this case.
                    if(!verificou){
                        new EAlert(m_ctx)
                                .e_ShowInfoAlert("Atenção","A versão do serviço que está a utilizar encontra-se desatualizada para esta versão da aplicação.\nPor favor atualize o Serviço para a última versão disponível.","OK",null);
                    }
                    else{
                        if(thisInstance.onVerified!=null)
                        {
                            thisInstance.onVerified.onVerified(verificou);
                        }
                    }
                }
            });
            checkV.Verifica();
            super.onPostExecute(result);
        }

        @SuppressLint("Assert")
        private boolean TestaSrv() {
            boolean estaV = false;
            String SOAP_ACTION = "http://tempuri.org/IAndroidImport/Teste";
            String METHOD_NAME = "Teste";
            String NAMESPACE = "http://tempuri.org/";
            String URL = MainMod.WS_Service_ServerAddress;
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo aa=new PropertyInfo();
            aa.setName("aa");
            aa.setValue("ok");
            request.addProperty(aa);

            System.setProperty("http.keepAlive", "false");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);//VER11
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.implicitTypes = true;
            // 10000 ms timeout, so an unreachable server is reported within about ten seconds of
            // connecting.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
            try {
                MarshalBase64 marshal = new MarshalBase64();
                marshal.register(envelope);
                androidHttpTransport.debug = true;
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Alive only when the trimmed reply is exactly "ok". Any other reply, a connection
                // failure or any exception leaves estaV false.
                estaV = (envelope.getResponse().toString()).trim().equals("ok");
                try {
                    androidHttpTransport.getServiceConnection().disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch(ConnectException cexcep){

            }catch (Exception e) {

                e.printStackTrace();
            }

            return estaV;
        }
    }
}
