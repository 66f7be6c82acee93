import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable {

    private final IncaCode game;

    public GameCanvas(IncaCode game) {
        super();
        this.game = game;
    }

    @Override
    public void run() {
        IncaCode.a_15(getWidth());
        IncaCode.b_3(getHeight());
        // Sizes are capped at 240 by 320, so larger screens draw only that area.
        if (IncaCode.a_16() > 240) {
            IncaCode.a_15(240);
        }
        if (IncaCode.b_4() > 320) {
            IncaCode.b_3(320);
        }
        while (!IncaCode.b_5()) {
            try {
                Thread.sleep(IncaCode.c_2());
            } catch (InterruptedException e) {
            }
            IncaCode.a(System.currentTimeMillis());
            IncaCode.a(this.game);
            repaintFrame();
            IncaCode.b(System.currentTimeMillis());
            // Sleep for the rest of a 50 ms frame, at least 1 ms
            IncaCode.c_3(
                    50 - (int) (IncaCode.a_17() - IncaCode.b_6()));
            // A frame that took 50 ms or more yields zero or a negative delay; clamping to 1 ms
            // keeps the loop yielding. For example, a 42 ms frame leaves an 8 ms sleep.
            if (IncaCode.c_2() <= 0) {
                IncaCode.c_3(1);
            } else if (IncaCode.c_2() > 50) {
                IncaCode.c_3(50);
            }
            IncaCode.d_4();
        }
        // Shutdown runs only after the loop ends, and it clears the display before
        // notifyDestroyed.
        this.game.destroyApp(true);
        IncaCode.a_18(this.game).setCurrent(null);
        this.game.notifyDestroyed();
    }

    @Override
    protected void hideNotify() {
        // The flag guard makes repeated hide or show notifications take effect only once per
        // transition.
        if (IncaCode.a) {
            IncaCode.a = false;
            IncaCode.a_19().a();
            this.game.f_2();
        }
    }

    @Override
    protected void showNotify() {
        if (!IncaCode.a) {
            IncaCode.a = true;
            this.game.b();
            this.game.f_2();
        }
    }

    @Override
    public void paint(Graphics g) {
        if (IncaCode.c_4()) {
            IncaCode.a(this.game, g);
        }
    }

    @Override
    protected void keyPressed(int keyCode) {
        // Negative codes other than the soft and clear keys become game actions
        if (keyCode < 0 && keyCode != -8 && keyCode != -5 && keyCode != -6 && keyCode != -7) {
            keyCode = getGameAction(keyCode);
        }
        IncaCode.a(IncaCode.a_13(keyCode));
        // The shift is evaluated as an int, so only bit positions 0 to 31 can be set; the long
        // cast happens after the shift.
        IncaCode.a_20()[0] |= (long) (1 << IncaCode.a_21());
        IncaCode.a_20()[1] |= (long) (1 << IncaCode.a_21());
    }

    @Override
    protected void keyReleased(int keyCode) {
        if (keyCode < 0 && keyCode != -8 && keyCode != -5 && keyCode != -6 && keyCode != -7) {
            keyCode = getGameAction(keyCode);
        }
        IncaCode.a(IncaCode.a_13(keyCode));
        IncaCode.a_20()[2] |= (long) (1 << IncaCode.a_21());
        // Slot 2 records the release while slot 1 clears the held bit, so a press and release
        // within one frame still leave slot 0 set.
        IncaCode.a_20()[1] &= (long) ~(1 << IncaCode.a_21());
    }

    private void repaintFrame() {
        if (IncaCode.c_4()) {
            Thread.yield();
            repaint();
            serviceRepaints();
        }
    }
}
