package com.fs.game;

import unnamed.ScriptRunner;

final class LoadThread extends Thread {
   private final String url;
   private final GameCanvas owner;

   LoadThread(GameCanvas owner, String url) {
      this.owner = owner;
      this.url = url;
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
      this.owner.dialogCallback = new ScriptRunner(this.url);
      this.owner.dialogCallback.run();
      GameCanvas.mapBufferReady = false;
      GameCanvas.clampCameraOf(this.owner);
      this.owner.screenState = 0;
   }
}
