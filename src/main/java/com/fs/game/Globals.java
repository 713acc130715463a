/*
 * Static fields share the single midlet, the game canvas and an integer mode across classes.
 */
package com.fs.game;

public final class Globals
{
    public  static GameMidlet midlet = null;
    public  static GameCanvas game = null;
    public static int mode;
}
