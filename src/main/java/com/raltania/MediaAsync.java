/*
 * Runs a Runnable on the AsyncTask background thread and passes the task's lifecycle callbacks on
 * to a FunAsyncHelper. The helper's onPreExecute, OnFinished, onPostExecute and onCancelled are
 * called from the matching AsyncTask callbacks when a helper is set. The helper's IsCancelled is
 * the hook Listmedia polls during its walks.
 */
package com.raltania;

import android.os.AsyncTask;

public class MediaAsync extends AsyncTask<Integer, Integer, Integer> {
    private FunAsyncHelper mFunAsyncHelper=null;
    private int mMode=-1;
    private Runnable mRunnable=null;
    public MediaAsync(){
    }

    public MediaAsync(FunAsyncHelper help,Runnable r, int mode){
        mFunAsyncHelper =help;
        mRunnable=r;
        mMode=mode;
    }

    public int getMode(){
        return mMode;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mFunAsyncHelper!= null){
            mFunAsyncHelper.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mFunAsyncHelper != null){
            // OnFinished receives the mode given at construction and is called before the helper's
            // onPostExecute.
            mFunAsyncHelper.OnFinished(mMode);
            mFunAsyncHelper.onPostExecute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mFunAsyncHelper != null){
            mFunAsyncHelper.onCancelled();
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        if (mRunnable!= null){
            mRunnable.run();
            try {
                // The 300 ms pause runs only after a Runnable, delaying onPostExecute by that
                // much; an interrupt is ignored.
                Thread.sleep(300);
            }catch (Exception e){}
        }
        // The result is null on every path, so onPostExecute never gets a value.
        return null;
    }
    
    public interface FunAsyncHelper{
        void onPreExecute();
        void onPostExecute();
        void OnFinished(int mode);
        boolean IsCancelled();
        void onCancelled();
    }
}
