/*
 * Tracks nested synchronous notifications as a stack of reused ProcessingItem frames. push sets a
 * frame's type, position 0 and listener count, and pop removes it, so each push must be matched by
 * a pop. incrementCount and decrementCount update every active frame of the same type, which keeps
 * an iteration in progress aligned when listeners are added or removed during dispatch.
 */
package com.zenrevik.tskit.core.messagemgr;

import com.zenrevik.tskit.log.LogMgr;

import java.util.ArrayList;

/**
 * 同步通知调用栈
 */
public class ProcessingNotifyStack {
	private static int depth;
	private static ArrayList<ProcessingItem> items = new ArrayList<ProcessingItem>(2);

	static {
		for (int i = 0; i < 2; i++) {
			ProcessingItem item = new ProcessingItem();
			items.add(item);
		}
	}

	public static ProcessingItem push(int type, int listenerCount) {
		ProcessingItem item;

		// The pool starts with two frames; when nesting reaches the pool size, a new frame is
		// added and kept, so the pool grows to the deepest nesting seen.
		if (depth == items.size()) {
			item = new ProcessingItem();
			items.add(item);
			LogMgr.d("MessageManager", "同步通知嵌套达到" + (depth + 1) + "层");
		} else {
			item = items.get(depth);
		}

		item.type = type;
		item.position = 0;
		item.count = listenerCount;
		depth++;

		return item;
	}

	public static void pop() {
		--depth;
	}

	public static void incrementCount(int id) {
		ProcessingItem item;

		for (int i = 0; i < depth; i++) {
			item = items.get(i);
			if (item.type == id) {
				item.count++;
			}
		}
	}

	/**
	 * For example, a frame at position 3 with a removal at position 1 moves to position 2, and its
	 * count drops by one.
	 */
	public static void decrementCount(int id, int position) {
		ProcessingItem item;

		for (int i = 0; i < depth; i++) {
			item = items.get(i);
			if (item.type == id) {
				item.count--;
				// 删除的元素不在当前处理位置之后时，当前处理位置前移一步
				if (position <= item.position) {
					item.position--;
				}
			}
		}
	}

	public static final class ProcessingItem {
		public int type;
		public int position;
		public int count;
	}
}
