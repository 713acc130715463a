/*
 * Keeps sprite views in a two-level linked structure: a list of key nodes in ascending key order,
 * each holding the views whose screenY equals its key. add places a view in the matching node,
 * creating one when none exists, and remove unlinks it and drops a node left empty. Both read
 * screenY at call time, so remove finds a view only under its current screenY.
 */
package com.fs.game;

// Views are grouped by screen y into key nodes in ascending order; within a node they are ordered by screen x.
public final class TimerQueue {
	/**
	 * Null views are ignored; for any other view every path clears view.next, including when the
	 * view is not found.
	 */
	public final void remove(SpriteView view) {
		if (view == null) {
		} else if (this.head == null) {
			view.next = null;
		} else if (this.head.key > view.screenY) {
			view.next = null;
		} else {
			KeyNode node = this.head;
			KeyNode prevNode = this.head;
			
			while(true) {
				while(node != null) {
					if (node.key > view.screenY) {
						view.next = null;
						return;
					}

					if (node.key >= view.screenY) {
						if (node.key > view.screenY) {
							view.next = null;
							return;
						}

						SpriteView current;
						SpriteView previous;
						// The view heads its node; if removing it empties the node, the node is
						// unlinked, moving head on when it is the first node.
						if ((current = node.head) == view) {
							node.head = current.next;
							if (node.head == null) {
								if (node == this.head) {
									this.head = node.next;
								} else {
									prevNode.next = node.next;
								}
							}

							view.next = null;
							return;
						}

						// Otherwise the node's chain is scanned and the view spliced out; if it is
						// absent the search ends, since no other node has this key.
						for(previous = current; current != null; current = current.next) {
							if (current == view) {
								previous.next = current.next;
								view.next = null;
								return;
							}

							previous = current;
						}
						break;
					}

					prevNode = node;
					node = node.next;
				}

				view.next = null;
				return;
			}
		}
	}

	public final void add(SpriteView view) {
		if (view == null) {
		} else {
			// The old link is cleared first so a stale chain never carries into the structure.
			view.next = null;
			if (this.head == null) {
				this.head = new KeyNode();
				this.head.head = view;
				this.head.key = view.screenY;
			} else {
				KeyNode newNode;
				// A key smaller than every node's key becomes a new first node.
				if (this.head.key > view.screenY) {
					(newNode = new KeyNode()).key = view.screenY;
					newNode.head = view;
					newNode.next = this.head;
					this.head = newNode;
				} else {
					KeyNode node = this.head;
					KeyNode prevNode = this.head;

					while(true) {
						do {
							if (node == null) {
								newNode = new KeyNode();
								newNode.key = view.screenY;
								newNode.head = view;
								prevNode.next = newNode;
								return;
							}

							if (node.key > view.screenY) {
								newNode = new KeyNode();
								newNode.key = view.screenY;
								newNode.head = view;
								newNode.next = node;
								prevNode.next = newNode;
								return;
							}

							// Within a matching node the view goes before the first view with a
							// larger screenX, so equal screenX values keep insertion order, e.g.
							// adding x 5 to 3, 5, 8 gives 3, 5, new 5, 8.
							if (node.key >= view.screenY) {
								SpriteView current;
								SpriteView previous;
								if ((current = node.head).screenX > view.screenX) {
									node.head = view;
									view.next = current;
									return;
								}

								for(previous = current; current != null; current = current.next) {
									if (current.screenX > view.screenX) {
										previous.next = view;
										view.next = current;
										return;
									}

									previous = current;
								}

								if (current == null) {
									previous.next = view;
									return;
								}
							} else {
								prevNode = node;
								node = node.next;
							}
						} while(node != null);

						// Reached when the scan passes the last node, so the new key is the
						// largest and its node is appended.
						newNode = new KeyNode();
						newNode.key = view.screenY;
						newNode.head = view;
						prevNode.next = newNode;
						return;
					}
				}
			}
		}
	}

	/**
	 * First key node, holding the smallest key; null when no views are stored.
	 */
	KeyNode head = null;
}
