package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Easemob chat SDK's EMContactManager: the black list is kept in memory and starts empty.
 */
public class EMContactManager {
	private static EMContactManager instance = new EMContactManager();
	private List<String> blackList = new ArrayList<String>();

	public static EMContactManager getInstance() {
		return instance;
	}

	public List<String> getBlackListUsernames() {
		return blackList;
	}
}
