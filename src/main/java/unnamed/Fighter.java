/*
 * Models one combatant, either a party member or an enemy, as nineteen stat rows plus one status
 * slot per row. It applies attacks, skills, equipment, level-ups and poison to those rows. The
 * constructor fills the rows from ResourceCache fighter data and, for party members, from
 * FighterTable level data. After any input of a row changes, its effective field is recomputed,
 * and the current-value rows 3 and 5 are clamped against the effective values of rows 2 and 4.
 * applyAttack and applySkill record the applied net change of rows 3 and 5 in lastHpChange and
 * lastSpChange.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Fighter {
    /**
     * Each row is {base, added, percent, effective, extra}, and effective is recomputed as (base +
     * added) * percent / 100, so (30 + 5) * 100 / 100 = 35. Row 0 field 0 is the level.
     */
    public int[][] stats;
    public String name;
    public int equipKind;
    public short[] dropTable;
    public short[] skillIds;
    public int turnCount;
    public boolean knockedOut;
    public boolean hasFled;
    public AnimatedActor animator;
    public boolean canBeTargeted = true;
    public boolean isEnemy;
    public String resourcePath;
    public int spriteId;
    public int aiStep;
    /**
     * One slot per stat row, each {mode, amount, duration}. A slot counts as active while its
     * duration is above zero.
     */
    private int[][] statusEffects;
    /**
     * Indexed by item.type - 10; each slot holds the equipped item id, or 0 when empty.
     */
    public short[] equippedIds;
    public int lastHpChange;
    public int lastSpChange;
    public int fighterId;

    private Fighter() {
        stats = new int[19][];
        statusEffects = new int[19][3];
        equippedIds = new short[5];
    }

    public Fighter(int fighterId, boolean isEnemy) {
        stats = new int[19][];
        statusEffects = new int[19][3];
        equippedIds = new short[5];
        FighterData data = ResourceCache.getFighterData(fighterId);
        spriteId = data.values[0];
        resourcePath = new StringBuffer().append("/fighter/").append(spriteId).toString();
        this.isEnemy = isEnemy;
        // Preloads the sprite with mode 4 for party members and mode 2 for enemies.
        if (!isEnemy) {
            ResourceCache.getImage(resourcePath, -1, -1, 4);
        } else {
            ResourceCache.getImage(resourcePath, -1, -1, 2);
        }
        equipKind = data.values[1];
        this.fighterId = fighterId;
        name = data.name;
        stats = new int[19][];
        // Values 0 and 1 are taken above, so value i fills row i - 2. Rows past the data's length
        // stay null. Each row starts with added 0, percent 100 and effective equal to base.
        for (int i = 2; i < data.values.length; ++i) {
            stats[i - 2] = new int[] { data.values[i], 0, 100, data.values[i], 0 };
        }
        if (!isEnemy) {
            int currentLevel = getStat(0, 0);
            int[] table = FighterTable.levelTable[this.fighterId - 1];
            // A level table holds a leading first-level value, then eight entries per level, so
            // the slot is ((level - table[0]) << 3) + 1; with table[0] = 1 and level 3 that gives
            // 17.
            setStat(1, 0, table[(currentLevel - table[0] << 3) + 1], true);
        }
        if (data.skills != null) {
            // Party members get 50 slots with unused ones left at 0, while enemies get exactly
            // their data's length.
            skillIds = isEnemy ? new short[data.skills.length] : new short[50];
            for (int i = 0; i < data.skills.length; ++i) {
                skillIds[i] = data.skills[i];
            }
        } else {
            skillIds = new short[50];
        }
        dropTable = data.drops;
        animator = new AnimatedActor(this);
    }

    /**
     * With reset true, every duration is zeroed and each animator cooldown restarted. Otherwise
     * each running duration drops by one per call, so a duration of 3 stays active for two calls
     * and ends on the third.
     */
    public final void tickStatuses(boolean reset) {
        for (int i = 0; i < statusEffects.length; ++i) {
            if (reset) {
                statusEffects[i][2] = 0;
                animator.resetCooldown(i);
            } else if (statusEffects[i][2] > 0) {
                --statusEffects[i][2];
                animator.hurt = false;
            }
        }
    }

    public final int getStat(int index, int field) {
        return stats[index][field];
    }

    /**
     * Because unused party slots hold 0, an itemId of 0 finds the first empty slot.
     */
    public final int indexOfSkill(int itemId) {
        for (int i = 0; i < skillIds.length; ++i) {
            if (skillIds[i] == itemId) {
                return i;
            }
        }
        return -1;
    }

    public final void setStat(int index, int field, int value, boolean replace) {
        if (replace) {
            stats[index][field] = value;
        } else {
            stats[index][field] += value;
        }
    }

    /**
     * Writes all stat rows, then skill ids, equipment ids and the knockout flag. load must read in
     * exactly this order, and both rethrow any failure as a RuntimeException without the cause.
     */
    public final void save(DataOutputStream dos) {
        try {
            for (int i = 0; i < stats.length; ++i) {
                Collision.writeInts(dos, stats[i]);
            }
            Collision.writeShorts(dos, skillIds);
            Collision.writeShorts(dos, equippedIds);
            dos.writeBoolean(knockedOut);
        }
        catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public final void load(DataInputStream dis) {
        try {
            for (int i = 0; i < stats.length; ++i) {
                stats[i] = Collision.readIntArray(dis);
            }
            skillIds = Collision.readShortArray(dis);
            equippedIds = Collision.readShortArray(dis);
            knockedOut = dis.readBoolean();
        }
        catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Mode 1 adds the amount; any other mode scales by a percentage, so 40 with amount 25 gives 40
     * * 125 / 100 = 50.
     */
    public final int getModifiedStat(int index) {
        int v = stats[index][3];
        if (statusEffects[index][2] > 0) {
            if (statusEffects[index][0] == 1) {
                v += statusEffects[index][1];
            } else {
                v = v * (100 + statusEffects[index][1]) / 100;
            }
        }
        return v;
    }

    /**
     * Power comes from effects[5], and effects[4] == 1 makes it a flat amount. Same-side use heals
     * and cross-side use produces negative damage, which is added to row 3.
     */
    public final void applyAttack(Fighter source, Item item) {
        int dmg = 0;
        short power;
        if ((power = item.effects[5]) != 0) {
            if (source.isEnemy == isEnemy) {
                if (item.effects[4] == 1) {
                    dmg = power;
                } else {
                    dmg = getStat(2, 3) * power / 100;
                }
                // Types whose (type - 20) % 4 is 2 or 3, such as 22 and 23, also lift the
                // knockout. In Java, types below 20 give a remainder of 0 or less and never do.
                if ((item.type - 20) % 4 > 1) {
                    knockedOut = false;
                }
            } else {
                if (item.effects[4] == 1) {
                    dmg = -power;
                } else if (!isEnemy) {
                    // An enemy attacks a party member: (level + modified row 17 + 100) * modified
                    // row 8 offsets the attacker's modified row 6 times power. With 20 * 50 = 1000
                    // against (10 + 0 + 100) * 5 = 550, b is -450 * 12 / 1000 = -5.
                    int v = getStat(0, 0) + getModifiedStat(17) + 100;
                    v *= getModifiedStat(8);
                    int b;
                    // When defense outweighs attack, truncation leaves b at 0 or above, so it is
                    // forced to -1 before the random term is taken off.
                    if ((b = -(source.getModifiedStat(6) * power - v) * 12 / 1000) > -1) {
                        b = -1;
                    }
                    dmg = b - (Collision.random(5) + 5);
                } else {
                    // the damage formula depends on which fighter attacks
                    switch (source.fighterId) {
                        // Attacker ids other than 1 to 4 match no case and leave dmg at 0.
                        case 1: {
                            int total = (source.getStat(0, 0) << 1) + (source.getModifiedStat(17) << 1) + power;
                            int v2 = source.getModifiedStat(6) * total - getModifiedStat(8) * 100;
                            int b2;
                            if ((b2 = -v2 * 12 / 1000) > -1) {
                                b2 = -1;
                            }
                            dmg = b2 - (Collision.random(5) + 10);
                            break;
                        }
                        case 2: {
                            // The level factor is truncated first: level 10 gives 4000 / 120 = 33.
                            // The target's modified row 9 is scaled by 10000 to match before the
                            // result is cut by 12 / 100000.
                            int v3 = (source.getStat(0, 0) * 100 + 3000) / 120
                                    * ((source.getStat(0, 0) << 1) + source.getModifiedStat(16) * 100 / 50 + power)
                                    * source.getModifiedStat(7);
                            int b3;
                            if ((b3 = -(v3 - getModifiedStat(9) * 10000) * 12 / 100000) > -1) {
                                b3 = -1;
                            }
                            dmg = b3 - (Collision.random(5) + 10);
                            break;
                        }
                        case 3: {
                            // Same shape as case 2, but it uses the attacker's rows 17 and 6
                            // against the target's row 8.
                            int v4 = (source.getStat(0, 0) * 100 + 3000) / 120
                                    * ((source.getStat(0, 0) << 1) + source.getModifiedStat(17) * 100 / 50 + power)
                                    * source.getModifiedStat(6);
                            int b4;
                            if ((b4 = -(v4 - getModifiedStat(8) * 10000) * 12 / 100000) > -1) {
                                b4 = -1;
                            }
                            dmg = b4 - (Collision.random(5) + 10);
                            break;
                        }
                        case 4: {
                            int total = (source.getStat(0, 0) << 1) + (source.getModifiedStat(17) << 1) + power;
                            int v2 = source.getModifiedStat(6) * total - getModifiedStat(8) * 100;
                            int b2;
                            if ((b2 = -v2 * 12 / 1000) > -1) {
                                b2 = -1;
                            }
                            dmg = b2 - (Collision.random(5) + 10);
                            break;
                        }
                    }
                }
            }
            // lastHpChange is the change left after Collision.clamp against row 2's effective
            // value, which is not necessarily dmg.
            int hp = Collision.clamp(dmg + getStat(3, 0), getStat(2, 3));
            lastHpChange = hp - getStat(3, 0);
            setStat(3, 0, hp, true);
        } else {
            lastHpChange = 0;
        }
        int spCost;
        if ((spCost = item.effects[7]) != 0) {
            // The raw amount restores allies and drains foes.
            if (source.isEnemy != isEnemy) {
                spCost = -spCost;
            }
            int sp;
            if (item.effects[6] == 1) {
                sp = Collision.clamp(getStat(5, 0) + spCost, getStat(4, 3));
            } else {
                sp = getStat(4, 3);
                // A percentage of row 4's effective value: 80 with 25 adds 20.
                sp = Collision.clamp(getStat(5, 0) + sp * spCost / 100, sp);
            }
            lastSpChange = sp - getStat(5, 0);
            setStat(5, 0, sp, true);
        } else {
            lastSpChange = 0;
        }
        if (item.statusData != null) {
            // Entries are five values {slot, mode, amount, duration, chance}. Slots 14 and 15 land
            // only when Collision.random(100) is below chance, rolled once per entry so all three
            // fields are written together; other slots ignore chance.
            for (int i = 0; i < item.statusData.length; i += 5) {
                boolean hit = (item.statusData[i] == 14 || item.statusData[i] == 15) && Collision.random(100) < item.statusData[i + 4];
                for (int j = 0; j < 3; ++j) {
                    if (item.statusData[i] == 14 || item.statusData[i] == 15) {
                        if (hit) {
                            statusEffects[item.statusData[i]][j] = item.statusData[i + j + 1];
                            animator.resetCooldown(item.statusData[i]);
                        }
                    } else {
                        statusEffects[item.statusData[i]][j] = item.statusData[i + j + 1];
                        animator.resetCooldown(item.statusData[i]);
                    }
                }
            }
        }
        // A nonzero extra field in row 10 is kept equal to its modified value after statuses
        // change.
        if (getStat(10, 4) != 0) {
            setStat(10, 4, getModifiedStat(10), true);
        }
    }

    /**
     * Uses a different layout from applyAttack: effects[2..3] act on row 3 and effects[4..5] on
     * row 5, with a first value of 1 meaning flat. Amounts are never negated here. Types 2 and 3
     * first lift the knockout and clear every status.
     */
    public final void applySkill(Item item) {
        if (item.type == 2 || item.type == 3) {
            knockedOut = false;
            tickStatuses(true);
        }
        short hpHeal;
        if ((hpHeal = item.effects[3]) != 0) {
            int hp;
            if (item.effects[2] == 1) {
                hp = Collision.clamp(getStat(3, 0) + hpHeal, getStat(2, 3));
            } else {
                hp = getStat(2, 3);
                hp = Collision.clamp(getStat(3, 0) + hp * hpHeal / 100, hp);
            }
            lastHpChange = hp - getStat(3, 0);
            setStat(3, 0, hp, true);
        } else {
            lastHpChange = 0;
        }
        short spHeal;
        if ((spHeal = item.effects[5]) != 0) {
            int sp;
            if (item.effects[4] == 1) {
                sp = Collision.clamp(getStat(5, 0) + spHeal, getStat(4, 3));
            } else {
                sp = getStat(4, 3);
                sp = Collision.clamp(getStat(5, 0) + sp * spHeal / 100, sp);
            }
            lastSpChange = sp - getStat(5, 0);
            setStat(5, 0, sp, true);
        } else {
            lastSpChange = 0;
        }
        // The remaining effects are {row, amount} pairs added to the row's base, so the array
        // needs an even count from index 6.
        for (int j = 6; j < item.effects.length; j += 2) {
            setStat(item.effects[j], 0, item.effects[j + 1], false);
            setStat(item.effects[j], 3, (getStat(item.effects[j], 0) + getStat(item.effects[j], 1)) * getStat(item.effects[j], 2) / 100, true);
        }
        if (item.statusData != null) {
            // Here the status entries are four values {slot, mode, amount, duration}, with no
            // chance roll.
            for (int i = 0; i < item.statusData.length; i += 4) {
                for (int j = 0; j < 3; ++j) {
                    statusEffects[item.statusData[i]][j] = item.statusData[i + j + 1];
                }
            }
        }
        if (getStat(10, 4) != 0) {
            setStat(10, 4, getModifiedStat(10), true);
        }
    }

    /**
     * Mode 1 in slot 14 is a flat loss; any other mode is a percentage of the current value, not
     * the maximum, so 60 with 10 loses 6. The duration is not checked here.
     */
    public final void applyPoisonTick(int h) {
        int type = statusEffects[14][0];
        int value = statusEffects[14][1];
        int currentHp = getStat(3, 0);
        int dmg;
        if (type == 1) {
            dmg = 0 - value;
        } else {
            dmg = 0 - currentHp * value / 100;
        }
        int hp = Collision.clamp(dmg + getStat(3, 0), getStat(2, 3));
        lastHpChange = hp - getStat(3, 0);
        setStat(3, 0, hp, true);
        animator.hurt = true;
        animator.setAnimation(5);
    }

    /**
     * Adding first removes whatever occupies the slot, so the slot is 0 before the new id is
     * added; removing subtracts the id back out. Effects from index 4 are {row, field, amount}
     * triples applied with factor's sign, so removing an item reverses what adding it did.
     */
    public final void applyItemEffect(Item item, boolean add) {
        int factor = -1;
        if (add) {
            if (equippedIds[item.type - 10] > 0) {
                applyItemEffect(ResourceCache.getItem(equippedIds[item.type - 10]), false);
            }
            factor = 1;
        }
        item.uses += factor;
        equippedIds[item.type - 10] += (short)(factor * item.id);
        short[] effects;
        if ((effects = item.effects) != null) {
            for (int i = 4; i < effects.length; i += 3) {
                setStat(effects[i], effects[i + 1], effects[i + 2] * factor, false);
                setStat(effects[i], 3, (getStat(effects[i], 0) + getStat(effects[i], 1)) * getStat(effects[i], 2) / 100, true);
            }
        }
        // Removing an item that raised a maximum can leave the current value above it, so rows 3
        // and 5 are trimmed.
        if (getStat(3, 0) > getStat(2, 3)) {
            setStat(3, 0, getStat(2, 3), true);
        }
        if (getStat(5, 0) > getStat(4, 3)) {
            setStat(5, 0, getStat(4, 3), true);
        }
    }

    /**
     * Raises the level one step at a time and collects newly available skill ids as Integer
     * objects in learned, without adding them to skillIds. An equal level returns true with no
     * change.
     */
    public final boolean learnSkills(int targetLevel, Vector learned) {
        int currentLevel = getStat(0, 0);
        if (targetLevel < currentLevel) {
            return false;
        }
        int gained = targetLevel - currentLevel;
        for (int i = 0; i < gained; ++i) {
            ++currentLevel;
            int[] row = FighterTable.levelTable[this.fighterId - 1];
            int offset = (currentLevel - row[0] << 3) + 1;
            setStat(0, 0, currentLevel, true);
            // Keeps the remainder of field 4 over the old threshold before that threshold is
            // replaced, so row 1 field 0 must be nonzero.
            setStat(1, 4, getStat(1, 4) % getStat(1, 0), true);
            setStat(1, 0, row[offset], true);
            // The seven entries after the threshold are growth amounts added to the bases of rows
            // 2, 4 and 6 to 10.
            setStat(2, 0, row[offset + 1], false);
            setStat(4, 0, row[offset + 2], false);
            setStat(6, 0, row[offset + 3], false);
            setStat(7, 0, row[offset + 4], false);
            setStat(8, 0, row[offset + 5], false);
            setStat(9, 0, row[offset + 6], false);
            setStat(10, 0, row[offset + 7], false);
            // Rows 2 to 18 are all recomputed, so every one of them must exist.
            for (int j = 2; j < stats.length; ++j) {
                int[] arr;
                (arr = stats[j])[3] = (arr[0] + arr[1]) * arr[2] / 100;
            }
            setStat(3, 0, getStat(2, 3), true);
            setStat(5, 0, getStat(4, 3), true);
            knockedOut = false;
            // This table is indexed by fighterId, not fighterId - 1 as levelTable is, and holds
            // {level, item id} pairs.
            short[] skillCurve = FighterTable.skillUnlocks[this.fighterId];
            int lvl = getStat(0, 0);
            for (int j = 0; j < skillCurve.length; j += 2) {
                if (skillCurve[j] <= lvl) {
                    Item item = ResourceCache.getItem(skillCurve[j + 1]);
                    // A skill at exactly this level is always added. An older one is added only if
                    // it is neither known nor already collected, so a multi-level jump lists each
                    // skill once.
                    if (skillCurve[j] == lvl || (skillCurve[j] < lvl && indexOfSkill(item.id) == -1 && learned.indexOf(new Integer(item.id)) == -1)) {
                        learned.addElement(new Integer(item.id));
                    }
                }
            }
        }
        return true;
    }

    public final boolean hasStatus(int index) {
        if (statusEffects[index][2] > 0) {
            return true;
        }
        return false;
    }
}
