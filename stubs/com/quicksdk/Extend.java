// Stand-in for the channel SDK's Extend, which can't be had here: a plain stand-in with the
// members that MainActivity calls. There is no channel, so the channel type is 0.
package com.quicksdk;

public class Extend {
	private static final Extend instance = new Extend();

	public static Extend getInstance() {
		return instance;
	}

	public int getChannelType() {
		return 0;
	}
}
