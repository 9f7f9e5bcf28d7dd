/*
 * How the hero's attacks land, by the hero's state; Actor implements it. A hit only counts in the
 * hero's attack states 3 to 8 and 17 to 20, and each table has one row per attack state, first
 * column the state. Tables ending in 0 are for hero 0 and those ending in 1 for hero 1; the pairs
 * are read with the same row index, so they have the same length.
 */
interface CombatTables
{
    /**
     * Rows {hero state, reaction for skill 1, reaction for skill 2} for a hit on an enemy already
     * reeling (state base + 6 or 7 for skill 1, base + 23 or 24 for skill 2). The reaction is an
     * offset added to the enemy's base state: 7 hit again in the air, 9 and 10 knocked down (skill
     * 1); 24 and 26 the same for skill 2. -1 would mean no new state; the -1 test reads
     * comboStates0 for both heroes. The hit also deals damage only when the row exists.
     */
    int[][] comboStates0 = {{3, 7, 24}, {4, 7, 24}, {5, 9, 26}, {6, 7, 24}, {7, 7, 24},
            {8, 9, 26}, {17, 9, 26}, {18, 9, 26}, {19, 10, 26}, {20, 10, 26}};
    int[][] comboStates1 = {{3, 7, 24}, {4, 7, 24}, {5, 9, 26}, {6, 7, 24}, {7, 7, 24},
            {8, 9, 26}, {17, 9, 26}, {18, 9, 26}, {19, 10, 26}, {20, 10, 26}};

    /**
     * Rows {hero state, reaction for skill 1, reaction for skill 2} for any other hit, same kind
     * of offsets: 4 to 6 hurt, 9 and 10 knocked down (skill 1); 21 to 27 likewise for skill 2.
     * Some states pick their reaction by animation frame in Actor and only use the row to match;
     * skills 3 and 4 only match column 0. A hit deals damage only when its row exists.
     */
    int[][] hitStates0 = {{3, 4, 21}, {4, 4, 21}, {5, 5, 22}, {6, 5, 22}, {7, 6, 23},
            {8, 6, 23}, {17, 9, 26}, {18, 9, 26}, {19, 10, 27}, {20, 10, 27}};
    int[][] hitStates1 = {{3, 4, 21}, {4, 4, 21}, {5, 5, 22}, {6, 5, 22}, {7, 6, 23},
            {8, 6, 23}, {17, 9, 26}, {18, 9, 26}, {19, 10, 27}, {20, 10, 27}};

    /**
     * Rows {hero state, hero freeze, enemy freeze, vibration}: the hit-stop steps both actors wait
     * after a landed hit, and the vibration length passed to vibrate (0 for none). The first row
     * of the hero's state is used.
     */
    int[][] hitStops = {{3, 2, 4, 0}, {4, 2, 4, 0}, {5, 2, 4, 0}, {6, 2, 4, 0}, {7, 2, 4, 0},
            {8, 2, 4, 0}, {17, 3, 6, 20}, {18, 3, 6, 20}, {19, 3, 6, 20}, {20, 3, 6, 20}};

    /**
     * Rows {hero state, rate}: the damage of a hit is the hero's attack times the rate of the
     * hero's state, for example attack 40 and rate 1.5 give 60.
     */
    double[][] damageRates0 = {{3, 1.0}, {4, 1.0}, {5, 1.2}, {6, 1.2}, {7, 1.5}, {8, 1.5},
            {17, 2.0}, {18, 2.0}, {19, 2.5}, {20, 3.0}};
    double[][] damageRates1 = {{3, 1.0}, {4, 1.0}, {5, 1.2}, {6, 1.2}, {7, 1.5}, {8, 1.5},
            {17, 2.0}, {18, 2.0}, {19, 2.5}, {20, 3.0}};

    /**
     * Stats {hit points, strength, experience reward} of the enemies a wave trigger spawns in
     * stage 9, by the hero's wave level (level - 1) / 10, 0 to 2. Each strength stays above the
     * highest defence of its levels.
     */
    int[][] waveStats = {{100, 22, 4}, {250, 35, 8}, {400, 48, 12}};
}
