/*
 * Lazily created singleton holding queued and started Runnables; each startNextTask call moves the
 * oldest queued task to runningTasks and runs it on a new thread, and does nothing when the queue
 * is empty.
 */
package com.rentanix.adlib.util;

import java.util.ArrayList;

public final class TaskQueue {
	
	ArrayList<Runnable> runningTasks = new ArrayList<Runnable>();
	ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	
	private static TaskQueue instance;

	public static TaskQueue getInstance() {
		
        if(instance == null) { 
        	instance = new TaskQueue(); 
        }
        return instance;
    }
	
	final void startNextTask() {
		try {
			synchronized (pendingTasks) {
				if( !pendingTasks.isEmpty() ) {
					Runnable task = pendingTasks.get(0);
					pendingTasks.remove(0);
					runningTasks.add(task);
					Thread t = new Thread(task);
					t.start();
				}
			}
		} catch (Exception e) {}		
	}
}
