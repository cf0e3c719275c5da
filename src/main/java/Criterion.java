/**
 * Tracks one goal condition and decides on each evaluate call whether it has been met, by reading
 * shared static state in GameCanvas and GameSettings. The constructors fix the type, target count,
 * comparison operator and a values array holding the codes to match, and build a display label
 * through buildLabel. Most input-driven types work in two phases: a call made while
 * GameCanvas.keyDown is true sets pending, and a later call with keyDown false matches the
 * recorded GameCanvas.keyTable rows against values. Once satisfied, evaluate returns true at once
 * without rechecking. compare and compareLong supply the operators used throughout.
 */
public final class Criterion {
    /**
     * A rank of 0 makes evaluate always return false.
     */
    public int rank;
    public int type;
    /**
     * Per-type accumulator: an index into values for sequence types, a hit count, or a time in
     * thousandths that is divided by 1000 before comparing.
     */
    public int progress;
    /**
     * Target for compare; type 3 counts it down and type 20 counts it up.
     */
    public int count;
    /**
     * Operator code for compare: 1 means >=, 2 means <, and any other value means ==.
     */
    public int comparison;
    public char[] label;
    public char[] shortLabel;
    public char[] longLabel;
    /**
     * Only set for type 24, where it is the number of full sequence completions needed.
     */
    private int repeatLimit;
    public int repeats;
    public boolean satisfied;
    /**
     * Set while input is held (keyDown); the check against the recorded keyTable runs on the next
     * call after release, and then this flag is cleared.
     */
    private boolean pending;
    public int fired;
    public int extra;
    /**
     * Passed to checkMode to decide when a press may arm pending.
     */
    private int mode;
    /**
     * The codes or sequence to match, or for type 12 the values compared with settingDarkCursor;
     * buildLabel reads it, so it must be assigned before the label is built.
     */
    int[] values;
    /**
     * For type 11 only, one flag per entry of values, so that each entry is matched once.
     */
    boolean[] done;

    /**
     * Builds a single-entry values array (left at 0) and stores count as the target.
     */
    public Criterion(int rank, int type, int count, int comparison, int textId, boolean flag, int reserved, int mode) {
        this.rank = rank;
        this.type = type;
        this.values = new int[1];
        this.progress = 0;
        this.count = count;
        this.comparison = comparison;
        this.label = this.buildLabel(textId, count);
        this.satisfied = false;
        this.pending = false;
        this.mode = mode;
        this.fired = 0;
        this.extra = 0;
    }

    /**
     * For types 8 to 12 and 24, count is the array length and every slot gets value; count itself
     * is not stored, so it stays 0. Other types keep one slot holding value and store count as the
     * target.
     */
    public Criterion(int rank, int type, int count, int value, int comparison, int textId, boolean flag, int reserved, int mode) {
        this.rank = rank;
        this.type = type;
        this.progress = 0;
        if (type == 8 || type == 9 || type == 10 || type == 12 || type == 11 || type == 24) {
            if (type == 24) {
                // high 16 bits hold the repeat limit, low 16 bits the sequence length
                this.repeatLimit = count >> 16 & 0xFFFF;
                this.repeats = 0;
                // Example: count 0x00030004 gives repeatLimit 3 and a sequence of 4 codes.
                count &= 0xFFFF;
            }
            this.values = new int[count];
            for (int i = 0; i < count; ++i) {
                this.values[i] = value;
            }
            if (type == 11) {
                this.done = new boolean[count];
                for (int i = 0; i < count; ++i) {
                    this.done[i] = false;
                }
            }
        } else {
            this.values = new int[1];
            this.count = count;
            this.values[0] = value;
        }
        // For type 24 the label shows the repeat limit instead of the sequence length.
        this.label = 24 == type ? this.buildLabel(textId, this.repeatLimit) : this.buildLabel(textId, count);
        this.comparison = comparison;
        this.satisfied = false;
        this.pending = false;
        this.mode = mode;
        this.fired = 0;
        this.extra = 0;
    }

    /**
     * Copies the caller's array so that later changes to it do not affect this criterion; count
     * stays 0.
     */
    public Criterion(int rank, int type, int[] values, int comparison, int textId, boolean flag, int reserved, int mode) {
        this.rank = rank;
        this.type = type;
        this.values = new int[values.length];
        this.progress = 0;
        for (int i = 0; i < values.length; ++i) {
            this.values[i] = values[i];
        }
        if (type == 11) {
            this.done = new boolean[values.length];
            for (int i = 0; i < values.length; ++i) {
                this.done[i] = false;
            }
        }
        this.comparison = comparison;
        this.label = this.buildLabel(textId, values.length);
        this.satisfied = false;
        this.pending = false;
        this.mode = mode;
        this.fired = 0;
        this.extra = 0;
    }

    /**
     * Same as the array constructor above, but also stores count as the target.
     */
    public Criterion(int rank, int type, int[] values, int count, int comparison, int textId, boolean flag, int reserved, int mode) {
        this.rank = rank;
        this.type = type;
        this.values = new int[values.length];
        this.progress = 0;
        this.count = count;
        for (int i = 0; i < values.length; ++i) {
            this.values[i] = values[i];
        }
        if (type == 11) {
            this.done = new boolean[values.length];
            for (int i = 0; i < values.length; ++i) {
                this.done[i] = false;
            }
        }
        this.comparison = comparison;
        this.label = this.buildLabel(textId, values.length);
        this.satisfied = false;
        this.pending = false;
        this.mode = mode;
        this.fired = 0;
        this.extra = 0;
    }

    /**
     * The result is the text for textId followed by a number part. Type 2 formats the number with
     * formatLong. textId 232 looks up text at values[j] + 184 for each entry and joins the entries
     * with "-", so values {3,5} give text 187, "-", text 189. textId 200 appends the text at 200 +
     * number after the digits. Any other textId gives the plain digits. Type 10 merges the number
     * part in twice. Because it reads type and values, it must run after both are set.
     */
    public final char[] buildLabel(int textId, int number) {
        char[] prefix = SoundPlayer.getTextChars(textId);
        char[] label = this.type == 2 ? GameCanvas.formatLong(number).toCharArray() : (textId == 232 ? SoundPlayer.getTextChars(this.values[0] + 184) : (textId == 200 ? new StringBuffer().append(GameCanvas.toDigits(number)).append(SoundPlayer.getText(textId + number)).toString().toCharArray() : GameCanvas.toDigits(number).toCharArray()));
        if (this.type != 2 && textId == 232 && this.values.length > 1) {
            for (int j = 1; j < this.values.length; ++j) {
                char[] part = SoundPlayer.getTextChars(this.values[j] + 184);
                label = GameCanvas.joinChars(label, GameCanvas.joinChars("-".toCharArray(), part));
            }
        }
        if (this.type != 10) {
            return GameCanvas.mergeChars(prefix, label);
        }
        return GameCanvas.mergeChars(GameCanvas.mergeChars(prefix, label), label);
    }

    /**
     * Only type 14 does anything here. A press that checkMode allows arms pending. On release,
     * pending is cleared if any recorded code, read up to the first zero row, falls in code group
     * 2.
     */
    public final void update(GameSettings settings) {
        switch (this.type) {
            case 14: {
                if (this.pending && !GameCanvas.keyDown && GameCanvas.keyTable != null && GameCanvas.keyTable[0][0] != 0) {
                    for (int i = 0; i < GameCanvas.keyTable.length && GameCanvas.keyTable[i][0] != 0; ++i) {
                        if (!Criterion.matchesCode(2, GameCanvas.keyTable[i][0], false)) continue;
                        this.pending = false;
                    }
                    break;
                }
                if (!GameCanvas.keyDown || !this.checkMode(settings)) break;
                this.pending = true;
                break;
            }
        }
    }

    public final boolean evaluate(GameSettings settings) {
        // For type 22 with settingFastCursor, progress is pushed past count, but the method still
        // returns false because rank is 0.
        if (this.rank == 0) {
            if (this.type == 22 && GameSettings.settingFastCursor) {
                this.progress = this.count + 10;
            }
            return false;
        }
        if (this.satisfied) {
            return this.satisfied;
        }
        switch (this.type) {
            case 13: {
                this.satisfied = Criterion.compare(this.comparison, GameCanvas.currentValue, this.count);
                break;
            }
            case 19: {
                this.satisfied = Criterion.compare(this.comparison, GameSettings.settingBrightShadow, this.count);
                break;
            }
            case 25: {
                this.satisfied = Criterion.compare(this.comparison, GameCanvas.counters[5], this.count);
                break;
            }
            case 27: {
                this.satisfied = Criterion.compare(this.comparison, GameCanvas.counters[6], this.count);
                break;
            }
            case 28: {
                this.satisfied = Criterion.compare(this.comparison, GameCanvas.counters[4], this.count);
                break;
            }
            case 16: {
                if (GameSettings.settingFastCursor && GameSettings.settingQuietMarker > 0) {
                    // Time builds up only while both settings are active; for example, progress
                    // 2500 compares as 2 against count.
                    this.progress += GameCanvas.timeIncrement;
                }
                this.satisfied = Criterion.compare(this.comparison, this.progress / 1000, this.count);
                break;
            }
            case 20: {
                if (!GameSettings.settingSoftShadow || GameCanvas.currentStage == GameCanvas.maxStage) break;
                // count is post-incremented, so each qualifying call compares the old value
                // against maxTicks / 2 and then adds one.
                this.satisfied = Criterion.compare(this.comparison, this.count++, GameCanvas.maxTicks / 2);
                break;
            }
            case 8: 
            case 9: 
            case 10: 
            case 24: {
                // Types 8, 9, 10 and 24 match values as a sequence: progress is the index of the
                // next code expected.
                int startProgress = this.progress;
                if (this.pending && !GameCanvas.keyDown && GameCanvas.keyTable != null) {
                    // Scans rows until a zero code or until the sequence is complete. A match
                    // advances progress by the row's amount in column 1. On a mismatch, types 8
                    // and 24 restart from 0, while type 9 keeps its place.
                    for (int i = 0; i < GameCanvas.keyTable.length && GameCanvas.keyTable[i][0] != 0 && this.progress < this.values.length; ++i) {
                        if (this.values[this.progress] != GameCanvas.keyTable[i][0] && !Criterion.matchesCode(this.values[this.progress], GameCanvas.keyTable[i][0], GameSettings.settingSoftShadow)) {
                            if (this.progress <= 0 || this.type != 8 && this.type != 24) continue;
                            this.progress = 0;
                            continue;
                        }
                        this.progress += GameCanvas.keyTable[i][1];
                        // Type 10 takes at most one matching row per release.
                        if (this.type != 10) continue;
                        break;
                    }
                    // Types 8 and 24 must finish the whole sequence within one release; partial
                    // progress is discarded.
                    if (this.progress < this.values.length && (this.type == 8 || this.type == 24)) {
                        this.progress = 0;
                    }
                    // A type 10 release that advanced nothing restarts the sequence.
                    if (this.type == 10 && this.progress == startProgress) {
                        this.progress = 0;
                    }
                    this.pending = false;
                    // Each completion of type 24 resets progress and counts one repeat; satisfied
                    // stays true only once repeats reaches repeatLimit. With repeatLimit 3, the
                    // first two completions leave it false.
                    if (this.type == 24) {
                        this.satisfied = this.progress >= this.values.length;
                        if (!this.satisfied) break;
                        this.progress = 0;
                        ++this.repeats;
                        if (this.repeats >= this.repeatLimit) break;
                        this.satisfied = false;
                        break;
                    }
                    this.satisfied = this.progress >= this.values.length;
                    break;
                }
                // Arming needs checkMode to pass; a null keyTable drops any earlier arming.
                if (GameCanvas.keyDown && this.checkMode(settings)) {
                    this.pending = true;
                } else if (GameCanvas.keyTable == null) {
                    this.pending = false;
                }
                break;
            }
            case 17: {
                if (GameCanvas.keyTable == null || !this.pending || GameCanvas.keyDown || GameCanvas.keyTable[0][0] == 0) {
                    if (!GameCanvas.keyDown) break;
                    this.pending = true;
                    break;
                }
                // pending is cleared before the scan, so each release is tested once, and only the
                // first matching row triggers the stepValue comparison.
                this.pending = false;
                for (int i = 0; i < GameCanvas.keyTable.length && GameCanvas.keyTable[i][0] != 0; ++i) {
                    if (this.values[0] != GameCanvas.keyTable[i][0] && !Criterion.matchesCode(this.values[0], GameCanvas.keyTable[i][0], false)) continue;
                    this.satisfied = Criterion.compare(this.comparison, GameCanvas.stepValue, this.count);
                    break;
                }
                break;
            }
            case 15: {
                if (this.pending && !GameCanvas.keyDown && GameCanvas.keyTable != null) {
                    // Walks back to the last non-zero row, stopping at index 0 even if that row is
                    // also zero, and counts holdTime only when that final code matches.
                    int i = GameCanvas.keyTable.length - 1;
                    while (i > 0 && GameCanvas.keyTable[i][0] == 0) {
                        --i;
                    }
                    if (this.values[0] == GameCanvas.keyTable[i][0] || Criterion.matchesCode(this.values[0], GameCanvas.keyTable[i][0], false)) {
                        this.progress += GameCanvas.holdTime;
                    }
                    this.pending = false;
                } else if (GameCanvas.keyDown) {
                    this.pending = true;
                }
                this.satisfied = Criterion.compare(this.comparison, this.progress / 1000, this.count);
                break;
            }
            case 3: {
                // Needs more than one value. Each release subtracts stepValue from count, so count
                // holds what remains, and the criterion is met once it reaches zero or below.
                if (this.values.length <= 1) break;
                if (this.pending && !GameCanvas.keyDown && GameCanvas.keyTable != null) {
                    this.count -= GameCanvas.stepValue;
                    this.pending = false;
                } else if (GameCanvas.keyDown) {
                    this.pending = true;
                }
                this.satisfied = this.count <= 0;
                break;
            }
            case 7: {
                // Checked while input is held, against the last row of keyTable.
                if (!GameCanvas.keyDown || this.values[0] != GameCanvas.keyTable[GameCanvas.keyTable.length - 1][0] && !Criterion.matchesCode(this.values[0], GameCanvas.keyTable[GameCanvas.keyTable.length - 1][0], false)) break;
                // The target is scaled to thousandths in long arithmetic; for example, count 5
                // becomes 5000, and large counts cannot overflow int.
                this.satisfied = Criterion.compareLong(this.comparison, GameCanvas.holdTime, (long)this.count * 1000L);
                break;
            }
            case 23: {
                // First call where checkMode passes arms it; a later actionTriggered while armed
                // satisfies it; if the mode stops passing with no action, it disarms.
                if (!this.pending && this.checkMode(settings)) {
                    this.pending = true;
                    break;
                }
                if (this.pending && GameSettings.actionTriggered) {
                    this.satisfied = true;
                    this.pending = false;
                    break;
                }
                if (!this.pending || this.checkMode(settings) || GameSettings.actionTriggered) break;
                this.pending = false;
                break;
            }
            case 21: {
                this.satisfied = false;
                break;
            }
            case 11: {
                if (this.pending && !GameCanvas.keyDown && GameCanvas.keyTable != null) {
                    // Each recorded code marks only the first unmarked entry it matches, so values
                    // {4,4} need two separate 4 codes before both entries are done.
                    for (int i = 0; i < GameCanvas.keyTable.length && GameCanvas.keyTable[i][0] != 0; ++i) {
                        for (int j = 0; j < this.values.length; ++j) {
                            if (this.done[j] || this.values[j] != GameCanvas.keyTable[i][0] && !Criterion.matchesCode(this.values[j], GameCanvas.keyTable[i][0], false)) continue;
                            this.done[j] = true;
                            break;
                        }
                    }
                    this.pending = false;
                    // Satisfied only when every entry of done is set; the leading run of set flags
                    // is counted and compared with the length.
                    int i = 0;
                    while (i < this.done.length && this.done[i]) {
                        ++i;
                    }
                    this.satisfied = i == this.done.length;
                    break;
                }
                if (GameCanvas.keyDown) {
                    this.pending = true;
                    break;
                }
                if (GameCanvas.keyTable != null && GameCanvas.keyTable[0][0] != 0) break;
                this.pending = false;
                break;
            }
            case 12: {
                // Each qualifying call adds one for every entry of values equal to
                // settingDarkCursor, so duplicate entries count more than once.
                if (GameSettings.settingQuietWave && this.checkMode(settings) && this.values != null) {
                    for (int i = 0; i < this.values.length; ++i) {
                        if (GameSettings.settingDarkCursor != this.values[i]) continue;
                        ++this.progress;
                    }
                }
                // A positive count is the target; a count of 0 uses the number of values; a
                // negative count never satisfies.
                if (this.count != 0) {
                    if (this.count <= 0) break;
                    this.satisfied = Criterion.compare(1, this.progress, this.count);
                    break;
                }
                this.satisfied = Criterion.compare(1, this.progress, this.values.length);
                break;
            }
            case 6:
            case 14: {
                // values[0] == 2 switches to comparing timeLimit directly, ignoring input.
                if (this.values[0] == 2) {
                    this.satisfied = Criterion.compare(this.comparison, GameCanvas.timeLimit, this.count);
                    break;
                }
                if (this.pending && !GameCanvas.keyDown && GameCanvas.keyTable != null) {
                    for (int i = 0; i < GameCanvas.keyTable.length && GameCanvas.keyTable[i][0] != 0; ++i) {
                        if (this.values[0] == GameCanvas.keyTable[i][0] || Criterion.matchesCode(this.values[0], GameCanvas.keyTable[i][0], false)) {
                            this.pending = false;
                            if (this.type == 5) {
                                ++this.progress;
                            } else {
                                this.progress += GameCanvas.countDelta[i];
                            }
                        }
                        // For type 14 with values[0] of 0, every recorded row adds its countDelta
                        // whatever its code.
                        if (this.type != 14 || this.values[0] != 0) continue;
                        this.pending = false;
                        this.progress += GameCanvas.countDelta[i];
                    }
                } else if (GameCanvas.keyDown && this.checkMode(settings)) {
                    this.pending = true;
                }
                this.satisfied = Criterion.compare(this.comparison, this.progress, this.count);
                // Type 6 clears progress after each comparison, so its target must be reached in a
                // single evaluation.
                if (this.type != 6) break;
                this.progress = 0;
            }
        }
        // fired is only ever set to 1 here, never cleared.
        if (this.satisfied) {
            this.fired = 1;
        }
        return this.satisfied;
    }

    static boolean compare(int operator, int value, int target) {
        return Criterion.compareLong(operator, value, target);
    }

    static boolean compareLong(int operator, long value, long target) {
        switch (operator) {
            case 1: {
                return value >= target;
            }
            case 2: {
                return value < target;
            }
            default: {
                return value == target;
            }
        }
    }

    /**
     * Tests whether a recorded code belongs to a numbered group; group 1 accepts any non-zero code
     * except 92, groups 6 and 7 swap their two codes depending on flag, and any unknown group
     * matches nothing.
     */
    private static boolean matchesCode(int group, int code, boolean flag) {
        switch (group) {
            case 1: {
                return code != 92 && code != 0;
            }
            case 2: {
                return code == 92;
            }
            case 3: {
                return code == 91 || code == 90 || code == 95 || code == 98 || code == 99 || code == 100 || code == 101 || code == 102;
            }
            case 7: {
                return !flag && code == 96 || flag && code == 97;
            }
            case 6: {
                return flag && code == 96 || !flag && code == 97;
            }
            case 5: {
                return code == 96 || code == 98 || code == 99 || code == 100 || code == 97;
            }
            case 4: {
                return code == 94 || code == 93;
            }
        }
        return false;
    }

    /**
     * Modes 1 and 2 both require settingFastCursor and differ on settingDarkTrack; mode 0 and any
     * other mode always pass.
     */
    private boolean checkMode(GameSettings settings) {
        if (this.mode == 0) {
            return true;
        }
        if (this.mode == 1) {
            return !GameSettings.settingDarkTrack && GameSettings.settingFastCursor;
        }
        if (this.mode == 2) {
            return GameSettings.settingDarkTrack && GameSettings.settingFastCursor;
        }
        return true;
    }
}
