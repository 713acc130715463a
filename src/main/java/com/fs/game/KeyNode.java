/*
 * Each node pairs an int key with a SpriteView head and links to the next node.
 */
package com.fs.game;

final class KeyNode {
	int key = 0;
	SpriteView head = null;
	KeyNode next = null;
}
