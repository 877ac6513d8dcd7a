/*
 * Runs delegates on a render thread: calls from that thread run at once, calls from any other wait
 * until Invoke drains them on the thread that calls it.
 */
package com.pelmeria.natcam;

import android.os.Process;

import com.wrapper.fuinterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class NatCamRenderDispatch {
	
	public interface RenderDelegate {
		void Invoke ();
	}
	
	private static List<RenderDelegate> queue = new ArrayList<>();
	private static Map<Integer, RenderDelegate> safeQueue = new TreeMap<>();
	/**
	 * -1 matches no thread id, so all calls queue until Invoke first runs.
	 */
	private static volatile long renderThread = -1;
	
	private static final Object queueFence = new Object();
	
	public static void Dispatch (RenderDelegate delegate) {
		if (targetThread())
			delegate.Invoke();
		else
			synchronized (queueFence) {
				queue.add(delegate);
			}
	}
	
	/**
	 * While a delegate with this id waits, later ones with the same id are dropped.
	 */
	public static void Dispatch (RenderDelegate delegate, int id) {
		synchronized (queueFence) {
			if (safeQueue.containsKey(id))
				return;
			else if (targetThread())
				delegate.Invoke();
			else
				safeQueue.put(id, delegate);
		}
	}
	
	private static boolean targetThread () {
		return Process.myTid() == renderThread;
	}
	
	private static final void Invoke (boolean clearqueue) {
		renderThread = Process.myTid();
		synchronized (queueFence) {
			if (!clearqueue) {
				// Keyed delegates run first, in ascending id order from the TreeMap; with
				// clearqueue true both stores are emptied without running.
				for (RenderDelegate delegate : safeQueue.values())
					delegate.Invoke();
				for (RenderDelegate delegate : queue)
					delegate.Invoke();
			}
			queue.clear();
			safeQueue.clear();
		}
	}
	
	static {
		fuinterface.nativeSetup();
	}
}
