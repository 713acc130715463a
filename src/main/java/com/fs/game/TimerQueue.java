package com.fs.game;

// Events are grouped by time into key nodes in ascending order; within a node they are ordered by priority.
public final class TimerQueue {
	public final void remove(SpriteView event) {
		if (event == null) {
		} else if (this.head == null) {
			event.next = null;
		} else if (this.head.key > event.time) {
			event.next = null;
		} else {
			KeyNode node = this.head;
			KeyNode prevNode = this.head;
			
			while(true) {
				while(node != null) {
					if (node.key > event.time) {
						event.next = null;
						return;
					}

					if (node.key >= event.time) {
						if (node.key > event.time) {
							event.next = null;
							return;
						}

						SpriteView current;
						SpriteView previous;
						if ((current = node.head) == event) {
							node.head = current.next;
							if (node.head == null) {
								if (node == this.head) {
									this.head = node.next;
								} else {
									prevNode.next = node.next;
								}
							}

							event.next = null;
							return;
						}

						for(previous = current; current != null; current = current.next) {
							if (current == event) {
								previous.next = current.next;
								event.next = null;
								return;
							}

							previous = current;
						}
						break;
					}

					prevNode = node;
					node = node.next;
				}

				event.next = null;
				return;
			}
		}
	}

	public final void add(SpriteView event) {
		if (event == null) {
		} else {
			event.next = null;
			if (this.head == null) {
				this.head = new KeyNode();
				this.head.head = event;
				this.head.key = event.time;
			} else {
				KeyNode newNode;
				if (this.head.key > event.time) {
					(newNode = new KeyNode()).key = event.time;
					newNode.head = event;
					newNode.next = this.head;
					this.head = newNode;
				} else {
					KeyNode node = this.head;
					KeyNode prevNode = this.head;

					while(true) {
						do {
							if (node == null) {
								newNode = new KeyNode();
								newNode.key = event.time;
								newNode.head = event;
								prevNode.next = newNode;
								return;
							}

							if (node.key > event.time) {
								newNode = new KeyNode();
								newNode.key = event.time;
								newNode.head = event;
								newNode.next = node;
								prevNode.next = newNode;
								return;
							}

							if (node.key >= event.time) {
								SpriteView current;
								SpriteView previous;
								if ((current = node.head).order > event.order) {
									node.head = event;
									event.next = current;
									return;
								}

								for(previous = current; current != null; current = current.next) {
									if (current.order > event.order) {
										previous.next = event;
										event.next = current;
										return;
									}

									previous = current;
								}

								if (current == null) {
									previous.next = event;
									return;
								}
							} else {
								prevNode = node;
								node = node.next;
							}
						} while(node != null);

						newNode = new KeyNode();
						newNode.key = event.time;
						newNode.head = event;
						prevNode.next = newNode;
						return;
					}
				}
			}
		}
	}

	KeyNode head = null;
}
