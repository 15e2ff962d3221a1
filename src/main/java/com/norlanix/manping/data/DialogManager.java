/*
 * Keeps one dialog per context so it can later be closed by context or by dialog. Activities
 * implementing BaseActivityImpl.ImplInterface hand the dialog to their impl on the main looper.
 * For other contexts a list of context-dialog pairs is kept under a lock; dismissal posts the
 * actual dismiss to the context's main looper and removes the pair at once.
 */
package com.norlanix.manping.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.norlanix.manping.ui.BaseActivityImpl;

import java.util.ArrayList;

public class DialogManager {

    private static DialogManager mInstance = null;
	private ArrayList<DialogMap> mDialogList;
	
	private DialogManager() {
		mDialogList = new ArrayList<DialogMap>();
	}
    
	/**
	 * Created on the first call and then shared.
	 */
	public static DialogManager getInstance()
	{
        if(mInstance == null){
        	mInstance = new DialogManager();
        }
        return mInstance;
	}
	
	/**
	 * Walks getParent up to the outermost activity; a context that is not an activity is returned
	 * unchanged.
	 */
	public static Context getParentContext(Context context) {
		if (context instanceof Activity) {
			Activity a = (Activity) context;
			while (a.getParent() != null) {
				a = a.getParent();
			}
			return a;
		} else
			return context;
	}

	public void add(final Context context, final Dialog dialog) {
		if (context instanceof BaseActivityImpl.ImplInterface) {
			Handler h = new Handler(context.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					((BaseActivityImpl.ImplInterface)context).getImpl().setDialog(dialog);	
				}
			}) ;
		} else {
			synchronized (this) {
				boolean found = false;
				for (int i=0;i<mDialogList.size();i++) {
					// DialogMap.equals compares only the context, so a second dialog added for the
					// same context replaces the stored one instead of adding an entry.
					if (mDialogList.get(i).equals(context, dialog)) {
						mDialogList.get(i).setDialog(dialog);
						found = true;
						break;
					}
				}
				if (!found)
					mDialogList.add(new DialogMap(context, dialog));
			}
		}		
	}

	public void dismiss(final Context context) {
		if (context instanceof BaseActivityImpl.ImplInterface) {
			Handler h = new Handler(context.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					((BaseActivityImpl.ImplInterface)context).getImpl().dismissDialog();
				}
			}) ;
		} else {
			synchronized (this) {
				if (mDialogList.size() > 0) {
					// Walks backwards so that remove(i) cannot shift an unvisited entry into the
					// current index.
					for (int i=mDialogList.size()-1; i>=0; i--) {
						if (mDialogList.get(i).dismiss(context)) {
							mDialogList.remove(i);
						}
					}
				}
			}
		}	
	}

	public void dismiss(Dialog dialog) {
		synchronized (this) {
			boolean found = false;
			if (mDialogList.size() > 0) {
				for (int i=mDialogList.size()-1; i>=0; i--) {
					if (mDialogList.get(i).dismiss(dialog)) {
						mDialogList.remove(i);
						found = true;
					}
				}
			}
			// A dialog not found in the list is dismissed directly on the calling thread, and an
			// IllegalArgumentException from dismiss is ignored.
			if (!found) {
				if (dialog.isShowing())
					try {  
						dialog.dismiss();  
					} catch (final IllegalArgumentException e) {  
					}
			}
		}
	}

	private class DialogMap {
		Context mContext = null;
		Dialog mDialog = null;

		public DialogMap(Context c, Dialog d) {
			mContext = c;
			mDialog = d;
		}

		public void setDialog(Dialog d) {
			mDialog = d;
		}
		
		public boolean dismiss(final Context context) {
			// Identity match. It returns true as soon as the dismiss is posted, so the caller
			// removes the entry before the dialog actually closes.
			if (context == mContext) {
				Handler h = new Handler(mContext.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						if (mContext instanceof BaseActivityImpl.ImplInterface) {
							((BaseActivityImpl.ImplInterface)mContext).getImpl().dismissDialog();
							mContext = null;
							mDialog = null;
						} else
							if (mDialog.isShowing()) {
								mDialog.dismiss() ;
								mContext = null;
								mDialog = null;
							}
					}
				}) ;
				return true;
			} else
				return false;
		}

		public boolean dismiss(Dialog dialog) {
			if (dialog == mDialog) {
				return dismiss(mContext);
			} else
				return false;
		}

		/**
		 * Not an override of Object.equals, and the dialog argument is ignored.
		 */
		public boolean equals(Context c, Dialog d) {
			if (mContext == c)
				return true;
			else
				return false;
		}
	}

}
