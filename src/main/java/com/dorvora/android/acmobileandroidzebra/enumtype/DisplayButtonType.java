package com.dorvora.android.acmobileandroidzebra.enumtype;

import com.dorvora.android.acmobileandroidzebra.item.LearningParams;

import java.util.List;

/**
 * Order of codes matters: the List overload keeps the highest status, so UNKNOWN (4) outranks
 * every other value.
 */
public enum DisplayButtonType {

    NO_ENABLE_NO_DISPLAY(0),
    ENABLE_NO_DISPLAY(1),
    NO_ENABLE_DISPLAY(2),
    ENABLE_DISPLAY(3),
    UNKNOWN(4);

    private Integer status;

    DisplayButtonType(Integer status) {
        this.status = status;
    }

    /**
     * Parse the string representation of the {@link LearningParams.Material}
     * enabled count into an appropriate {@link DisplayButtonType}
     *
     * @param enabled
     *            {@link String} of the enabled count to parse
     * @return appropriate {@link DisplayButtonType} for the count
     */
    public static DisplayButtonType getDisplayButtonType(String enabled) {
        // Integer.valueOf throws NumberFormatException on null or non-numeric text, and nothing
        // catches it here.
        return getDisplayButtonType(Integer.valueOf(enabled));
    }

    public static DisplayButtonType getDisplayButtonType(List<LearningParams.Material> forms) {

        DisplayButtonType buttonTypeD = NO_ENABLE_NO_DISPLAY;

        // Each material's title is parsed as the count. An empty list yields NO_ENABLE_NO_DISPLAY;
        // a null list throws NullPointerException.
        for (LearningParams.Material f : forms) {
            DisplayButtonType buttonTypeE = getDisplayButtonType(f.getTitle());
            if (buttonTypeE.getStatus() > buttonTypeD.getStatus()) {
                buttonTypeD = buttonTypeE;
            }
        }

        return buttonTypeD;
    }

    /**
     * Parse the integer representation of the {@link LearningParams.Material}
     * enabled count into an appropriate {@link DisplayButtonType}
     *
     * @param enabled
     *            {@link Integer} of the enabled count to parse
     * @return appropriate {@link DisplayButtonType} for the count
     */
    public static DisplayButtonType getDisplayButtonType(Integer enabled) {

        for (DisplayButtonType navType : DisplayButtonType.values()) {
            // A null argument throws NullPointerException when unboxed.
            if (navType.getStatus().intValue() == enabled.intValue()) {
                return navType;
            }
        }

        return UNKNOWN;
    }

    public Integer getStatus() {
        return status;
    }

}
