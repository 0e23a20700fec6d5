package com.rsa.ssl;

/**
 * SSL alert exception class.
 *
 */
public class AlertException extends SSLException {
    /**
     * Alert level code 1.
     */
    public static final int ALERT_LEVEL_1 = 1;
    /**
     * Alert level code 2.
     */
    public static final int ALERT_LEVEL_2 = 2;

    /**
     * Alert description code 0.
     */
    public static final int ALERT_CODE_0 = 0;

    /**
     * Alert description code 1.
     */
    public static final int ALERT_CODE_1 = 1;

    /**
     * Alert description code 2.
     */
    public static final int ALERT_CODE_2 = 2;

    /**
     * Alert description code 3.
     */
    public static final int ALERT_CODE_3 = 3;

    /**
     * Alert description code 4.
     */
    public static final int ALERT_CODE_4 = 4;

    /**
     * Alert description code 10.
     */
    public static final int ALERT_CODE_10 = 10;

    /**
     * Alert description code 20.
     */
    public static final int ALERT_CODE_20 = 20;

    /**
     * Alert description code 21.
     */
    public static final int ALERT_CODE_21 = 21;

    /**
     * Alert description code 22.
     */
    public static final int ALERT_CODE_22 = 22;

    /**
     * Alert description code 30.
     */
    public static final int ALERT_CODE_30 = 30;

    /**
     * Alert description code 40.
     */
    public static final int ALERT_CODE_40 = 40;

    /**
     * Alert description code 41.
     */
    public static final int ALERT_CODE_41 = 41;

    /**
     * Alert description code 42.
     */
    public static final int ALERT_CODE_42 = 42;

    /**
     * Alert description code 43.
     */
    public static final int ALERT_CODE_43 = 43;

    /**
     * Alert description code 44.
     */
    public static final int ALERT_CODE_44 = 44;

    /**
     * Alert description code 45.
     */
    public static final int ALERT_CODE_45 = 45;

    /**
     * Alert description code 46.
     */
    public static final int ALERT_CODE_46 = 46;

    /**
     * Alert description code 47.
     */
    public static final int ALERT_CODE_47 = 47;

    /**
     * Alert description code 48.
     */
    public static final int ALERT_CODE_48 = 48;

    /**
     * Alert description code 49.
     */
    public static final int ALERT_CODE_49 = 49;

    /**
     * Alert description code 50.
     */
    public static final int ALERT_CODE_50 = 50;

    /**
     * Alert description code 51.
     */
    public static final int ALERT_CODE_51 = 51;

    /**
     * Alert description code 60.
     */
    public static final int ALERT_CODE_60 = 60;

    /**
     * Alert description code 70.
     */
    public static final int ALERT_CODE_70 = 70;

    /**
     * Alert description code 71.
     */
    public static final int ALERT_CODE_71 = 71;

    /**
     * Alert description code 80.
     */
    public static final int ALERT_CODE_80 = 80;

    /**
     * Alert description code 90.
     */
    public static final int ALERT_CODE_90 = 90;

    /**
     * Alert description code 100.
     */
    public static final int ALERT_CODE_100 = 100;

    /**
     * Level and description are stored as given. Neither the constructor nor the getters check
     * them against the constants above, so any int passes through.
     */
    public final int level;
    public final int description;

    /**
     * The exception constructor.
     * @param s the message.
     * @param level the alert level.
     * @param description the alert description code.
     */
    public AlertException(String s, int level, int description) {
        // The message goes to SSLException(String), so no cause is attached.
        super(s);
        this.level = level;
        this.description = description;
    }

    /**
     * Gets alert description code.
     * @return
     *        alert description code.
     */
    public int getDescription() {
        // Match this by value against the ALERT_CODE constants. Their numbering has gaps, for
        // example nothing between 4 and 10, so a range check would accept codes that have no
        // constant.
        return description;
    }

    /**
     * Gets alert leve.
     * @return
     *        alert level
     */
    public int getLevel() {
        // The level is independent of the description; any pairing is accepted.
        return level;
    }
}
