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
      GameCanvas.beginLoad(this.owner);
      this.owner.world.head = null;
      this.owner.playerView.child = null;
      this.owner.resetKeys();
      this.owner.markerCount = 0;
      this.owner.player.phase = 0;
      this.owner.player.applyFrame();
      this.owner.dialogCallback = new ScriptRunner(this.url);
      this.owner.dialogCallback.run();
      GameCanvas.mapLoaded = false;
      GameCanvas.finishLoad(this.owner);
      this.owner.screenState = 0;
   }
}
