/*
 * Base Activity that keeps static registries shared by the whole app and prunes them in onDestroy.
 * mCreatedActivities fills in the constructor, mOpenedActivities fills on create, and
 * mOnPauseResume holds listener entries. onResume and onPause forward to the listeners registered
 * for the same instance, and MainMod.Last_OpenedActivity is updated on create and resume. Static
 * helpers look up activities by class or close everything at once, including EDialog.mDialogs.
 */
package pt.elsif.wefatline;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * Activity with one-entry-point Pause/Resume event
 */
public class EActivity extends Activity {
    /**
     * Kept in creation order, so the closing loop walks from the newest activity.
     */
    public static ArrayList<EActivity> mOpenedActivities = new ArrayList<>();
    public static ArrayList<EActivity> mCreatedActivities = new ArrayList<>();

    public EActivity() {
        // Runs at instantiation, before onCreate, so an instance counts as created before it is
        // opened.
        mCreatedActivities.add(this);
    }

    /** close all opened dialogs and activities, except exclude (if exists in opened activities list) */
    public static void E_FechaTodasActivities(final EActivity exclude) {
        // Wraps the single exclusion; a null exclude gives a list holding null, which matches
        // nothing, so all activities close.
        ArrayList<EActivity> ex = new ArrayList<EActivity>() {{
            add(exclude);
        }};
        E_FechaTodasActivities(ex);
    }

    /** close all opened dialogs and activities, except exclude (if exists in opened activities list) */
    public static void E_FechaTodasActivities(ArrayList<EActivity> exclude) {

        // Walks from the end, so entries removed during dismiss don't shift the ones still to
        // visit. A failing dialog is skipped, not allowed to stop the rest.
        for (int i = EDialog.mDialogs.size()-1;i >= 0;i--) {
            try {
                EDialog.mDialogs.get(i).dismiss();
            } catch(Exception err) { }
        }

        // finish leaves the entry listed until onDestroy, so the indices stay valid here.
        for (int i = mOpenedActivities.size() - 1; i >= 0; i--) {
            if (!exclude.contains(mOpenedActivities.get(i)))
                try {
                    mOpenedActivities.get(i).finish();
                } catch (Exception err) {
                }
        }
    }

    /**
     * Listener for Pause / Resume events
     */
    public interface onPauseResumeListener {
        /** fired when the activity is resumed (isResumed = true) and paused (isResumed = false) */
        void onPauseResume(boolean isResumed);
    }

    /**
     * Ties a listener to the activity that registered it, since the list it goes in is static and
     * shared.
     */
    public class EActivityEvents {
        EActivity instance;
        onPauseResumeListener listener;
    }

    /**
     * Each call appends, so registering twice makes both listeners fire; entries are dropped only
     * in onDestroy.
     */
    public void setOnPauseResumeListener(onPauseResumeListener listener) {
        EActivityEvents activityEvent = new EActivityEvents();
        activityEvent.instance = this;
        activityEvent.listener = listener;
        mOnPauseResume.add(activityEvent);
    }

    public static ArrayList<EActivityEvents> mOnPauseResume = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _onCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        _onCreate();
    }

    private void _onCreate() {
        MainMod.Last_OpenedActivity = this;
        // The contains check keeps a single entry if both onCreate variants run.
        if (!mOpenedActivities.contains(this))
            mOpenedActivities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fireOnPauseResume(true);
        // Set after the listeners run, so during them it may still point to another activity.
        MainMod.Last_OpenedActivity = this;
    }

    public void fireOnPauseResume(boolean isResumed)
    {
        // Size is re-read each pass, so an entry added for this activity by a listener is also
        // called in the same pass.
        for (int i = 0; i < mOnPauseResume.size(); i++)
            if ((mOnPauseResume.get(i).instance == this) && (mOnPauseResume.get(i).listener != null))
                mOnPauseResume.get(i).listener.onPauseResume(isResumed);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fireOnPauseResume(false);
    }

    @Override
    public void onBackPressed()
    {
        if (EDialog.E_IsShown)
            return;
        // First child of the content frame, which is the root of the layout given to
        // setContentView.
        ViewGroup viewgroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (viewgroup != null) {
            // back is ignored while an indeterminate progress bar is visible
            for (View view : Funcoes.getAllViews(viewgroup, ProgressBar.class)) {
                ProgressBar pb = (ProgressBar) view;
                if (pb.isIndeterminate() && (pb.getVisibility() == View.VISIBLE))
                    return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Removal from these lists happens in onDestroy, so an activity that is finishing but not
        // yet destroyed is still listed.
        mOpenedActivities.remove(this);
        mCreatedActivities.remove(this);
        // Removing from the end keeps the remaining indices valid.
        for (int i = mOnPauseResume.size() - 1; i >= 0; i--)
            if (mOnPauseResume.get(i).instance == this)
                mOnPauseResume.remove(i);
        super.onDestroy();
    }

    public static int getCreatedActivitiesCount() {
        return mCreatedActivities.size();
    }

    /**
     * equals on the runtime class means a subclass of activityClass does not match.
     */
    public static boolean isActivityOpened(Class<?> activityClass) {
        for (int i = 0; i < mOpenedActivities.size(); i++)
            if (mOpenedActivities.get(i).getClass().equals(activityClass))
                return true;
        return false;
    }

    public static boolean isActivityCreated(Class<?> activityClass) {
        for (int i = 0; i < mCreatedActivities.size(); i++)
            if (mCreatedActivities.get(i).getClass().equals(activityClass))
                return true;
        return false;
    }
}
