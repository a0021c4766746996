package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's own UnityPlayer (the Unity host supplies the real one): only the member the
 * plug-in calls. Each message is logged and kept, in the order sent.
 */
public class UnityPlayer {

	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
		synchronized (messages) {
			messages.add(new String[] { gameObject, method, message });
		}
	}
}
