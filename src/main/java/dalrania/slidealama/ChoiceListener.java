/*
 * Callback told which integer choice was picked in a scene.
 */
package dalrania.slidealama;

public interface ChoiceListener {
    void onSelect(GameScene gameScene, int choice);
}
