/*
 * Keeps a list of java.util.Observer objects for each notification name and calls update on each
 * of them when that name is posted. Registering, removing and taking the snapshot for a post all
 * hold the instance lock, but the update calls run outside it. An observer can therefore add or
 * remove observers during a post without a deadlock or a ConcurrentModificationException.
 */
package am.imsdk.t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 通知中心：按名称登记观察者，在发出通知的线程上同步分发
 */
public final class DTNotificationCenter
{
	private static final DTNotificationCenter sSingleton = new DTNotificationCenter();
	private final Map<String, ArrayList<Observer>> mObservers = new HashMap<String, ArrayList<Observer>>();
	
	public static DTNotificationCenter getInstance()
	{
		return sSingleton;
	}
	
	public synchronized void addObserver(String name, Observer observer)
	{
		ArrayList<Observer> list = mObservers.get(name);
		if (list == null)
		{
			list = new ArrayList<Observer>();
			mObservers.put(name, list);
		}
		// Registering the same observer twice under one name does nothing, so it gets each post
		// only once.
		if (!list.contains(observer))
		{
			list.add(observer);
		}
	}
	
	public synchronized void removeObserver(Observer observer)
	{
		for (ArrayList<Observer> list : mObservers.values())
		{
			list.remove(observer);
		}
	}
	
	public synchronized void removeObservers(String name)
	{
		mObservers.remove(name);
	}
	
	public void postNotification(String name)
	{
		postNotification(name, null);
	}
	
	/**
	 * Observers get update(null, data). They may remove themselves while being notified, so the
	 * list is copied first.
	 */
	public void postNotification(String name, Object data)
	{
		ArrayList<Observer> list;
		synchronized (this)
		{
			list = mObservers.get(name);
			if (list == null)
			{
				return;
			}
			list = new ArrayList<Observer>(list);
		}
		for (Observer observer : list)
		{
			observer.update(null, data);
		}
	}
}
