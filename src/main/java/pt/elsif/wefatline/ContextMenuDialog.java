/*
 * Shows a context menu's entries as a list of buttons inside a cancelable dialog and hands the
 * pressed entry to a listener. PrepareDialog copies each item's id and title from the platform
 * menu into mItems, after any entries added earlier by addMenuItem. It then empties that menu and
 * shows the dialog, and the show listener attaches a fresh lvAdapter over mItems. Each row button
 * carries its id as a tag. A click wraps that id in a minimal MenuItem, passes it to the onMenuSel
 * listener and closes the dialog.
 */
package pt.elsif.wefatline;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class ContextMenuDialog extends Dialog {
	
	
	/**
	 * Holds one list row. menuPosition is the menu item id handed back to the listener, not the
	 * row index, and menuText is the button label; they default to 0 and an empty string.
	 */
	private class mnuItem {
        int menuPosition=0;
        String menuText="";
    }
	
    /**
     * Backing list for the adapter, filled in call order by addMenuItem and PrepareDialog and
     * never cleared in this class, so entries accumulate across calls on one instance.
     */
    private ArrayList<mnuItem> mItems = new ArrayList<mnuItem>();
    private ListView lvItems;
    private lvAdapter mAdapter = new lvAdapter();
    private Context mctx;

    /**
     * Stays null until setonMenuListener is called; while it is null, row clicks do nothing and
     * the dialog stays open.
     */
    private onMenuSel mSelMenuListener=null;
    public void setonMenuListener(onMenuSel onSelectMenu) {
        mSelMenuListener = onSelectMenu;
    }

    public interface onMenuSel {
        void onMenu(android.view.MenuItem item);
    }


    /**
     * Builds a dialog that the back key or a touch outside it dismisses; the list view is only
     * created and added when PrepareDialog runs.
     */
    public ContextMenuDialog(Context context, String title){
        super(context);
        mctx=context;
        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

	/**
	 * Moves the given context menu into this dialog and returns it: empty, with no header, when
	 * the dialog was shown, or untouched when the version check below returns early.
	 */
	public android.view.ContextMenu PrepareDialog(android.view.ContextMenu menu){
        lvItems = new ListView(mctx);
        // Takes the major number of the OS release string: "4.4.2" becomes 4, and "10" (no dot)
        // stays 10. A release whose leading part is not all digits makes Integer.valueOf throw
        // NumberFormatException out of this method.
        int vApi=Integer.valueOf(Build.VERSION.RELEASE.contains(".")?Build.VERSION.RELEASE.substring(0,Build.VERSION.RELEASE.indexOf('.')):Build.VERSION.RELEASE).intValue();
        // Below 7 the menu is returned as it is and the dialog is never shown; release "4.4.2"
        // takes this path.
        if (vApi<7) return menu;
        // The list fills the dialog, and the minimum height keeps at least 100 pixels even with
        // few entries.
        addContentView(lvItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        lvItems.setMinimumHeight(100);
        // The adapter is created and attached only when the dialog appears, so every entry copied
        // in the loop below is already in mItems by then.
        setOnShowListener(new OnShowListener(){
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                mAdapter = new lvAdapter();
                lvItems.setAdapter(mAdapter);
            }
        });
        mnuItem nmnuItem;
        // Copies the id and title of each top-level item; getTitle().toString() throws
        // NullPointerException for an item that has no title.
        for (int m=0;m<menu.size();m++) {
            nmnuItem = new mnuItem();
            nmnuItem.menuPosition = menu.getItem(m).getItemId();
            nmnuItem.menuText = menu.getItem(m).getTitle().toString();
            mItems.add(nmnuItem);
        }
        // Emptying the menu after copying means the caller gets back a menu with no items or
        // header, leaving the entries only in this dialog's list.
        menu.clear();
        menu.clearHeader();
        show();
        return menu;
    }

    /**
     * Appends an entry with a caller-chosen id; rows appear in the order added, and duplicate ids
     * or texts are kept as separate rows.
     */
    public void addMenuItem(int menuPosition, String menuString){
        mnuItem nmnuItem = new mnuItem();
        nmnuItem.menuPosition = menuPosition;
        nmnuItem.menuText = menuString;
        mItems.add(nmnuItem);
    }

    /**
     * Exposes mItems to the ListView; getItemId returns the row index, while the menu id lives in
     * mnuItem.menuPosition.
     */
    private class lvAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mItems.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {

            // A recycled row is reused, and only a new row inflates contextmenudialog_row. Tag,
            // text and click listener are reset on every call so a recycled row never keeps its
            // old entry.
            View vi = arg1;
            if (vi == null) {
                LayoutInflater vi1 = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = vi1.inflate(R.layout.contextmenudialog_row, null);
            }

            Button butRowMenuItem = (Button) vi.findViewById(R.id.butRowMenuItem);
            // The id is stored as a boxed Integer tag and parsed back from its string form on
            // click: id 12 becomes tag 12, then "12", then 12.
            butRowMenuItem.setTag(mItems.get(arg0).menuPosition);
            butRowMenuItem.setText(mItems.get(arg0).menuText);
            butRowMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int ret = Integer.valueOf(v.getTag().toString());
                    if (mSelMenuListener!=null) {
                        // A throwaway MenuItem that carries only the id. getItemId returns the
                        // clicked id, and the other methods return null, 0 or false or do nothing,
                        // so a listener can rely on getItemId alone.
                        android.view.MenuItem mItem = new android.view.MenuItem(){
                            @Override
                            public int getItemId() {
                                return ret;
                            }

                            @Override
                            public android.view.MenuItem setIntent(Intent intent) {
                                return null;
                            }

                            @Override
                            public Intent getIntent() {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setShortcut(char c, char c1) {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setNumericShortcut(char c) {
                                return null;
                            }

                            @Override
                            public char getNumericShortcut() {
                                return 0;
                            }

                            @Override
                            public android.view.MenuItem setAlphabeticShortcut(char c) {
                                return null;
                            }

                            @Override
                            public char getAlphabeticShortcut() {
                                return 0;
                            }

                            @Override
                            public android.view.MenuItem setTitle(CharSequence charSequence) {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setTitle(int i) {
                                return null;
                            }

                            @Override
                            public CharSequence getTitle() {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setTitleCondensed(CharSequence charSequence) {
                                return null;
                            }

                            @Override
                            public CharSequence getTitleCondensed() {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setIcon(Drawable drawable) {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setIcon(int i) {
                                return null;
                            }

                            @Override
                            public Drawable getIcon() {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setEnabled(boolean b) {
                                return null;
                            }

                            @Override
                            public boolean isEnabled() {
                                return false;
                            }

                            @Override
                            public android.view.MenuItem setCheckable(boolean b) {
                                return null;
                            }

                            @Override
                            public boolean isCheckable() {
                                return false;
                            }

                            @Override
                            public android.view.MenuItem setChecked(boolean b) {
                                return null;
                            }

                            @Override
                            public boolean isChecked() {
                                return false;
                            }

                            @Override
                            public android.view.MenuItem setVisible(boolean b) {
                                return null;
                            }

                            @Override
                            public boolean isVisible() {
                                return false;
                            }

                            @Override
                            public android.view.MenuItem setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
                                return null;
                            }

                            @Override
                            public ContextMenu.ContextMenuInfo getMenuInfo() {
                                return null;
                            }

                            @Override
                            public void setShowAsAction(int i) {

                            }

                            @Override
                            public android.view.MenuItem setShowAsActionFlags(int i) {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setActionView(View view) {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setActionView(int i) {
                                return null;
                            }

                            @Override
                            public View getActionView() {
                                return null;
                            }

                            @Override
                            public android.view.MenuItem setActionProvider(ActionProvider actionProvider) {
                                return null;
                            }

                            @Override
                            public ActionProvider getActionProvider() {
                                return null;
                            }

                            @Override
                            public boolean expandActionView() {
                                return false;
                            }

                            @Override
                            public boolean collapseActionView() {
                                return false;
                            }

                            @Override
                            public boolean isActionViewExpanded() {
                                return false;
                            }

                            @Override
                            public android.view.MenuItem setOnActionExpandListener(OnActionExpandListener onActionExpandListener) {
                                return null;
                            }

                            @Override
                            public int getOrder() {
                                return 0;
                            }

                            @Override
                            public int getGroupId() {
                                return 0;
                            }

                            @Override
                            public SubMenu getSubMenu() {
                                return null;
                            }

                            @Override
                            public boolean hasSubMenu() {
                                return false;
                            }
                        };
                        // The listener runs before dismiss, so it sees the dialog still showing;
                        // the dialog closes only after a click that reached a listener.
                        mSelMenuListener.onMenu(mItem);
                        dismiss();
                    }
                }
            });
            return vi;
        }
    }

}
