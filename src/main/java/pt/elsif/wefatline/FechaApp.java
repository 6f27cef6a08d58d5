/*
 * Shuts the app down: it calls EActivity.E_FechaTodasActivities on the UI thread, waits about 1.5
 * seconds in the background, then ends the process with System.exit(0).
 */
package pt.elsif.wefatline;

public class FechaApp extends EAsyncTask<Void, Void, Void> {

    EActivity m_act;

    public FechaApp(EActivity act) {
        m_act = act;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        EActivity.E_FechaTodasActivities(m_act);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // An interrupt only shortens the wait; exit still follows.
        try{Thread.sleep(1500);}catch (InterruptedException ignored){}
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        System.exit(0);
    }
}
