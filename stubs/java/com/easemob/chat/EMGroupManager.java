package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Easemob chat SDK's EMGroupManager: groups live in memory for as long as the process runs.
 */
public class EMGroupManager {
	private static EMGroupManager instance = new EMGroupManager();
	private Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	// the signed-in user owns the new group; members are chat ids
	public synchronized EMGroup createPublicGroup(String groupName, String desc, String[] members, boolean allowInvites,
			int maxUsers) throws EaseMobException {
		String owner = EMChatManager.getInstance().getCurrentUser();
		if (owner == null) {
			throw new EaseMobException("not logged in");
		}
		if (members.length + 1 > maxUsers) {
			throw new EaseMobException("too many members");
		}
		EMGroup group = new EMGroup(String.valueOf(System.currentTimeMillis() + groups.size()), groupName);
		group.getMembers().add(owner);
		group.getMembers().addAll(Arrays.asList(members));
		groups.put(group.getGroupId(), group);
		return group;
	}

	// the groups the signed-in user is in
	public synchronized List<EMGroup> getAllGroups() {
		List<EMGroup> list = new ArrayList<EMGroup>();
		for (EMGroup group : groups.values()) {
			if (group.getMembers().contains(EMChatManager.getInstance().getCurrentUser())) {
				list.add(group);
			}
		}
		return list;
	}
}
