/*
 * Stand-in for the phone's SMS billing SDK (cost.Cost), which can't be had.
 * It sends no message and answers every purchase as unpaid (failed). Only a
 * test's own call to setPaid(true) makes it answer paid; nothing in the game
 * or its start does. The portal link points at this machine.
 */
package cost;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cost {

    private static boolean paid = false;

    private CostListener listener;

    /** For tests only: whether the next purchases answer paid. */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public void init(MIDlet midlet, Display display, CostListener listener, Canvas canvas,
                     int a, int b, int c, int d, String e, String f, String g, String h) {
        this.listener = listener;
    }

    public boolean isDesktopLink() {
        return true;
    }

    public String desktopLink() {
        return "http://localhost/";
    }

    public void initSmsData() {
    }

    /** Hands the prompt of the SMS screen back to the game. */
    public void flashSmsData(StringBuffer prompt, int index, int total, int counter, int price) {
        listener.changeSmsData(0, prompt.toString(), 0);
    }

    /** Sends nothing: answers failed, or paid after setPaid(true). */
    public void cost(int price, int fee, int index, int sent, int total, String content, String url) {
        answer();
    }

    public void continueCost(boolean go) {
        answer();
    }

    public void giveUpCost() {
        listener.remindResult(4, null);
    }

    private void answer() {
        listener.remindResult(paid ? 0 : 1, null);
    }
}
