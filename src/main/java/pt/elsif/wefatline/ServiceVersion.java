/*
 * Asks the remote service for its version over SOAP on a background task and tells one listener
 * whether that version is acceptable. Verifica starts AT_VerificaServiceVersion, which shows a
 * progress dialog and calls the ServiceVersion method at MainMod.WS_Service_ServerAddress. Any
 * exception is turned into a string starting with exp_, so onPostExecute reports failed calls and
 * too-low versions alike as false.
 */
package pt.elsif.wefatline;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ServiceVersion
{
	private Context m_ctx;
	EProgressDialog dialog;
	ServiceVersion thisInstance;
	/**
	 * Lowest accepted version, compared as text with compareTo, so acceptance follows
	 * character-by-character string order, not numeric order.
	 */
	String m_requiredversion = "20160704";
	
	private onVerifiedListener onVerified=null;
	
	public ServiceVersion(Context ctx)
	{
		m_ctx = ctx;
		// Gives the inner task a reference to this object, through which it reaches the listener.
		thisInstance = this;
	}
	
	public void setOnVerifiedListener(onVerifiedListener l)
	{
		onVerified = l;
	}
	
	public void Verifica()
	{
		new AT_VerificaServiceVersion().execute();
	}
	
	private class AT_VerificaServiceVersion extends EAsyncTask<Void, Void, String>
	{
		EProgressDialog dialog;
		
		@Override
        protected String doInBackground(Void... params)
        {
			return VerificaServico();
        }
		
		@Override
        protected void onPreExecute()
        {
			super.onPreExecute();
            dialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Aguarde por favor", "Verificando Versão do Serviço...");
        }
		
        @Override
        protected void onPostExecute(String versao)
        {
    		if (dialog!=null)
    			dialog.e_dismiss();
    		
    		if (thisInstance.onVerified!=null)
    		{
    			// A reply starting with exp_ is always rejected; any other reply passes when it
    			// sorts at or after m_requiredversion, so identical text gives compareTo 0 and
    			// passes. No check runs when no listener is set.
    			boolean result = (!versao.startsWith("exp_") && versao.compareTo(m_requiredversion)>=0);
    			thisInstance.onVerified.onVerified(result);
    		}
    		
    		super.onPostExecute(versao);
        }
        
        private String VerificaServico()
        {
        	String ret = "";
        	
        	final String SOAP_ACTION = "http://tempuri.org/IAndroidImport/ServiceVersion";
            final String METHOD_NAME = "ServiceVersion";
            final String SERVICE_URL = MainMod.WS_Service_ServerAddress;
    		final String NAMESPACE="http://tempuri.org/";

    		// => RequestObject
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            
            // Keep alive = false;
            System.setProperty("http.keepAlive", "false");

            // Builds a SOAP 1.1 envelope with ksoap2's dotNet flag on, as the ServiceVersion call
            // on a tempuri.org namespace expects.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    		envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            envelope.implicitTypes = true;
    		
            // Waits at most 60000 milliseconds for the service.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(SERVICE_URL, 60000);
            
            try
            {
            	MarshalBase64 marshal = new MarshalBase64();
    			marshal.register(envelope); 
            	
               	androidHttpTransport.debug = true;
        		androidHttpTransport.call(SOAP_ACTION, envelope);
        		// trim strips surrounding whitespace, so the later comparison sees only the
        		// version text.
        		ret = envelope.getResponse().toString().trim();

                // Kill the connection
                try
                {
                	androidHttpTransport.getServiceConnection().disconnect();
        		} catch (IOException e)
        		{
        			e.printStackTrace();
        		}
            }
            catch (ConnectException e)
    		{
            	// Unlike other exceptions, this one is not printed. Both produce exp_ plus the
            	// message, which is exp_null when the message is null.
            	ret = "exp_" + e.getMessage();
    		}
            catch (Exception exception)
            {
           	    exception.printStackTrace();
           	 	ret = "exp_" + exception.getMessage();
            }
            
            return ret;
        }
	}
	
    public interface onVerifiedListener
    {
        void onVerified(boolean result);
    }

}
