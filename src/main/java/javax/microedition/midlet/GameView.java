/*
 * Class whose process step does nothing; it holds no state.
 */
package javax.microedition.midlet;

public class GameView {

    public void process()
    {
    }
}
