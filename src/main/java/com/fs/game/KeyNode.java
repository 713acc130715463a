package com.fs.game;

final class KeyNode {
	int key = 0;
	TimedEvent head = null;
	KeyNode next = null;
}
