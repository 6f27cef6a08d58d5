/*
 * Asks the web service to create or delete a lock named by a key, each request running in a
 * background task with a progress dialog, and reports the outcome through one listener whose first
 * argument is true for deletes and false for creates. The context must be an Activity because each
 * task casts it when building ServiceConnect. The tag passed to the listener is stored only by the
 * three-argument DeleteLock, so later create and delete callbacks report the last such tag, or
 * null if none was set.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.content.Context;

public class ELock {
    Context m_ctx;
    /**
     * Dialog of the most recently started task, dismissed in that task's onPostExecute.
     */
    EProgressDialog m_pgDialog;
    private String m_tag;

    public interface onLockCreatedListener {
        void onLockCreated(boolean aDeleting, boolean aResult, String aKey, String aTag);
    }
    private onLockCreatedListener onLockCreated = null;
    public void setOnLockCreatedListener(onLockCreatedListener aLockCreated) {
        onLockCreated = aLockCreated;
    }

    public String getTag() {
        return m_tag;
    }

    public ELock(Context aContext) {
        m_ctx = aContext;
        // The tasks reach the listener through this reference.
        thisInstance = this;
    }

    public void CreateLock(String aKey) {
        CreateLockTask aTask = new CreateLockTask(aKey);
        aTask.execute();
    }

    public void DeleteLock(String aKey, boolean aShowDialog, String aTag) {
        m_tag = aTag;
        DeleteLockTask aTask = new DeleteLockTask(aKey, aShowDialog);
        aTask.execute();
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this null
     * does not overwrite the assignment made in the constructor.
     */
    private ELock thisInstance = null;

    /**
     * Always shows the progress dialog and leaves the stored tag unchanged.
     */
    public void DeleteLock(String aKey) {
        DeleteLockTask aTask = new DeleteLockTask(aKey, true);
        aTask.execute();
    }

    private class DeleteLockTask extends EAsyncTask<String, Void, Boolean> {
        String m_key;
        boolean m_pg;

        public DeleteLockTask (String aLockKey, boolean aShowProgress) {
            m_key = aLockKey;
            m_pg = aShowProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (m_pg == true) {
                m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "Removendo exclusividade", "Aguarde por favor...");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Building the connection needs the context to be an Activity; any other context fails
            // this cast.
            ServiceConnect aWS = new ServiceConnect((Activity) m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
            return aWS.Lock_Delete(m_key).boolResult;
        }

        @Override
        protected void onPostExecute(Boolean aResp) {
            super.onPostExecute(aResp);

            // The dialog only exists when this task was asked to show one.
            if (m_pg == true) {
                if (m_pgDialog != null) {
                    m_pgDialog.e_dismiss();
                }
            }

            if (thisInstance.onLockCreated != null) {
                thisInstance.onLockCreated.onLockCreated(true, aResp, m_key, m_tag);
            }
        }
    }

    private class CreateLockTask extends EAsyncTask<String, Void, Boolean> {
        String m_key;

        public CreateLockTask (String aLockKey) {
            m_key = aLockKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creating a lock always shows a dialog, which cannot be dismissed by the user since
            // the flag passed is false.
            m_pgDialog = EProgressDialog.e_CreateProgressDialog(m_ctx, false, "A tentar obter exclusividade", "Aguarde por favor...");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ServiceConnect aWS = new ServiceConnect((Activity) m_ctx, m_ctx, MainMod.WS_Service_ServerAddress);
            return aWS.Lock_Create(m_key).boolResult;
        }

        @Override
        protected void onPostExecute(Boolean aResp) {
            super.onPostExecute(aResp);
            if (m_pgDialog != null) {
                m_pgDialog.e_dismiss();
            }

            if (thisInstance.onLockCreated != null) {
                thisInstance.onLockCreated.onLockCreated(false, aResp, m_key, m_tag);
            }
        }
    }
}
