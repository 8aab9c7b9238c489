package com.dorvora.android.acmobileandroidzebra.enumtype;

public enum ExecLoActionConstants {

    /**
     * Codes step by ten, with some buttons sharing a decade: PLAY is 10, 11 and 12, and MATERIAL
     * is 30 with DOWNLOAD 31.
     */
    BUTTON_TYPE_UNKNOWN(-1),
    BUTTON_TYPE_PLAY(10),
    BUTTON_TYPE_PLAY_128(11),
    BUTTON_TYPE_PLAY_500(12),
    BUTTON_TYPE_KEYPAD(20),
    BUTTON_TYPE_MATERIAL(30),
    BUTTON_TYPE_DOWNLOAD(31),
    BUTTON_TYPE_TEST(40),
    BUTTON_TYPE_COMPLETE(50),
    BUTTON_TYPE_ANSWER(60),
    BUTTON_TYPE_LINK(70),
    BUTTON_TYPE_EXERCISE(80),
    BUTTON_TYPE_ENQUETE(90),
    BUTTON_TYPE_ESSAY(100),
    BUTTON_TYPE_EXTERNAL(110),
    BUTTON_TYPE_BIOMETRICS(120),
    ;

    private int constant;

    ExecLoActionConstants(int constant) {
        this.constant = constant;
    }

    /**
     * Any code not listed, such as 0 or 13, returns BUTTON_TYPE_UNKNOWN; -1 matches it directly.
     */
    public static ExecLoActionConstants getEnumExecLo(int constValue) {
        for (ExecLoActionConstants sel : ExecLoActionConstants.values()) {
            if (sel.getConstant() == constValue) {
                return sel;
            }
        }

        return BUTTON_TYPE_UNKNOWN;
    }

    /**
     * Convenience to allow for Identification between the use of a test or
     * answer button type
     *
     * @param isTest
     *            flag to determine which button type to return if it is a test
     *            or answer
     * @return either {@link ExecLoActionConstants#BUTTON_TYPE_TEST} or
     *         {@link ExecLoActionConstants#BUTTON_TYPE_ANSWER}
     */
    public static ExecLoActionConstants isTestOrAnswer(boolean isTest) {
        if (isTest) {
            return BUTTON_TYPE_TEST;
        } else {
            return BUTTON_TYPE_ANSWER;
        }
    }

    public int getConstant() {
        return constant;
    }

    /**
     * Decimal text of the code, e.g. "110" for BUTTON_TYPE_EXTERNAL.
     */
    public String getConstantAsString() {
        return Integer.toString(constant);
    }

}
