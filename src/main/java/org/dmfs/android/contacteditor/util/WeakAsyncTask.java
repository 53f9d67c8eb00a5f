package org.dmfs.android.contacteditor.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * A generified base class for {@link AsyncTask}s that use weak references to callback targets.
 * 
 * @param <Params>
 *            see {@link AsyncTask}
 * @param <Progress>
 *            see {@link AsyncTask}
 * @param <Result>
 *            see {@link AsyncTask}
 * @param <WeakTarget>
 *            The type of the weak wrapped target.
 */
public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result>
{

	/**
	 * Held weakly so a running task does not keep its target from being garbage collected; each
	 * phase re-reads it and may find it gone.
	 */
	public WeakReference<WeakTarget> mTarget;


	public WeakAsyncTask(WeakTarget target)
	{
		super();
		mTarget = new WeakReference<WeakTarget>(target);
	}


	/**
	 * The framework hooks are final so subclasses implement the target-taking variants, which only
	 * run while the target is still reachable.
	 */
	@Override
	protected final void onPreExecute()
	{
		WeakTarget target = mTarget.get();
		if (target != null)
		{
			onPreExecute(target);
		}
	}


	@Override
	protected final Result doInBackground(Params... params)
	{
		WeakTarget target = mTarget.get();
		if (target != null)
		{
			return doInBackground(target, params);
		}
		else
		{
			// The background work is skipped. A cleared weak reference stays cleared, so
			// onPostExecute(target, result) will not run with this null result either.
			return null;
		}
	}


	@Override
	protected final void onPostExecute(Result result)
	{
		WeakTarget target = mTarget.get();
		if (target != null)
		{
			onPostExecute(target, result);
		}
	}


	/**
	 * No-op default implementation. Will be called from {@link #onPreExecute()} if that target is still available.
	 * 
	 * @param target
	 *            The weak target.
	 */
	protected void onPreExecute(WeakTarget target)
	{

	}


	/**
	 * See {@link AsyncTask}. This is called from {@link AsyncTask#doInBackground(Object...)} if the target wasn't garbage collected in the meantime.
	 * 
	 * @param target
	 *            The weak target.
	 * @param params
	 *            see {@link AsyncTask#doInBackground(Object...)}
	 * @return see {@link AsyncTask#doInBackground(Object...)}
	 */
	protected abstract Result doInBackground(WeakTarget target, Params... params);


	/**
	 * No-op default implementation. Will be called from {@link #onPostExecute(Object)} if that target is still available.
	 * 
	 * @param target
	 *            The weak target.
	 */
	protected void onPostExecute(WeakTarget target, Result result)
	{

	}
}
