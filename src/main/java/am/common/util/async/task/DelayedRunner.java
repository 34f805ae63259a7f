package am.common.util.async.task;

import am.sdk.core.app.env.AppEnv;

/**
 * Runs a task later on the main thread, so a result is never reported before the call returns.
 */
public final class DelayedRunner
{
	/**
	 * @param seconds delay in seconds; 0 runs it on the next turn of the main loop
	 */
	public static void runDelayed(long seconds, Runnable task)
	{
		// Even a 0 delay defers the task, so listeners set after the call still see its result.
		AppEnv.postDelayed(seconds, task);
	}
}
