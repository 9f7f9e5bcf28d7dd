/*
 * Numbers the game reads by hero level, by form and by shop item: enemy stats, the hero's
 * per-level stats, form bonuses, shop prices, achievement rows, and the palette data of the hero
 * sprites. GameCanvas and Actor both implement it. The hero level runs from 1 (a new game) to 29
 * (advanceLevel stops there), so a table read at the level has 30 entries, one read at level / 3
 * has 10 and one read at level / 5 has 6.
 */
interface GameTables
{
    /**
     * Enemy stats by hero level / 5, one row per 5 levels: {hit points, strength, experience
     * reward}. Actor's constructor reads the row for enemy types 12, 20, 21, 22, 23 and 35, and
     * clamps the row to the last one of stats22, so all six tables have its 6 rows. Damage to the
     * hero is strength less defence and is not clamped, so each strength stays above the highest
     * defence of its levels (baseDefence plus the 10 of the best armour). Type 12 halves the hit
     * points, and type 21 keeps its record's values in stage 11.
     */
    int[][] stats22 = {{60, 20, 3}, {100, 25, 4}, {140, 30, 5}, {180, 35, 6}, {220, 40, 7}, {260, 45, 8}};
    int[][] stats21 = {{80, 22, 4}, {130, 28, 5}, {180, 34, 6}, {230, 40, 7}, {280, 46, 8}, {330, 52, 9}};
    int[][] stats20 = {{120, 26, 6}, {180, 32, 8}, {240, 38, 10}, {300, 44, 12}, {360, 50, 14}, {420, 56, 16}};
    int[][] stats23 = {{140, 28, 7}, {210, 35, 9}, {280, 42, 11}, {350, 49, 13}, {420, 56, 15}, {490, 63, 17}};
    int[][] stats12 = {{200, 24, 5}, {280, 30, 7}, {360, 36, 9}, {440, 42, 11}, {520, 48, 13}, {600, 54, 15}};
    int[][] stats35 = {{400, 35, 20}, {550, 43, 25}, {700, 51, 30}, {850, 59, 35}, {1000, 67, 40}, {1150, 75, 45}};

    /**
     * Attack added while the hero is in a form, by sprite palette 0 to 2. Leaving the form sets
     * attack back to getBaseAttack(level).
     */
    int[] formPower = {8, 12, 16};

    /**
     * Critical bonus while the hero is in a form, by sprite palette 0 to 2: the critical chance is
     * 10 plus this many percent.
     */
    int[] formCrit = {5, 10, 15};

    /**
     * Shop price of armour item 0 to 4, drawn with 4 digits; money at least the price buys it.
     */
    int[] armorPrices = {100, 250, 500, 800, 1200};

    /*
     * Palette data for Sprite.setPalette(slot, data), slots 0 to 2, installed after the sprite is
     * loaded. Each array is three bytes, the red, green and blue scales out of 255, read unsigned:
     * a pixel channel c is drawn as c * scale / 255, alpha unchanged. {255, 255, 255} keeps the
     * colours. Sprite.setPalette(int) picks the slot to draw with, or -1 for the sprite's own
     * colours.
     */

    /**
     * Sprite 0 (hero 0) palettes 0 to 2: red, blue and gold forms.
     */
    byte[] hero0Palette0 = {(byte) 255, (byte) 150, (byte) 150};
    byte[] hero0Palette1 = {(byte) 150, (byte) 180, (byte) 255};
    byte[] hero0Palette2 = {(byte) 255, (byte) 220, (byte) 120};

    /**
     * Sprite 1 (hero 1) palettes 0 to 2, chosen by the weapon cursor when the form starts: green,
     * violet and amber.
     */
    byte[] hero1Palette0 = {(byte) 150, (byte) 255, (byte) 150};
    byte[] hero1Palette1 = {(byte) 210, (byte) 150, (byte) 255};
    byte[] hero1Palette2 = {(byte) 255, (byte) 200, (byte) 100};

    /**
     * Sprite 39 (the layer drawn under hero 0) palettes 0 to 2, chosen by the weapon cursor on the
     * weapon screen: silver, jade and flame.
     */
    byte[] layerPalette0 = {(byte) 200, (byte) 200, (byte) 220};
    byte[] layerPalette1 = {(byte) 140, (byte) 255, (byte) 180};
    byte[] layerPalette2 = {(byte) 255, (byte) 140, (byte) 80};

    /**
     * Experience needed for the next level, by level 0 to 29. The status screen shows it times 10.
     * -1 at level 29 marks the top level: no more level-ups, and "0/0" on the status screen.
     */
    int[] expToNextLevel = {10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105,
            110, 115, 120, 125, 130, 135, 140, 145, 150, -1};

    /**
     * Base attack by level 0 to 29, read through getBaseAttack. Damage is attack times the rate of the
     * hero state in CombatTables.damageRates0/1.
     */
    int[] baseAttack = {10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48,
            50, 52, 54, 56, 58, 60, 62, 64, 66, 68};

    /**
     * Base defence by level 0 to 29; the highest owned armour adds 1, 3, 5, 7 or 10. A hit takes
     * the attacker's strength less the defence.
     */
    int[] baseDefence = {2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11,
            12, 12, 13, 13, 14, 14, 15, 15, 16, 16};

    /**
     * Maximum hit points by level / 3 (0 to 9).
     */
    int[] baseMaxHealth = {200, 230, 260, 290, 320, 350, 380, 410, 440, 470};

    /**
     * Charge added per step while attack is held, by level / 5 (0 to 5). The charge gauge fills
     * at 300, with levels at 100 and 200.
     */
    int[] chargeRates = {3, 4, 5, 6, 7, 8};

    /**
     * Rage gained per landed hit by level / 3 (0 to 9); a hit taken gives one and a half times as
     * much. Rage stops at 250, which the form change needs.
     */
    int[] rageGains = {10, 11, 12, 13, 14, 15, 16, 17, 18, 20};

    /**
     * Achievement rows {counter, threshold}, checked every gameplay frame. Counter 0 is comboHits
     * (the combo count), 1 enemyKills (the hero's kills), 2 playTime and 3 kills of the active hero.
     * Reaching a row shows string 167 of table 0, once per hero; only 32 rows have a bit each.
     */
    int[][] rewardTable = {{0, 10}, {0, 30}, {0, 99}, {1, 10}, {1, 50}, {1, 100}, {2, 1000}, {3, 5}};
}
