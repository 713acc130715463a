/*
 * On a separate thread, sets the owner's screenState to 2, clears its hotspots, enemies, markers,
 * world list, view chain and keys, resets the player, then runs the scene script synchronously;
 * the map buffer is rebuilt only afterwards and screenState returns to 0 last.
 */
package com.fs.game;

import unnamed.ScriptRunner;

final class LoadThread extends Thread {
   private final String scene;
   private final GameCanvas owner;

   LoadThread(GameCanvas owner, String scene) {
      this.owner = owner;
      this.scene = scene;
   }

   public final void run() {
      this.owner.screenState = 2;
      this.owner.hotspotCount = 0;
      GameCanvas.clearEnemiesOf(this.owner);
      this.owner.world.head = null;
      this.owner.playerView.next = null;
      this.owner.resetKeys();
      this.owner.markerCount = 0;
      this.owner.player.state = 0;
      this.owner.player.updateAnimation();
      this.owner.sceneScript = new ScriptRunner(this.scene);
      this.owner.sceneScript.run();
      GameCanvas.mapBufferReady = false;
      GameCanvas.updateMapBufferOf(this.owner);
      this.owner.screenState = 0;
   }
}
