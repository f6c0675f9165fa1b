class RepaintThread extends Thread {
  ColorListScreen canvas;

  public void run() {
    while (canvas.marqueeStarted) {
      try {
        // Sleep for 0.2 second between updates.
        Thread.sleep(200L);
        // only need to paint the current row
        canvas.repaint(
          0,
          ColorListScreen.font.getHeight() + canvas.cursorRow *
                       (ColorListScreen.font.getHeight() + 2),
          canvas.getWidth(),
          ColorListScreen.font.getHeight() + 2);
      }
      catch (Exception e) {}
    }
  }

  public RepaintThread(ColorListScreen canvas) {
    this.canvas = canvas;
  }
}
