/*
 * Runs a fixed-rate game loop on the canvas thread and turns key and visibility events into shared
 * static state on IncaCode. run caps the screen size, then repeatedly sleeps, ticks the game,
 * repaints synchronously and sets the next sleep from the elapsed time until a quit is requested.
 * Key presses set an action bit in key-state slots 0 and 1, and releases set it in slot 2 and
 * clear it from slot 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable {

    private final IncaCode game;

    public GameCanvas(IncaCode game) {
        this.game = game;
    }

    @Override
    public void run() {
        // Width and height are capped at 240 by 320, so a 480-wide screen is treated as 240 wide.
        IncaCode.setWidth(getWidth());
        IncaCode.setHeight(getHeight());
        if (IncaCode.getScreenWidth() > 240) {
            IncaCode.setWidth(240);
        }
        if (IncaCode.getScreenHeight() > 320) {
            IncaCode.setHeight(320);
        }
        while (!IncaCode.isQuitRequested()) {
            try {
                Thread.sleep(IncaCode.getRateLimit());
            } catch (InterruptedException e) {
            }
            IncaCode.setSampleTime(System.currentTimeMillis());
            IncaCode.tickGame(this.game);
            repaintFrame();
            IncaCode.setFrameTime(System.currentTimeMillis());
            // Sleep for the rest of a 50 ms frame, at least 1 ms
            IncaCode.setRateLimit(
                    50 - (int) (IncaCode.getFrameTime() - IncaCode.getSampleTime()));
            // A frame taking 12 ms gives a 38 ms sleep, and one taking 70 ms gives -20, which is
            // raised to 1; values above 50 occur only if the clock went backwards.
            if (IncaCode.getRateLimit() <= 0) {
                IncaCode.setRateLimit(1);
            } else if (IncaCode.getRateLimit() > 50) {
                IncaCode.setRateLimit(50);
            }
            IncaCode.nextFrame();
        }
        // destroyApp runs before the display is cleared and notifyDestroyed is called.
        this.game.destroyApp(true);
        IncaCode.getDisplay(this.game).setCurrent(null);
        this.game.notifyDestroyed();
    }

    @Override
    protected void hideNotify() {
        // The flag keeps repeated hide calls from stopping audio twice.
        if (IncaCode.enabled) {
            IncaCode.enabled = false;
            IncaCode.getAudio().stop();
            this.game.clearKeys();
        }
    }

    @Override
    protected void showNotify() {
        if (!IncaCode.enabled) {
            IncaCode.enabled = true;
            this.game.resumeMusic();
            this.game.clearKeys();
        }
    }

    @Override
    public void paint(Graphics g) {
        if (IncaCode.isRunning()) {
            IncaCode.paintGame(this.game, g);
        }
    }

    @Override
    protected void keyPressed(int keyCode) {
        // Negative codes other than the soft and clear keys become game actions
        if (keyCode < 0 && keyCode != -8 && keyCode != -5 && keyCode != -6 && keyCode != -7) {
            // getGameAction returns 0 for a code with no game action.
            keyCode = getGameAction(keyCode);
        }
        IncaCode.setKeyBits(IncaCode.keyToAction(keyCode));
        // The shift is evaluated as an int, so only bit positions 0 to 31 can be set.
        IncaCode.getKeyState()[0] |= 1 << IncaCode.getKeyBits();
        IncaCode.getKeyState()[1] |= 1 << IncaCode.getKeyBits();
    }

    @Override
    protected void keyReleased(int keyCode) {
        if (keyCode < 0 && keyCode != -8 && keyCode != -5 && keyCode != -6 && keyCode != -7) {
            keyCode = getGameAction(keyCode);
        }
        IncaCode.setKeyBits(IncaCode.keyToAction(keyCode));
        IncaCode.getKeyState()[2] |= 1 << IncaCode.getKeyBits();
        // Slot 1 keeps only keys pressed and not yet released, while slots 0 and 2 are never
        // cleared here.
        IncaCode.getKeyState()[1] &= ~(1 << IncaCode.getKeyBits());
    }

    private void repaintFrame() {
        if (IncaCode.isRunning()) {
            Thread.yield();
            repaint();
            // serviceRepaints waits for paint to finish, so the measured frame time includes
            // drawing.
            serviceRepaints();
        }
    }
}
