/*
 * Asks the SOAP web service whether this device is registered. Verifica starts an AsyncTask that
 * shows a blocking progress dialog. It then calls CheckReg with the licence server, login,
 * password, device id and a fixed application code. On the UI thread the trimmed reply goes to the
 * listener, with true only for the exact reply "1". Every other reply, including failures, gives
 * false with the text filtered through MainMod.FiltraMsgExcep. With no listener set, the result is
 * dropped.
 */
package pt.elsif.wefatline;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class VerificaDeviceReg {


    private Context m_ctx;
    ProgressDialog dialog;
    private onVerifiedListener onVerified = null;

    /**
     * Lets the inner task reach this object's listener, the same object as VerificaDeviceReg.this.
     */
    VerificaDeviceReg thisInstance;
    //constructor
    public VerificaDeviceReg(Context c){

        m_ctx = c;
        thisInstance = this;
    }

    //interface
    public interface onVerifiedListener {
        public void onVerified(boolean verified, String mensagem);
    }

    //seters
    public void setOnVerifiedListener(onVerifiedListener l) {
        onVerified  = l;
    }

    public void Verifica(){
        new AT_VerificaDeviceReg().execute();
    }


    private class AT_VerificaDeviceReg extends AsyncTask<Void, Void, String > {
        /**
         * Replaced in onPreExecute by the dialog that ProgressDialog.show creates and displays.
         */
        ProgressDialog dialog = new ProgressDialog(m_ctx);

        @SuppressLint({ "ShowToast", "ShowToast" })
        protected String doInBackground(Void... urls) {
            return VerificaDevReg();
        }

        @SuppressLint({ "ShowToast" })
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(m_ctx, "Aguarde por favor", "Verificando Registo...", true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            if(thisInstance.onVerified!=null)
            {
                boolean isReg;
                // Only the exact string "1" counts as registered. An empty reply or an "exp_"
                // failure text counts as not registered.
                if(result.equals("1"))
                    isReg = true;
                else
                    isReg = false;
                thisInstance.onVerified.onVerified(isReg,MainMod.FiltraMsgExcep(result));
            }

            super.onPostExecute(result);
        }



        @SuppressLint({ "ShowToast" })
        private String VerificaDevReg() {
            String result="";

            // Action, method name and namespace must match the service contract, or the call is
            // rejected.
            String SOAP_ACTION = "http://tempuri.org/IAndroidImport/CheckReg";
            String METHOD_NAME = "CheckReg";
            String NAMESPACE = "http://tempuri.org/";
            String URL = MainMod.WS_Service_ServerAddress;
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo s=new PropertyInfo();
            s.setName("s");
            s.setValue(MainMod.WS_Service_SQLServerLIC);
            request.addProperty(s);

            PropertyInfo u=new PropertyInfo ();
            u.setName("u");
            u.setValue(MainMod.WS_Service_SQLLoginLIC);
            request.addProperty(u);

            PropertyInfo p=new PropertyInfo();
            p.setName("p");
            p.setValue(MainMod.WS_Service_SQLPasswordLIC);
            request.addProperty(p);

            PropertyInfo did=new PropertyInfo();
            did.setName("did");
            did.setValue(MainMod.Device_ID);
            request.addProperty(did);

            PropertyInfo aid=new PropertyInfo();
            aid.setName("aid");
            aid.setValue("WEF963");
            request.addProperty(aid);


            // This system property is process-wide, so it turns off HTTP keep-alive for every
            // later connection in the app, not just this call.
            System.setProperty("http.keepAlive", "false");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);//VER11
            // dotNet makes ksoap2 write the parameters in the form a .NET SOAP service expects,
            // and the names s, u, p, did and aid must match that service's parameters.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.implicitTypes = true;
            // Timeout of 60000 ms, longer than the 10 s liveness check in VerificaServico.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,60000);
            try {
                MarshalBase64 marshal = new MarshalBase64();
                marshal.register(envelope);
                androidHttpTransport.debug = true;
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Trimmed so surrounding whitespace does not stop the "1" comparison from
                // matching.
                result = (envelope.getResponse().toString()).trim();
                try {
                    androidHttpTransport.getServiceConnection().disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch(ConnectException cexcep){
                // Failures come back as "exp_" plus the message instead of being thrown.
                // onPostExecute therefore always gets a non-null string and reports not
                // registered.
                result ="exp_"+cexcep.getMessage();
            }catch (Exception e) {
                result ="exp_"+e.getMessage();
                e.printStackTrace();
            }

            return result;
        }
    }

}
