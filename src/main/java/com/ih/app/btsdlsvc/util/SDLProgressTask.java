/*
 * Shows a progress dialog that cannot be cancelled while the background work counts from 0 to
 * params[0], sleeping 100 ms per step. Updates are string arrays whose first entry selects the
 * action. "max" sets the bar range and "progress" sets its position. Finishing dismisses the
 * dialog and calls onComplate with an empty string. For example, 30 steps take about 3 s and
 * report positions 0 to 29.
 */
package com.ih.app.btsdlsvc.util;

import android.content.Context;
import android.os.AsyncTask;

import com.ih.app.btsdlsvc.progress.ProgressPopupDialog;

public class SDLProgressTask extends AsyncTask<Integer, String, Integer> {
    private SDLProgressDialogListener mListener = null;
    private ProgressPopupDialog mDlg = null;
    private Context mContext = null;
    private String mTextBody = "";
    public SDLProgressTask(Context context, SDLProgressDialogListener listener) {
        mContext = context;
        mListener = listener;
    }
    public interface SDLProgressDialogListener
    {
        void onStop(String msg);
        void onComplate(String msg);
    }
    @Override
    protected void onPreExecute()
    {
        mDlg = new ProgressPopupDialog(mContext);
        mDlg.setBodyText(mTextBody);
        mDlg.setCancelable(false);
        mDlg.setCanceledOnTouchOutside(false);
        mDlg.show();
        super.onPreExecute();
    }
    @Override
    protected Integer doInBackground(Integer... params) {
        // At least one parameter must be passed, otherwise params[0] throws.
        int total = params[0];
        // Published before any step, so the dialog has its range before the first position
        // arrives.
        publishProgress("max", Integer.toString(total));
        for (int i = 0; i < total; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            publishProgress("progress", Integer.toString(i), "Task " + Integer.toString(i) + " number");
        }
        return total;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (values[0].equals("progress")) {
            mDlg.setProgress(Integer.parseInt(values[1]));
            mDlg.setBodyText(mTextBody);
        } else if (values[0].equals("max")) {
            mDlg.setMax(Integer.parseInt(values[1]));
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        mDlg.dismiss();
        // mListener must be non-null, because it is called without a check.
        mListener.onComplate("");
    }
}
