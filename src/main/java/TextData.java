/*
 * Sizes the stage loading: loading runs TextData.entries.length + 18 steps through
 * ResourceLoader.loadNextStep (steps 56 on), which must cover its resident sprites.
 */
interface TextData
{
    /**
     * Only the length is read: 10 entries give idStart 84, idEnd 85 and 86 loading steps in all,
     * as GameCanvas's comment says. The entries themselves are never read.
     */
    String[] entries = new String[10];
}
