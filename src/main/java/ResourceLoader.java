/*
 * Loads, one per loading step, the sprites that gameplay draws and no other step loads, from the
 * "/2" archive that is open while the steps run, so every stage holds them.
 */
final class ResourceLoader
{
    /**
     * The resident sprites: effects, hints, the interface, the digit font, rocks, the level-up
     * effect and the bonus marks.
     */
    private static final int[] RESIDENT = {5, 6, 7, 19, 20, 22, 27};
    private static int step;

    /**
     * Starts the step sequence again from the first resident sprite.
     */
    static void reset()
    {
        step = 0;
    }

    /**
     * Loads the next resident sprite unless it is still held; steps past the list do nothing.
     */
    static void loadNextStep()
    {
        if (step < RESIDENT.length)
        {
            int index = RESIDENT[step++];
            if (GameCanvas.sprites[index] == null)
            {
                Sprite sprite = GameCanvas.loadSprite(index);
                sprite.createImages(0, 0, -1, -1);
                sprite.finishLoading();
                GameCanvas.sprites[index] = sprite;
            }
        }
    }

    /**
     * True for the resident sprites: a loading step releases one that the stage's own list lacks,
     * for this loader to load again, and the level release keeps them.
     */
    static boolean isResident(int spriteIndex)
    {
        for (int i = 0; i < RESIDENT.length; i++)
        {
            if (RESIDENT[i] == spriteIndex)
            {
                return true;
            }
        }
        return false;
    }
}
