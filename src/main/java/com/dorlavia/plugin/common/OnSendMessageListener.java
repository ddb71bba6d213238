package com.dorlavia.plugin.common;

/**
 * Set by the game with Plugin.setOnSendMessage; Plugin.sendMessage hands it every result.
 */
public interface OnSendMessageListener {
	void onSendMessage(String target, String event, String arguments);
}
